/*
 * Boots the app under the test runner and checks two ways into the splash screen. With no content
 * server bound, the splash shows one of its loading steps and then ends on the no-magazines alert.
 * A broadcast of the push SDK's notification-opened action starts the splash activity.
 */
package de.jalnenor.magazinApp;

import static de.jalnenor.magazinApp.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.urbanairship.push.PushManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class StartTest {

	@Test
	public void appStartsAndSplashEndsInNoMagazinesAlertWithoutServer() {
		assertTrue(app() instanceof BayerApplication);
		assertTrue(new File(BayerApplication.MAGAZINES_DIR).isDirectory());
		assertTrue(new File(BayerApplication.NEWS_DIR_EN).isDirectory());

		AppHost.bindServices();
		SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
		TextView status = splash.findViewById(R.id.tv_splash_status);
		// The result is ignored here: if no text appears within 5 s, the empty text fails the list
		// check below and becomes its message.
		AppHost.runUntil(() -> status.getText().length() > 0, 5000);
		String shown = status.getText().toString();
		// without a server the steps can pass within one turn of the looper, so any step's text
		assertTrue(shown, Arrays.asList(splash.getString(R.string.Splashscreen_Status_Check_Connection),
				splash.getString(R.string.Splashscreen_Status_Load_News), splash.getString(R.string.Splashscreen_Status_Load_Magazines),
				splash.getString(R.string.Splashscreen_Status_UpdateDatabase)).contains(shown));

		// The remaining steps get up to 20 s to end in an alert; runUntil's boolean result is what
		// the assertion checks, so never reaching the alert fails here.
		assertTrue(AppHost.runUntil(() -> AppHost.shownAlert() != null, 20000));
		assertNotNull(AppHost.findText(AppHost.shownAlert(), splash.getString(R.string.ALERT_NO_MAGAZINES_TITLE)));
	}

	@Test
	public void openedPushNotificationStartsSplash() {
		app().sendBroadcast(new Intent(PushManager.ACTION_NOTIFICATION_OPENED));
		// A condition that is never true just runs the looper for the full 100 ms, so the
		// broadcast reaches its receiver before the started activity is read.
		AppHost.runUntil(() -> false, 100);
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(SplashscreenActivity.class.getName(), started.getComponent().getClassName());
	}
}
