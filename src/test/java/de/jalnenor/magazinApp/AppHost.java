/*
 * Drives the app under Robolectric for the tests. It starts the local content server, sets up the
 * device (storage, network, DownloadManager id counter) and binds the two download services. It
 * pumps the main looper while drawing the shown activity, so animations advance. The usual order
 * is device, then runSplash, then openKiosk or openReader, with finishDownloads called whenever
 * the app has queued downloads. The static screen and frame hold the one activity being drawn and
 * its reused bitmap across calls. The database helpers find magazines by the end of their id and
 * write changes back at once.
 */
package de.jalnenor.magazinApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import contentserver.ContentServer;

import de.jalnenor.magazinApp.data.Magazine;
import de.jalnenor.magazinApp.database.BayerDatabase;
import de.jalnenor.magazinApp.services.LocaleImageDownloadService;
import de.jalnenor.magazinApp.services.LocaleZIPDownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run under Robolectric: the device, the bound services, the main looper and
 * the display's frames, the DownloadManager's work, the screens saved.
 */
public class AppHost {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the content server stand-in on the folder and key store the build names. */
	public static ContentServer startServer() throws Exception {
		// A missing content.root property makes new File throw NullPointerException.
		return startServer(new File(System.getProperty("content.root")));
	}

	/** Starts the content server stand-in on the given folder. */
	public static ContentServer startServer(File root) throws Exception {
		ContentServer server = new ContentServer(root, new File(System.getProperty("content.posts")));
		// The server also reads content.posts and content.keystore, so all three system properties
		// must be set.
		server.start(new File(System.getProperty("content.keystore")), "changeit".toCharArray());
		return server;
	}

	/**
	 * Creates the two services and hands their binders to bindService, connected at once as the
	 * splash screen expects them before its first request returns.
	 */
	public static void bindServices() {
		// Otherwise the connection would be delivered later through the main looper instead of
		// inside bindService.
		shadowOf(app()).setBindServiceCallsOnServiceConnectedDirectly(true);
		bind(LocaleImageDownloadService.class);
		bind(LocaleZIPDownloadService.class);
	}

