package de.jalnenor.magazinApp.services;

import android.os.AsyncTask;

import de.jalnenor.magazinApp.BayerApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip from the application's temp download folder into params[1] + "content/" and
 * reports the outcome through Callback on the UI thread.
 */
public class UnzipTask extends AsyncTask<String, Void, Boolean>
{

	public interface Callback
	{
		public void unzipWasSuccessful(boolean p_Result);

		public void unzipFailed(boolean p_Result);

		public void unzipCancelled(boolean isCancelled);
	}

	private Callback callback;

	private volatile boolean unzipRunning;
	private volatile boolean unzipSuccessful;

	private BayerApplication application;

	public UnzipTask(BayerApplication application)
	{
		this.application = application;
	}

	@Override
	protected Boolean doInBackground(final String... params)
	{
		// The extraction runs on its own max-priority thread, and doInBackground polls it every 50
		// ms, so the task result is whatever this thread left in unzipSuccessful.
		Thread unzipThread = new Thread()
		{
			@Override
			public void run()
			{
				String externalDir = params[1];
				String targetDir = externalDir + "content/";
				String zipname = params[2];
				final int BUFFER = 1024;
				File mkDirPath = new File(targetDir);
				if (!mkDirPath.exists())
				{
					mkDirPath.mkdir();
					mkDirPath.setExecutable(true, false);
				}

				try
				{
					String mFilePath = application.getTempDownloadDir() + zipname;

					// open zip file for reading
					InputStream fis = new FileInputStream(mFilePath);
					ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));

					// list of zip file content
					ZipEntry ze = null;

					// Cancellation is checked only between entries, so an entry already being
					// written is always finished.
					while ((ze = zis.getNextEntry()) != null && !isCancelled())
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[BUFFER];
						int count;
						String fullPath = targetDir + ze.getName();
						// skip entries that would end up outside the target directory
						if (!isInsideDirectory(targetDir, fullPath))
						{
							continue;
						}
						// if it is a directory then we need to make sure the
						// directory on phone is created
						if (ze.isDirectory())
						{
							application.dirChecker(fullPath);
						}
						// if it is a file then we need to make sure building
						// path hierarchy of file exists also create file
						else
						{
							File file = new File(fullPath);
							buildDirectoryHierarchyFor(file);
							FileOutputStream fout = new FileOutputStream(file);
							// read may return fewer than BUFFER (1024) bytes, so only count bytes
							// are passed on each time.
							while ((count = zis.read(buffer)) != -1)
							{
								baos.write(buffer, 0, count);
								byte[] bytes = baos.toByteArray();
								fout.write(bytes);
								baos.reset();
							}

							fout.close();
							zis.closeEntry();

							file.setReadable(true, false);
							file.setExecutable(true, false);
						}

					}

					// finished reading zip content
					zis.close();

					unzipSuccessful = true;
				}
				catch (IOException | IllegalArgumentException e)
				{
					// IllegalArgumentException: an entry name that isn't valid in the archive's
					// charset
					e.printStackTrace();
					unzipSuccessful = false;
				}

				// Runs after success and after a failure alike, so a failed archive is gone
				// and has to be downloaded again.
				application.clearTempDownloadFolder();

				// Must stay the last step: the polling loop returns as soon as this is false and
				// then reads unzipSuccessful.
				unzipRunning = false;
			}
		};

		unzipRunning = true;
		unzipThread.setPriority(Thread.MAX_PRIORITY);
		unzipThread.start();

		while (unzipRunning)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		return unzipSuccessful;
	}

	/**
	 * The trailing separator stops a sibling from matching, e.g. "/x/content2/a" does not start
	 * with "/x/content/".
	 */
	private boolean isInsideDirectory(String directory, String path) throws IOException
	{
		String canonicalDir = new File(directory).getCanonicalPath() + File.separator;
		return new File(path).getCanonicalPath().startsWith(canonicalDir);
	}

	private void buildDirectoryHierarchyFor(File file)
	{
		String absolutPath = file.getAbsolutePath();
		// Keeps everything up to and including the last '/', e.g. "/sd/content/a/b.png" becomes
		// "/sd/content/a/".
		String internalPathToEntry = absolutPath.substring(0, absolutPath.lastIndexOf('/') + 1);

		application.dirChecker(internalPathToEntry);
	}

	@Override
	protected void onPostExecute(final Boolean result)
	{
		// Branches on the field, not on result; doInBackground returns that same field.
		if (unzipSuccessful)
		{
			callback.unzipWasSuccessful(result);
		}
		else
		{
			callback.unzipFailed(result);
		}
	}

	@Override
	protected void onCancelled(final Boolean result)
	{
		callback.unzipCancelled(isCancelled());
	}

	/**
	 * @param callback the callback to set
	 */
	public void setCallback(final Callback callback)
	{
		this.callback = callback;
	}

}
