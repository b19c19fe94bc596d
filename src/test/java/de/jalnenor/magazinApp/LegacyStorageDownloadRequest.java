/*
 * Lets a download request name any folder on the external storage as its destination, by building
 * that folder and handing it to the shadow's destination setter.
 */
package de.jalnenor.magazinApp;

import android.app.DownloadManager;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The host's DownloadManager request as a device gives it to an app on legacy external storage,
 * which this app (target SDK 16) is: any folder of the external storage is a destination.
 * Robolectric's own shadow allows only the standard folders that newer targets are held to.
 */
@Implements(DownloadManager.Request.class)
public class LegacyStorageDownloadRequest extends ShadowDownloadManager.ShadowRequest {

	@RealObject
	private DownloadManager.Request request;

	@Implementation
	protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
		File folder = new File(Environment.getExternalStorageDirectory(), dirType);
		// mkdirs creates the folder when it is missing; returning the real request keeps
		// builder-style chaining working as it does on a device.
		folder.mkdirs();
		setDestinationFromBase(folder, subPath);
		return request;
	}
}
