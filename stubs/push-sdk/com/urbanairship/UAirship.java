/*
 * Stand-in for the push SDK's UAirship (the SDK is served by no registry here): takeOff marks it
 * as flying; nothing is sent to a push service.
 */
package com.urbanairship;

import android.app.Application;

public class UAirship {

	private static final UAirship instance = new UAirship();
	private boolean flying;

	/**
	 * The application is ignored here; the SDK's takeOff reads its config options from it.
	 */
	public static void takeOff(Application application) {
		instance.flying = true;
	}

	public static UAirship shared() {
		return instance;
	}

	public boolean isFlying() {
		return flying;
	}
}
