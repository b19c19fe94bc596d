/*
 * Runs one magazine installation at a time. A binder call enqueues the content bundle's ZIP with
 * the system DownloadManager, a polling thread reports progress about once a second, and a
 * broadcast receiver reacts to completion by starting an UnzipTask into the magazine directory.
 * Each stage is reported as a Bundle message to a static callback Handler. The job's state
 * (download id, magazine, view id, target path, running flag) lives in instance fields shared by
 * the binder caller, the polling thread, the receiver and the task callbacks, so a second
 * startMagazineDownload overwrites the first job's fields. The magazine's MagazineState decides
 * what cancelInstallation and a failed download undo.
 */
package de.jalnenor.magazinApp.services;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import de.jalnenor.magazinApp.BayerApplication;
import de.jalnenor.magazinApp.Utilities.BackgroundSleepingTask;
import de.jalnenor.magazinApp.Utilities.Utilities;
import de.jalnenor.magazinApp.data.ContentBundle;
import de.jalnenor.magazinApp.data.Magazine;
import de.jalnenor.magazinApp.data.MagazineState;
import de.jalnenor.magazinApp.database.BayerDatabase;

/**
 * This bound Service downloads a magazine ZIP package, containing the entire magazine, via the
 * {@link DownloadManager} and unzips it into the magazine's directory.
 * 
 *
 */
public class LocaleZIPDownloadService extends Service {
	
	private static final String TAG = LocaleZIPDownloadService.class.getSimpleName();
	/**
	 * Static and volatile, so a handler set through the binder is seen by the polling thread and
	 * the callbacks; its first value is a Handler tied to the looper of the thread that
	 * initializes the class, and onDestroy clears it.
	 */
	private static volatile Handler callbackHandler = new Handler();
	private final IBinder downloadServiceBinder = new MessageLocalBinder();
	private BayerDatabase bayerDatabase;
	private DownloadManager downloadManager;
	private UnzipTask unzipTask;
	
	/**
	 * 0 means no download is tracked; sendResultToHandler resets it to 0, which stops
	 * readDownloadStatus from querying and cancelInstallation from removing.
	 */
	private volatile long downloadId;
	/**
	 * Measured as bytes per millisecond (bytes downloaded divided by elapsed ms).
	 */
	private float averageDownloadSpeed;
	/**
	 * Unzip destination, MAGAZINES_DIR plus the converted id plus a slash, set for each download
	 * and handed to UnzipTask.
	 */
	private String magazinePath;
	/**
	 * Caller's list-item index, echoed as "downloadViewID" in every message of this job.
	 */
	private int currentDownloadViewId;
	/**
	 * Keeps the progress thread looping; cleared on completion, failure, cancel, timeout and
	 * onDestroy.
	 */
	private volatile boolean downloadRunning;
	/**
	 * Set at start and reset to null once the unzip result or the cancel has been reported.
	 */
	private Magazine currentMagazinToDownload = null;
	/**
	 * Set when DownloadManager reports a failure, so unzipCancelled sends PACKAGE_DOWNLOAD_DONE
	 * with false instead of INSTALLATION_CANCELED; cleared only after that message is sent.
	 */
	private boolean errorAccured;
	
	public class MessageLocalBinder extends Binder {
		public LocaleZIPDownloadService getService() {
			// Return this instance of LocaleZIPDownloadService so clients can call public methods
			return LocaleZIPDownloadService.this;
		}

		/**
		 * Downloads the magazine's zip file and installs it into the magazines directory
		 * located at {@link BayerApplication#MAGAZINES_DIR}.
		 * 
		 */
		public void startMagazineDownload(Magazine magazine, int downloadViewID) {

			currentMagazinToDownload = magazine;
			// Fetched on each start; the receiver and readDownloadStatus query through this field,
			// so both rely on a start having happened.
			downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			Uri uri = Uri.parse(magazine.getContentBundle().getUrl());

			DownloadManager.Request request = new DownloadManager.Request(uri);

			// Hides the download from the Downloads app, and the next two calls hide its
			// notifications.
			request.setVisibleInDownloadsUi(false);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			request.setShowRunningNotification(false);
			currentDownloadViewId = downloadViewID;

			// With a converted id of "42" the path becomes MAGAZINES_DIR + "42/".
			magazinePath = BayerApplication.MAGAZINES_DIR + magazine.getConvertedId() + "/";

			// The file goes to a fixed temp directory of public external storage under the URL's
			// last path segment, so a URL ending in /issue.zip is saved as issue.zip; the returned
			// id is what the query, the cancel and the receiver use.
			downloadId = downloadManager.enqueue(request.setDestinationInExternalPublicDir("/bayer/temp/", Uri.parse(magazine.getContentBundle().getUrl()).getLastPathSegment()));
			// Set before the started message and the thread, so the polling loop is entered at
			// once.
			downloadRunning = true;
			sendDownloadStartedToHandler(DownloadMessageType.PACKAGE_DOWNLOAD_STARTED, currentDownloadViewId);

			Runnable progressRunnable = new Runnable() {

				@Override
				public void run() {
					// Taken once, so the 3 s and 10 s thresholds in readDownloadStatus count from
					// thread start, not from each poll.
					long startTime = System.currentTimeMillis();
					averageDownloadSpeed = 0;

					while(downloadRunning) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Rechecked after the sleep, so no status is read once a cancel or the
						// completion has cleared the flag.
						if(downloadRunning) {
							readDownloadStatus(startTime);
						}
					}
				}
			};

