package de.jalnenor.magazinApp.io;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * asynchronous HTTP Request
 */
public class AsyncHttpRequest extends AsyncTask<String, Void, String> {

	volatile boolean httpRequestRunning;
    volatile String  response;
    /*
     * function that gets executed when the Thread runs. 
     * @param params[0] The Url where the Request has to be sent to
     * @return Returns the response of Server
     */
    @Override
    protected String doInBackground(final String... params) {
    	
    	// The request runs on its own thread. The task thread polls every 50 ms until that thread
    	// clears the flag.
    	Thread httpRequestThread = new Thread() {
            public void run() {
            	
            	HttpClient hc 		= new DefaultHttpClient();
            	// params[0] is the URL. Only the first parameter is used.
            	HttpGet    phpCall 	= new HttpGet(params[0]);
            	
            	try {
            		HttpResponse rp 	= hc.execute(phpCall);
            		HttpEntity responseEntity = rp.getEntity();
            		response            = EntityUtils.toString(responseEntity);
            		
            	} catch (ClientProtocolException e) {e.printStackTrace(); response = null;
            	} catch (IOException 			 e) {e.printStackTrace(); response = null;}
            	
            	httpRequestRunning = false;
            }
        };
        
        httpRequestRunning = true;
        // Start Thread
        httpRequestThread.start();
        
        // Wait until the httpRequestThread finished
        while(httpRequestRunning){
        	
        	try {Thread.sleep(50);
        	} catch (InterruptedException e) {
        		// An interrupt is only logged, and the loop keeps waiting.
        		e.printStackTrace();}
        }
        
        return response;
    }
}
