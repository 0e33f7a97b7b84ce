// Stand-in for the lanrania SDK's Logger: writes to the Android log.
package com.lanrania.sdk.android;

import android.util.Log;

public class Logger {

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}
}