			Thread downloadProgressThread = new Thread(progressRunnable);
			downloadProgressThread.start();
		}

		/**
		 * Cancels the magazine download, or the unzip process.
		 * This is determined by the {@link MagazineState} of <b>currentMagazineToDownload</b>.
		 * 
		 */
		public void cancelInstallation(int downloadViewID) {

			// Needs a download to have been started, since currentMagazinToDownload is read
			// without a null check.
			if(currentMagazinToDownload.getMagazineState() == MagazineState.DOWNLOADING) {

				try {
					if(downloadId != 0) {

						// Removing the entry stops the transfer; the canceled message then also
						// resets downloadId to 0.
						downloadManager.remove(downloadId);
						downloadRunning = false;
						sendResultToHandler(DownloadMessageType.INSTALLATION_CANCELED, downloadViewID, true);
					}
				} catch (Exception e) {
					// ignore
				}
			} else if(currentMagazinToDownload.getMagazineState() == MagazineState.UNZIPPING) {
				// No message is sent here, unlike in the DOWNLOADING branch.
				cancelUnzipTask();
			}
			
		}
		
		public void getMagazineDownloadProgress() {
			
		}
		
		public void setCallbackHandler(Handler callbackHandler) {
			LocaleZIPDownloadService.callbackHandler = callbackHandler;
		}
	}

	/**
	 * Registers the BroadcastReceiver for the callback of the DownloadManager
	 */
	@Override
	public void onCreate() {
		bayerDatabase = getBayerApplication().getBayerDatabase();
		// Registered for the service's lifetime and unregistered in onDestroy; the receiver
		// narrows each completion to the tracked downloadId.
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	/**
	 * Nulls the callbackHandler and unregisters the receiver
	 */
	@Override
	public void onDestroy() {
		// With the static handler cleared, later senders either hand off to a new thread or wait
		// until a client sets a new one.
		callbackHandler = null;
		unregisterReceiver(receiver);
		// The receiver is gone, so the download's status polling ends too.
		downloadRunning = false;
	}
	
	/**
	 * Makes the bind binder available
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return downloadServiceBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	private void readDownloadStatus(long startTime) {
		Cursor myDownload = null;

		// Skips the query once the id is reset or the download has stopped, leaving the cursor
		// null so nothing is read.
		if(downloadId != 0 && downloadRunning) {
			DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
			myDownload = downloadManager.query(query);
		}
		try{
			if(myDownload != null) {
				// If the cursor has no row, the getLong calls below throw
				// CursorIndexOutOfBoundsException, which the catch handles.
				myDownload.moveToFirst();

				long totalBytesToDownload = myDownload.getLong(myDownload.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				long currentBytesDownloaded = myDownload.getLong(myDownload.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				int currentBytesPerMillisecond;
				long byteToDownload;
				int estimatedFinalDowmloadTime;
				float exponetialMovingAverageFactor = 0.1f;
				long timePassedSinceDownloadStarted = System.currentTimeMillis() - startTime;

				// Download paused and waiting to retry: give up after 10 seconds
				if(myDownload.getInt(myDownload.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_PAUSED && myDownload.getInt(myDownload.getColumnIndex(DownloadManager.COLUMN_REASON)) == DownloadManager.PAUSED_WAITING_TO_RETRY) {
					// Counted from the polling thread's start, so a link that keeps waiting to
					// retry is dropped at the first poll after 10 s.
					if(timePassedSinceDownloadStarted >= 10000) {
						downloadManager.remove(downloadId);
						downloadRunning = false;

						sendResultToHandler(DownloadMessageType.DOWNLOAD_LINK_NOT_AVAILABLE, currentDownloadViewId, true);
					}

				} else {
					// No progress is sent during the first 3 seconds.
					if(timePassedSinceDownloadStarted >= 3000) {

						// Mean speed over the whole run, truncated to int: 3,900,000 bytes after
						// 3,000 ms gives 1300 bytes/ms.
						currentBytesPerMillisecond = (int) (currentBytesDownloaded / timePassedSinceDownloadStarted);
						byteToDownload = totalBytesToDownload - currentBytesDownloaded;

						// On the first sample the measured speed is replaced by a preset: 1300
						// bytes/ms on a mobile connection, else 25000 with any network, otherwise
						// the measured value stays.
						if(averageDownloadSpeed == 0)
						{
							if(Utilities.hasMobileNetworkConnection(getApplicationContext())) {

								currentBytesPerMillisecond = 1300;
							} else {

								if(Utilities.hasNetworkConnection(getApplicationContext())) {

									currentBytesPerMillisecond = 25000;
								}
							}
						}

						// Exponential moving average with factor 0.1: from 0 and a first sample of
						// 1300 it becomes 130, and a next sample of 1000 gives 0.1*1000 + 0.9*130
						// = 217.
						averageDownloadSpeed = (exponetialMovingAverageFactor * (currentBytesPerMillisecond )) + ((1 - exponetialMovingAverageFactor) * averageDownloadSpeed);

						// Remaining bytes divided by bytes per ms gives milliseconds: 2,600,000
						// bytes left at 130 bytes/ms is 20,000 ms.
						estimatedFinalDowmloadTime =  (int) (byteToDownload / averageDownloadSpeed); 
						sendDownloadProgressToHandler(DownloadMessageType.PACKAGE_DOWNLOAD_STATUS, currentDownloadViewId, currentBytesDownloaded, totalBytesToDownload, estimatedFinalDowmloadTime);
					}
				}
				// The catch below closes the cursor on the exception path as well.
				myDownload.close();
			}
		}
		catch (CursorIndexOutOfBoundsException ciobe) {
			Log.e("Download", "Cannot get index");
			myDownload.close();
		}
	}
	
	/**
	 * Unzip the downloaded package.
	 * 
	 * @param path The downloaded magazine ZIP package.
	 * @param zipname the file name of the magazine ZIP package.
	 */
	private void unzipPackage(String path, String zipname) {

		// A new task per package; the field keeps it so cancelUnzipTask can reach it.
		unzipTask = new UnzipTask(getBayerApplication());
		unzipTask.setCallback(new UnzipTask.Callback() {
			@Override
			public void unzipWasSuccessful(boolean taskFinishedSuccessfully) {
				if(currentMagazinToDownload != null) {
					
					// mark Magazine as installed
					ContentBundle contentBundle = currentMagazinToDownload.getContentBundle();
					// Copying the remote version into the local one marks the bundle installed,
					// and the database update then stores it.
					contentBundle.setLocalVersion(contentBundle.getRemoteVersion());
					bayerDatabase.updateMagazine(currentMagazinToDownload);
					currentMagazinToDownload.setMagazineState(MagazineState.READ_ONLY);
					
					// Report the finished unzip after a delay
					BackgroundSleepingTask task = new BackgroundSleepingTask();
					// All three outcomes of the sleep send the same success message and free the
					// job, so the unzip is reported only after the delay.
					task.setCallback(new BackgroundSleepingTask.Callback() {
						@Override
						public void sleepWasSuccessful(boolean taskFinishedSuccessfully) {
							sendResultToHandler(DownloadMessageType.PACKAKGE_UNZIP_DONE, currentDownloadViewId, true);
							currentMagazinToDownload = null;
						}

						@Override
						public void sleepFailed(boolean taskFinishedSuccessfully) {
							sendResultToHandler(DownloadMessageType.PACKAKGE_UNZIP_DONE, currentDownloadViewId, true);
							currentMagazinToDownload = null;
						}

						@Override
						public void sleepCancelled(boolean taskFinishedSuccessfully) {
							sendResultToHandler(DownloadMessageType.PACKAKGE_UNZIP_DONE, currentDownloadViewId, true);
							currentMagazinToDownload = null;
						}
					});
					// The delay value 10000 is handed to the sleeping task.
					task.execute(10000);
				}
			}

			@Override
			public void unzipFailed(boolean taskFinishedSuccessfully) {
				// A failed unzip sends PACKAKGE_UNZIP_DONE with false, and no content is deleted
				// on this path.
				sendResultToHandler(DownloadMessageType.PACKAKGE_UNZIP_DONE, currentDownloadViewId, false);
				currentMagazinToDownload = null;
			}

			@Override
			public void unzipCancelled(boolean unzipWasCancelled) {
				// delete the already modified content folder
				getBayerApplication().deleteMagazineContentFolder(currentMagazinToDownload);
				// and the temp folder
				getBayerApplication().clearTempDownloadFolder();
				
				if(errorAccured) {
					// Sends only if a handler is present; without one the message is skipped
					// rather than waited for, and errorAccured stays set.
					if(callbackHandler != null) {
						sendResultToHandler(DownloadMessageType.PACKAGE_DOWNLOAD_DONE, currentDownloadViewId, false);
						errorAccured = false;
					}
				} else {
					if (callbackHandler != null) {
						sendResultToHandler(DownloadMessageType.INSTALLATION_CANCELED, currentDownloadViewId, true);
					}
				}
				
				currentMagazinToDownload = null;
			}
		});
		// Arguments in order are the downloaded file's local URI, the destination directory and
		// the ZIP file name.
		unzipTask.execute(path, magazinePath, zipname);
	}
	
	private void cancelUnzipTask() {
		// Requires an unzip to have been started, otherwise unzipTask is null; true allows the
		// running task to be interrupted.
		unzipTask.cancel(true);
	}

	/**
	 * Unlike sendResultToHandler, this method has no main-thread hand-off, so its wait loop runs
	 * on whatever thread calls it.
	 */
	private void sendDownloadStartedToHandler(DownloadMessageType downloadType, int downloadViewID) {
		Message msg = new Message();
		Bundle b = new Bundle();

		b.putString("messageType", downloadType.toString());
		b.putInt("downloadViewID", downloadViewID);
		
		msg.setData(b);

		// Waits in 50 ms steps until a client sets a handler, so the message arrives late rather
		// than being dropped.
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
	
	/**
	 * 
	 * @param downloadType enum that discribes type of notification
	 * @param downloadViewID is the index of the view item
	 * @param success contains information if the download was success
	 */
	private void sendResultToHandler(final DownloadMessageType downloadType, final int downloadViewID, final boolean success) {
		// Every result message ends tracking, because the id is zeroed first, even when the send
		// moves to another thread.
		downloadId = 0;
		// The main thread hands over a new handler, so it must not wait for one: the message is
		// then sent from a thread of its own.
		if (callbackHandler == null && Looper.myLooper() == Looper.getMainLooper()) {
			new Thread() {
				@Override
				public void run() {
					// The new thread re-enters this method away from the main looper, so it takes
					// the wait loop below.
					sendResultToHandler(downloadType, downloadViewID, success);
				}
			}.start();
			return;
		}
		Message msg = new Message();
		Bundle b = new Bundle();

		b.putString("messageType", downloadType.toString());
		b.putInt("downloadViewID", downloadViewID);
		// Only result messages carry "taskSuccess"; started and progress messages use other keys.
		b.putBoolean("taskSuccess", success);
		
		msg.setData(b);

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
	
	/**
	 * Carries bytes so far, total bytes and the remaining-time estimate in milliseconds computed
	 * in readDownloadStatus.
	 */
	private void sendDownloadProgressToHandler(DownloadMessageType downloadType, int downloadViewID, long dlBytes, long totalBytes,int estimatedDownloadTime) {
		Message msg = new Message();
		Bundle b = new Bundle();

		b.putString("messageType", downloadType.toString());
		b.putInt("downloadViewID", downloadViewID);
		b.putLong("downloadProgress", dlBytes);
		b.putLong("downloadSize", totalBytes);
		b.putInt("estimatedDownloadTime", estimatedDownloadTime);
		msg.setData(b);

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
	

	
	// Broadcast receiver
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				DownloadManager.Query query = new DownloadManager.Query();
				// Only the tracked id is queried, so when the id is 0 or unknown the cursor has no
				// row and moveToFirst lets the broadcast pass.
				query.setFilterById(downloadId);
				Cursor c = downloadManager.query(query);
				if(c.moveToFirst()) {
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					if(DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
						
						downloadRunning = false;
						// This message zeroes downloadId, so the unzip arguments below come from
						// cursor c, which is already open.
						sendResultToHandler(DownloadMessageType.PACKAGE_DOWNLOAD_DONE, currentDownloadViewId, true);
						
						if(currentMagazinToDownload != null) {
							// Changed before unzipPackage, so a cancel during the unzip takes the
							// UNZIPPING branch.
							currentMagazinToDownload.setMagazineState(MagazineState.UNZIPPING);
						}
						// COLUMN_LOCAL_URI is passed whole as the path, and its last segment as
						// the ZIP name.
						unzipPackage(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)), Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getLastPathSegment());
						
					} else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
						downloadRunning = false;
						errorAccured = true;
						// In UNZIPPING the unzip task is cancelled with errorAccured already set;
						// in DOWNLOADING the temp folder is cleared and a failed
						// PACKAGE_DOWNLOAD_DONE is sent here.
						if(currentMagazinToDownload.getMagazineState() == MagazineState.UNZIPPING) {
							cancelUnzipTask();
						} else if (currentMagazinToDownload.getMagazineState() == MagazineState.DOWNLOADING) {
							// delete downloaded package
							getBayerApplication().clearTempDownloadFolder();
							sendResultToHandler(DownloadMessageType.PACKAGE_DOWNLOAD_DONE, currentDownloadViewId, false);
						}
					}
				}
				// Closed whether or not a row was found.
				c.close();
			}
		}
	};
}
