/*
 * Fetches the magazine catalogue for a tablet or a phone, parses it with a reused MagazinesParser,
 * and reports the result to the listener before init returns. Call setListener first, because the
 * whole exchange, including the callback, happens inside init.
 */
package de.jalnenor.magazinApp.io;

import android.content.Context;
import android.util.Log;

import de.jalnenor.magazinApp.BayerApplication;
import de.jalnenor.magazinApp.Utilities.Utilities;

import java.util.concurrent.ExecutionException;

public class MagazinesRequest extends XMLRequest {
	
	private BayerApplication application;
	private Context context;
	private boolean isTablet;
	private MagazinesParser parser;
	
	public MagazinesRequest(){
	}

	public void init(BayerApplication application, Context mContext, boolean isTablet)
	{
		this.application = application;
		this.context = mContext;
		this.isTablet = isTablet;
		
		init();
	}
	
	private void init()
	{
		final String BASE_URL = isTablet ? MAGAZINES_URL : MAGAZINES_PHONES_URL;
		
		String response = "";
		
		try {
			// The endpoint gets a device id query parameter from Utilities.getUniqueId.
			String requestMessage = new StringBuilder(BASE_URL).append("?id=").append(Utilities.getUniqueId()).toString();

			// get() blocks the calling thread until the background request finishes and returns
			// its result.
			response = new AsyncHttpRequest().execute(requestMessage).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.e("MAGAZINE REQUEST", "INTERRUPTED FEHLER: " + e.getMessage());
		} catch (ExecutionException e) {
			e.printStackTrace();
			Log.e("MAGAZINE REQUEST", "EXECUTION FEHLER: " + e.getMessage());
		}catch (NullPointerException e) {
			//Beim Empfangen der Antwort vom Server kam es zu einem Problem
			Log.e("MAGAZINE REQUEST", "NULLPOINTER FEHLER: " + e.getMessage());
			response = null;
			if(parser != null)
			{
				parser.successful = false;
			}
		}

		if(response != null)
		{
			if(parser == null)
			{
				parser = new MagazinesParser(application);
			}
			
			parser.parse(response);
		}
		
		// Success needs a parser that ended without a fault and saw a magazines element; an empty
		// list still counts as success.
		if(parser == null || !parser.isSuccessful() || parser.getMagazines() == null)
		{
			if(listener != null)
			{
				listener.requestFailedWithNoResponse(XMLRequestType.MAGAZINES_REQUEST);
			}
		}
		else
		{
			if(listener != null)
			{
				listener.requestSuccessfulWithResponse(new XMLResponse(parser.getMagazines(), true), XMLRequestType.MAGAZINES_REQUEST);
			}
		}
		
		if(parser != null)
		{
			// Clearing after the callback readies the parser for the next init, while the listener
			// keeps its own reference to the magazines list.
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
