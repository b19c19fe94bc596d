/*
 * Stand-in for the push SDK's PushManager (the SDK is served by no registry here): keeps the
 * receiver class and the preferences the app sets; it registers with no push service.
 */
package com.urbanairship.push;

public class PushManager {

	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

	private static final PushManager instance = new PushManager();
	private final PushPreferences preferences = new PushPreferences();
	private Class<?> intentReceiver;

	public static PushManager shared() {
		return instance;
	}

	public static void enablePush() {
		instance.preferences.setPushEnabled(true);
	}

	/**
	 * The receiver class is only stored; in the SDK, push intents are broadcast to it.
	 */
	public void setIntentReceiver(Class<?> receiver) {
		intentReceiver = receiver;
	}

	public PushPreferences getPreferences() {
		return preferences;
	}
}
