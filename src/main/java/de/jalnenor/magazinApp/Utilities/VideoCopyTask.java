/*
 * Copies a video off the UI thread and reports to a Callback on the UI thread: doInBackground
 * builds the source path, copies it with Utilities.copyfile and stores the outcome in
 * copySuccessful, which onPostExecute uses to pick success or failure. setCallback must run before
 * the task finishes.
 */
package de.jalnenor.magazinApp.Utilities;

import android.os.AsyncTask;

import de.jalnenor.magazinApp.BayerApplication;

public class VideoCopyTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
        void copyWasSuccessful(boolean result);
        void copyFailed(boolean result);
        void copyCancelled(boolean result);
    }
	
	private boolean copySuccessful;
	
	private VideoCopyTask.Callback callback;
	
	public VideoCopyTask(BayerApplication application) {
	}

	@Override
	protected Boolean doInBackground(String... params) {
        
		// The arguments are directory, file name and target path; the first two are joined with no
		// separator added.
		String contentPath = params[0];
		String videoName = params[1];
		String copyTargetPath = params[2];		
		
		if (Utilities.copyfile(contentPath + videoName, copyTargetPath)) {
				copySuccessful = true;		
		} else {
			copySuccessful = false;
		}
		
        return copySuccessful;
    }

	@Override
    protected void onPostExecute(Boolean result) {
        if (copySuccessful) {
        	this.callback.copyWasSuccessful(result);
        } else {
        	this.callback.copyFailed(result);
        }      
    }	
	
    @Override
    protected void onCancelled(Boolean result) {
    	this.callback.copyCancelled(this.isCancelled());
    }
	
	public void setCallback(VideoCopyTask.Callback callback) {
        this.callback = callback;
    }
	
}
