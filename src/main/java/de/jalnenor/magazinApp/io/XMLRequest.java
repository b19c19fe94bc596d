/*
 * Base class for the request classes. It holds the listener they report to and the endpoints:
 * German and English feeds, and tablet and phone catalogues. Subclasses do all their work inside
 * an init call, so setListener must come before it.
 */
package de.jalnenor.magazinApp.io;

import android.content.Context;

public abstract class XMLRequest{

	protected RequestListener listener;
	
	protected static final String RSS_URL_DE = "http://www.news-host.example/rss/?lang=de";
	protected static final String RSS_URL_EN = "http://www.news-host.example/rss/?lang=en";
	protected static final String MAGAZINES_URL = "https://www.issues-host.example/magazine_3.0.aspx"; 
	protected static final String MAGAZINES_PHONES_URL = "https://www.issues-host.example/magazine_phones_3.0.aspx"; 
	
	public XMLRequest() {
	}
	
	public void setListener(RequestListener mListener)
	{
		this.listener = mListener;
	}

	abstract void init(String postData);
	abstract void init(String postData, Context context);
}
