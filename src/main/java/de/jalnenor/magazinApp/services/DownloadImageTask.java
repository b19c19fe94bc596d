/*
 * Downloads one URL with an HTTP GET on a background thread, writes the response body to a file
 * path, and reports the outcome on the UI thread through a registered Callback. execute takes the
 * URL and the target path as its two string arguments. doInBackground returns true only when the
 * status is 200 and the body has been written. onPostExecute then passes the path on success, or
 * the stored exception on failure. setCallback must be called before execute, since onPostExecute
 * calls the callback without a null check.
 */
package de.jalnenor.magazinApp.services;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadImageTask extends AsyncTask<String, Void, Boolean> {
	
	public static final String IMAGE_DOWNLOAD_DONE = "IMAGE_DOWNLOAD_DONE";
	private String downloadUrl;
	private String targetPath;
	/**
	 * Set only on the catch paths, so it stays null when the server answers with a status other
	 * than 200, and imageDownloadFailed can then receive null.
	 */
	private Exception exception;
	private Callback callback;

	@Override
	protected Boolean doInBackground(String... parameters) {
		// parameters[0] is the URL and parameters[1] the file path; fewer than two arguments
		// throws before the try.
		downloadUrl = parameters[0];
		targetPath = parameters[1];
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(downloadUrl);

			HttpResponse response = httpClient.execute(httpGet);

			if (response.getStatusLine().getStatusCode() == 200) {
				File outputFile = new File(targetPath);

				FileOutputStream fos = new FileOutputStream(outputFile);
				response.getEntity().writeTo(fos);
				fos.close();
			} else {
				// no image: the caller keeps its old version and asks again next time
				return false;
			}
		} catch (ClientProtocolException e) {
			exception = e;
			return false; 
		} catch (IOException e) {
			e.printStackTrace();
			exception = e;
			return false;
		}
		catch (NullPointerException e) {
			e.printStackTrace();
			exception = e;
			return false;
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean imageDownloadWasSuccessful) {
		
		if(imageDownloadWasSuccessful) {
			callback.imageDownloadWasSuccessful(targetPath);
		} else {
			callback.imageDownloadFailed(exception);
		}
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	public interface Callback {
		
		public void imageDownloadWasSuccessful(String targetPath);
		
		public void imageDownloadFailed(Exception e);
	}
}
