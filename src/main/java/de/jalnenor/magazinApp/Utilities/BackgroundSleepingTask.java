/*
 * Pauses off the UI thread, then reports to a Callback on the UI thread: doInBackground records
 * the outcome in sleepSuccessful, and onPostExecute uses it to pick success or failure, while
 * cancellation goes to sleepCancelled. setCallback must run before the task finishes.
 */
package de.jalnenor.magazinApp.Utilities;

import android.os.AsyncTask;

public class BackgroundSleepingTask extends AsyncTask<Integer, Void, Boolean> {

	public interface Callback {
        void sleepWasSuccessful(boolean result);
        void sleepFailed(boolean result);
        void sleepCancelled(boolean result);
    }
	
	private boolean sleepSuccessful;
	
	private BackgroundSleepingTask.Callback callback;

	@Override
	protected Boolean doInBackground(Integer... params) {
        
		try {
			// params[0] is the pause in milliseconds; an interrupt ends it early and counts as
			// failure.
			Thread.sleep(params[0]);
			sleepSuccessful = true;
		} catch (InterruptedException e) {
			e.printStackTrace();
			sleepSuccessful = false;
		}
		
        return sleepSuccessful;
    }

	@Override
    protected void onPostExecute(Boolean result) {
        if (sleepSuccessful) {
        	this.callback.sleepWasSuccessful(result);
        } else {
        	this.callback.sleepFailed(result);
        }      
    }	
	
    @Override
    protected void onCancelled(Boolean result) {
    	this.callback.sleepCancelled(this.isCancelled());
    }
	
	public void setCallback(BackgroundSleepingTask.Callback callback) {
        this.callback = callback;
    }
	
}
