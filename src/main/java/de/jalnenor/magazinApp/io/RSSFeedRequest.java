/*
 * Fetches the German or English RSS feed, parses it with the shared RSSFeedParser, and notifies
 * the listener with the matching request type before init returns, so setListener must be called
 * first.
 */
package de.jalnenor.magazinApp.io;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.ExecutionException;

public class RSSFeedRequest extends XMLRequest{
	
	private XMLRequestType requestType;
	private RSSFeedParser parser;
	private Context context;
	
	public RSSFeedRequest() {
	}

	public void init(Context mContext, String language) {
		context = mContext;
		// Only "de" selects the German type and endpoint; any other code, such as "fr", falls back
		// to English, and language must not be null.
		requestType = language.equals("de") ? XMLRequestType.RSS_REQUEST_DE : XMLRequestType.RSS_REQUEST_EN;
		initWithLanguage(language);
	}

	void initWithLanguage(String language)
	{
		final String BASE_URL = language.equals("de") ? RSS_URL_DE : RSS_URL_EN;

		String response = "";
		AsyncTask<String, Void, String> asyncTask = null;
		
		try {
			asyncTask = new AsyncHttpRequest().execute(new String[]{BASE_URL});
			// get() blocks the calling thread until the background download returns.
			response = asyncTask.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			//Wenn beim Empfangen der Daten ein Fehler auftritt. 
			e.printStackTrace();
			Log.e("RSS FEED REQUEST", "NULLPOINTER FEHLER: " + e.getMessage());
		} 
		
		if(response != null)
		{
			if(parser == null) {
				parser = RSSFeedParser.getInstance();
			}
			parser.parse(response);
		} 
		
		// Success needs a fault-free parse that produced a feed, which happens once a channel
		// element has opened.
		if(parser == null || !parser.isSuccessful() || parser.getNewsFeed() == null)
		{
			if(listener != null)
			{
				listener.requestFailedWithNoResponse(requestType);	
			}
		}
		else
		{
			if(listener != null)
			{
				listener.requestSuccessfulWithResponse(new XMLResponse(parser.getNewsFeed(), true), requestType);
			}
		}
		
		if(parser != null)
		{
			// Clearing after the callback lets the shared parser start fresh for the next request
			// in either language.
			parser.clear();
		}
	}
	
	@Override
	void init(String postData) {
	}

	@Override
	void init(String postData, Context context) {
	}
}
