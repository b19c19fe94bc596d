/*
 * Stand-in for the push SDK's Logger (the SDK is served by no registry here): writes to the log.
 */
package com.urbanairship;

import android.util.Log;

public class Logger {

	public static void info(String message) {
		Log.i("UrbanAirship", message);
	}
}
