// Stand-in for the Facebook SDK's AppEventsLogger: hands what it is given to the stand-in
// FacebookServer, which records it.
package com.facebook;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
        FacebookServer.record("activateApp", applicationId);
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        FacebookServer.record(eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        FacebookServer.record(eventName, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        FacebookServer.record(eventName, valueToSum, parameters);
    }
}
