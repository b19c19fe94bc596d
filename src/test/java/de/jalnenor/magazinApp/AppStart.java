/*
 * Runs the app from a cold start against the local content server. It binds the services, shows
 * the splash screen and saves it after 300 ms, then waits up to a minute for the kiosk intent or
 * an alert. An alert ends the run with its screenshot. Otherwise the kiosk is built from the
 * intent, given three seconds to draw, and saved.
 */
package de.jalnenor.magazinApp;

import static de.jalnenor.magazinApp.AppHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app as Android runs it from the launcher, under Robolectric. Each screen that
 * opens is saved under target/screens/. Run it with the README's start command.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		ContentServer server = AppHost.startServer();
		AppHost.bindServices();
		SplashscreenActivity splash = AppHost.show(Robolectric.buildActivity(SplashscreenActivity.class).setup().get());
		// A condition that never holds turns runUntil into a plain wait that keeps drawing frames.
		AppHost.runUntil(() -> false, 300);
		AppHost.saveScreen(splash, "1-splash");
		AppHost.runUntil(() -> shadowOf(app()).peekNextStartedActivity() != null || AppHost.shownAlert() != null, 60000);
		Intent kioskIntent = shadowOf(app()).getNextStartedActivity();
		if (kioskIntent == null) {
			AppHost.saveScreen(splash, "2-splash-alert");
			server.stop();
			return;
		}
		KioskActivity kiosk = AppHost.show(Robolectric.buildActivity(KioskActivity.class, kioskIntent).setup().get());
		AppHost.runUntil(() -> false, 3000);
		AppHost.saveScreen(kiosk, "2-kiosk");
		server.stop();
	}
}
