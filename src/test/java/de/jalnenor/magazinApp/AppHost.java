package de.jalnenor.magazinApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import de.jalnenor.magazinApp.services.LocaleImageDownloadService;
import de.jalnenor.magazinApp.services.LocaleZIPDownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a run under Robolectric: the bound services, the main looper, the screens.
 */
public class AppHost {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates the two services and hands their binders to bindService, as Android would. */
	public static void bindServices() {
		bind(LocaleImageDownloadService.class);
		bind(LocaleZIPDownloadService.class);
	}

	private static <T extends Service> void bind(Class<T> serviceClass) {
		Intent intent = new Intent(app(), serviceClass);
		T service = Robolectric.buildService(serviceClass, intent).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), serviceClass),
				service.onBind(intent));
	}

	/** Runs the main looper until the condition holds; false when it did not within the time. */
	public static boolean runUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** The alert on screen, if any. */
	public static View shownAlert() {
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		return popup != null && popup.isShowing() ? popup.getContentView() : null;
	}

	/** Saves the activity's window, with the alert or dialog over it, as target/screens/name.png. */
	public static void saveScreen(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		View alert = shownAlert();
		Dialog dialog = ShadowDialog.getLatestDialog();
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