	private static <T extends Service> void bind(Class<T> serviceClass) {
		Intent intent = new Intent(app(), serviceClass);
		// A real created service, so onBind hands back its actual binder; the service is never
		// started.
		T service = Robolectric.buildService(serviceClass, intent).create().get();
		// The binder is registered for this intent, so the app must bind with an intent matching
		// one built from the application and this class.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), serviceClass),
				service.onBind(intent));
	}

	/**
	 * The one activity runUntil draws; show replaces it, and an activity of an earlier application
	 * is skipped.
	 */
	private static Activity screen;
	/**
	 * Reused between frames and recreated only when the decor's size changes.
	 */
	private static Bitmap frame;

	/** Puts the activity on the display, which draws its window on each frame of runUntil. */
	public static <T extends Activity> T show(T activity) {
		screen = activity;
		return activity;
	}

	/**
	 * Runs the main looper, its clock going with the real one (frames, animations, delays), until
	 * the condition holds; false when it did not within the time.
	 */
	public static boolean runUntil(BooleanSupplier condition, long millis) {
		// The limit is measured on the wall clock. Each pass moves the looper's clock 20 ms and
		// then sleeps 10 ms, so a 300 ms limit allows at most 30 passes.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Drawing waits until the window is laid out (width above zero) and only happens while
			// the shown activity belongs to the current application.
			View decor = screen == null || screen.getApplication() != app() ? null : screen.getWindow().getDecorView();
			if (decor != null && decor.getWidth() > 0) {
				if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight())
					frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
				// the frame's time, which ViewRootImpl sets before it draws, drives the animations
				ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
				decor.draw(new Canvas(frame));
			}
			// Checked after drawing, so a condition on drawn or animated state sees this frame.
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a timeout.
				return false;
			}
		}
		return false;
	}

	/**
	 * The device: its DownloadManager, external storage at /sdcard, where the app's temp folder is,
	 * this much free internal storage, and Wi-Fi or only mobile data.
	 */
	public static void device(int freeMegabytes, boolean wifi) {
		// a device's DownloadManager counts its ids from 1; the app takes 0 for no download
		ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
		ShadowEnvironment.setExternalStorageDirectory(new File("/sdcard").toPath());
		// StatFs here counts 4096-byte blocks, so 256 blocks make a megabyte. A value of 20
		// registers 5121 blocks in all and 5120 free and available.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), freeMegabytes * 256 + 1, freeMegabytes * 256, freeMegabytes * 256);
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network gets this type. Without Wi-Fi, the Wi-Fi slot is set to disconnected,
		// so asking for TYPE_WIFI reports no connection.
		int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi ? connected
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.DISCONNECTED));
		shadowOf(connectivity).setActiveNetworkInfo(connected);
	}

	/** Starts the splash screen and returns the kiosk intent it started, or null after its alert. */
	public static Intent runSplash() {
		bindServices();
		show(Robolectric.buildActivity(SplashscreenActivity.class).setup().get());
		// Peeking leaves the intent queued for getNextStartedActivity to take; when only an alert
		// appeared, that call returns null.
		if (!runUntil(() -> shadowOf(app()).peekNextStartedActivity() != null || shownAlert() != null, 30000))
			throw new AssertionError("the splash screen neither opened the kiosk nor alerted");
		return shadowOf(app()).getNextStartedActivity();
	}

	/**
	 * Does the DownloadManager's work for the requests it holds: fetches each request's URI into
	 * its destination, sets status and sizes and broadcasts the completion.
	 */
	public static void finishDownloads() {
		DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
		// Walks ids from 0, skipping gaps, until every held request has been seen. For example,
		// with requests 1 and 2 it checks ids 0, 1 and 2.
		for (long id = 0, found = 0; found < shadowOf(manager).getRequestCount(); id++) {
			DownloadManager.Request request = shadowOf(manager).getRequest(id);
			if (request == null)
				continue;
			found++;
			ShadowDownloadManager.ShadowRequest download = shadowOf(request);
			// Finished requests are skipped without a broadcast, so a second call only works on
			// new ones.
			if (download.getStatus() == DownloadManager.STATUS_SUCCESSFUL || download.getStatus() == DownloadManager.STATUS_FAILED)
				continue;
			// Marked failed first, so a non-200 reply or an IOException leaves it failed yet still
			// broadcast.
			download.setStatus(DownloadManager.STATUS_FAILED);
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(download.getUri().toString()).openConnection();
				if (connection.getResponseCode() == 200) {
					byte[] body = connection.getInputStream().readAllBytes();
					File destination = new File(download.getDestination().getPath());
					destination.getParentFile().mkdirs();
					Files.write(destination.toPath(), body);
					download.setTotalSize(body.length);
					download.setBytesSoFar(body.length);
					download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
				}
				connection.disconnect();
			} catch (IOException unreachable) {
				// the download failed
			}
			// Each unfinished request gets exactly one completion broadcast carrying its id,
			// whether it succeeded or failed.
			app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}
	}

	public static BayerDatabase database() {
		return ((BayerApplication) app()).getBayerDatabase();
	}

	/**
	 * Returns the first magazine whose id ends with urlPart, or null; with null, content throws
	 * NullPointerException.
	 */
	public static Magazine stored(String urlPart) {
		for (Magazine magazine : database().getAllMagazines())
			if (magazine.getId().endsWith(urlPart))
				return magazine;
		return null;
	}

	public static void change(String urlPart, Consumer<Magazine> change) {
		// Read, changed and written back in one step, so the next lookup sees the change.
		Magazine magazine = stored(urlPart);
		change.accept(magazine);
		database().updateMagazine(magazine);
	}

	public static File content(String urlPart) {
		return new File(BayerApplication.MAGAZINES_DIR + stored(urlPart).getConvertedId() + "/content/");
	}

	/** Installs the sample bundle for the magazine as an unzip would. */
	public static void installSample(String urlPart, int version) throws Exception {
		File target = content(urlPart);
		// Every regular file of the sample package is copied, keeping its relative path under the
		// magazine's content folder.
		Path sample = new File(System.getProperty("content.root"), "www.issues-host.example/packages/sample").toPath();
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path file : (Iterable<Path>) files::iterator)
				if (Files.isRegularFile(file)) {
					Path copy = target.toPath().resolve(sample.relativize(file).toString());
					Files.createDirectories(copy.getParent());
					// Files.copy without options throws if the file exists, so a sample can be
					// installed only once per content folder.
					Files.copy(file, copy);
				}
		}
		// The stored bundle gets this local version, so the database matches the copied files.
		change(urlPart, magazine -> magazine.getContentBundle().setLocalVersion(version));
	}

	/**
	 * The kiosk as the splash screen opens it from the sample server; the stored magazines may be
	 * changed by the given step before, as earlier use of the app leaves them.
	 */
	public static KioskActivity openKiosk(int freeMegabytes, boolean wifi, Step before) throws Exception {
		device(freeMegabytes, wifi);
		Intent intent = runSplash();
		// The step runs after the splash screen, so it changes the magazines already stored. The
		// kiosk intent is then rebuilt from the database to carry those changes.
		if (before != null) {
			before.run();
			intent = new Intent(app(), KioskActivity.class).putExtra("magazines", new ArrayList<Magazine>(database().getAllMagazines()));
		}
		KioskActivity kiosk = show(Robolectric.buildActivity(KioskActivity.class, intent).setup().get());
		// A non-empty issue title is taken as the sign that the kiosk has selected a magazine.
		if (!runUntil(() -> ((TextView) kiosk.findViewById(R.id.tv_issue_title)).length() > 0, 10000))
			throw new AssertionError("the kiosk selected no magazine");
		return kiosk;
	}

	public interface Step {
		void run() throws Exception;
	}

	/** The reader as the kiosk's read button opens it on the installed sample magazine. */
	public static ActivityController<WebViewActivity> openReader(String urlPart) throws Exception {
		// Plenty of space and Wi-Fi, with the sample installed as local version 2 before the kiosk
		// opens.
		KioskActivity kiosk = openKiosk(1000, true, () -> installSample(urlPart, 2));
		// The click only queues the reader's intent; the reader is then built from that intent.
		kiosk.findViewById(R.id.bt_read).performClick();
		ActivityController<WebViewActivity> reader = Robolectric.buildActivity(WebViewActivity.class,
				shadowOf(app()).getNextStartedActivity()).setup();
		show(reader.get());
		return reader;
	}

	/** The shown text view with this text in the view's tree. */
	public static TextView findText(View view, String text) {
		return find(view, text, TextView.class);
	}

	/** The shown view of that kind with this text in the view's tree. */
	public static <T extends TextView> T find(View view, String text, Class<T> kind) {
		// A view that is not visible hides its whole subtree, so the search does not enter it.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		// Needs an exact match of the full text; the depth-first search returns the first hit in
		// child order.
		if (kind.isInstance(view) && text.equals(((TextView) view).getText().toString()))
			return kind.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), text, kind);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The alert on screen, if any. */
	public static View shownAlert() {
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		// A dismissed popup can still be the latest one, so isShowing decides.
		return popup != null && popup.isShowing() ? popup.getContentView() : null;
	}

	/** Saves the activity's window, with the alert or dialog over it, as target/screens/name.png. */
	public static void saveScreen(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Needs a laid-out window; a width or height of 0 makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		View alert = shownAlert();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The alert takes precedence over the dialog; only one is drawn, from the canvas origin
		// over the window.
		if (alert != null)
			alert.getRootView().draw(canvas);
		else if (dialog != null && dialog.isShowing())
			dialog.getWindow().getDecorView().draw(canvas);
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
