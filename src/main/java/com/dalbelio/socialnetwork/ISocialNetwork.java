/*
 * Contract for a social network backend: lifecycle and activity-result hooks, plus asynchronous
 * share and connect calls that answer through a callback tagged with the caller's opaque value.
 */
package com.dalbelio.socialnetwork;

import android.content.Intent;

import java.util.HashMap;

public interface ISocialNetwork {
    void onStart();
    void onStop();
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void share(String textShare, long opaque, ISocialNetworkCallback callback);
    void connect(long opaque, ISocialNetworkCallback callback);
    void disconnect();
    boolean isConnect();

    void createImpl(HashMap<String, Object> map);
}
