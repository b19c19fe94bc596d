/*
 * Stand-in for the push SDK's PushPreferences (the SDK is served by no registry here): keeps what
 * the app sets. No push id is assigned, as no push service is reached.
 */
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public class PushPreferences {

	private boolean soundEnabled = true;
	private boolean vibrateEnabled = true;
	private boolean pushEnabled;
	private Set<String> tags = new HashSet<String>();

	public void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	public void setVibrateEnabled(boolean enabled) {
		vibrateEnabled = enabled;
	}

	void setPushEnabled(boolean enabled) {
		pushEnabled = enabled;
	}

	public String getPushId() {
		return null;
	}

	public void setTags(Set<String> tags) {
		this.tags = tags;
	}
}
