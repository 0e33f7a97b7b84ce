// Stand-in for the License Verification Library's LicenseChecker and Google Play's licence
// service: it always refuses (dontAllow), whatever it is given, on a background thread as the
// real checker answers.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String publicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        }).start();
    }
}
