package de.jalnenor.magazinApp.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import de.jalnenor.magazinApp.BayerApplication;
import de.jalnenor.magazinApp.data.CoverImage;
import de.jalnenor.magazinApp.data.Magazine;
import de.jalnenor.magazinApp.data.NewsFeed;
import de.jalnenor.magazinApp.data.NewsFeedEntry;
import de.jalnenor.magazinApp.database.BayerDatabase;

import java.util.List;

/**
 * This bound Service downloads magazine cover images and news feed entry images
 * to the local paths provided by the {@link BayerApplication}.
 *
 */
public class LocaleImageDownloadService extends Service {
	
	private static final String TAG = LocaleImageDownloadService.class.getSimpleName();

	/**
	 * This field is static, so every instance and binder shares one handler. onDestroy nulls it,
	 * and senders then wait until setCallbackHandler supplies a new one.
	 */
	private static volatile Handler callbackHandler = new Handler();
	private BayerDatabase bayerDatabase;
	private final IBinder imageDownloadServiceBinder = new MessageLocalBinder();

	@Override
	public void onCreate() {
		bayerDatabase = getBayerApplication().getBayerDatabase();
	}

	@Override
	public void onDestroy() {
		callbackHandler = null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		 return imageDownloadServiceBinder;
	}

	public class MessageLocalBinder extends Binder {
		public LocaleImageDownloadService getService() {
			// Return this instance of LocaleImageDownloadService so clients can call public methods
			return LocaleImageDownloadService.this;
		}

		/**
		 * Starts the image download for all magazines which specify an cover image.
		 *
		 */
		public void startImageDownloadsMagazines(List<Magazine> magazines) {
			for(Magazine magazine : magazines) {

				// A cover is fetched when no local file exists, or when one exists but the
				// application reports it needs an update.
				if(getBayerApplication().coverImageFileExists(magazine)) {

					if(getBayerApplication().coverImageNeedsUpdate(magazine)) {
						initializeCoverImageDownloadForMagazine(magazine);
					}
					// NOP, cover image already downloaded and up-to-date

				} else {

					initializeCoverImageDownloadForMagazine(magazine);
				}
			}
		}

		/**
		 * Starts the image download for all news feed entries which specify an image url
		 * and whose image isn't downloaded yet.
		 *
		 */
		public void startImageDownloadsNewsFeedEntries(NewsFeed newsFeed) {
			for(NewsFeedEntry newsFeedEntry : newsFeed.getEntries()) {

				// Entries without an image URL are skipped. Images already on disk are never
				// fetched again here, whatever their version.
				if(newsFeedEntry.getImageURL() != null && !newsFeedEntry.getImageURL().isEmpty()) {
					if(! getBayerApplication().newsFeedEntryImageExits(newsFeedEntry, newsFeed.getLanguageCode())) {
						initializeNewsFeedEntryImageDownloadForNewsFeed(newsFeedEntry, newsFeed.getLanguageCode());
					}
					else {
						// NOP image is already downloaded
					}

				} else {
					// NOP, newsFeedEntry doesnt specify an image url
				}
			}
		}
		
		public void setCallbackHandler(Handler callbackHandler) {
			LocaleImageDownloadService.callbackHandler = callbackHandler;
		}
	}

	/**
	 * This runs when the task's onPostExecute fires, on the main thread. On success the cover's
	 * local version is raised to the remote version and the magazine is saved before
	 * IMAGE_DOWNLOAD_DONE is sent with its converted id.
	 */
	private void initializeCoverImageDownloadForMagazine(final Magazine magazine) {
		String downloadUrl = magazine.getCoverImage().getUrl();
		String targetPath = getBayerApplication().getCoverImageUri(magazine).getPath();

		DownloadImageTask downloadTask = new DownloadImageTask();
		downloadTask.setCallback(new DownloadImageTask.Callback() {
			@Override
			public void imageDownloadWasSuccessful(String targetPath) {
				CoverImage coverImage = magazine.getCoverImage();
				coverImage.setLocalVersion(coverImage.getRemoteVersion());
				bayerDatabase.updateMagazine(magazine);
				sendResultToHandler(DownloadMessageType.IMAGE_DOWNLOAD_DONE,true, magazine.getConvertedId());
			}

			@Override
			public void imageDownloadFailed(Exception e) {
				//@TODO Error handling on failed image download
			}
		});
		downloadTask.execute(downloadUrl, targetPath);
	}
	
	/**
	 * Initializes the download task for the image of the given news feed entry.
	 * @param newsFeedEntry
	 */
	private void initializeNewsFeedEntryImageDownloadForNewsFeed(final NewsFeedEntry newsFeedEntry, final String languageCode) {
		String downloadUrl = newsFeedEntry.getImageURL();
		String targetPath = getBayerApplication().getNewsFeedEntryImageUri(newsFeedEntry, languageCode).getPath();

		DownloadImageTask downloadTask = new DownloadImageTask();
		downloadTask.setCallback(new DownloadImageTask.Callback() {
			@Override
			public void imageDownloadWasSuccessful(String targetPath) {
			}

			@Override
			public void imageDownloadFailed(Exception e) {
				//@TODO Error handling on failed image download

			}
		});
		downloadTask.execute(downloadUrl, targetPath);
	}
	
	private void sendResultToHandler(final DownloadMessageType downloadType, final boolean downloadSuccess, final String magazineId) {
		// The main thread hands over a new handler, so it must not wait for one: the message is
		// then sent from a thread of its own.
		if (callbackHandler == null && Looper.myLooper() == Looper.getMainLooper()) {
			new Thread() {
				@Override
				public void run() {
					sendResultToHandler(downloadType, downloadSuccess, magazineId);
				}
			}.start();
			return;
		}
		Message msg = new Message();
		Bundle b = new Bundle();

		// Receivers read the keys "messageType", "downloadSuccess" and "magazineId".
		b.putString("messageType", downloadType.toString());
		b.putBoolean("downloadSuccess", downloadSuccess);
		b.putString("magazineId", magazineId);

		msg.setData(b);

		// If no handler is set, this polls every 50 ms on the calling (background) thread until one
		// appears, so the message is never dropped.
		if (callbackHandler == null) {
			boolean hasCallbackHandler = false;
			while (!hasCallbackHandler) {
				try {
					Thread.sleep(50);
				} catch (Exception ex) {
					// ignore
				}

				if (callbackHandler != null) {
					hasCallbackHandler = true;
				}
			}
		}

		callbackHandler.sendMessage(msg);
	}

	protected BayerApplication getBayerApplication() {
		return (BayerApplication) getApplication();
	}
}
