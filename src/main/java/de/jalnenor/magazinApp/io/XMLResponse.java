/*
 * Carries a request's result to the listener, holding either magazines or a news feed depending on
 * which constructor was used.
 */
package de.jalnenor.magazinApp.io;

import de.jalnenor.magazinApp.data.Magazine;
import de.jalnenor.magazinApp.data.NewsFeed;

import java.util.ArrayList;

public class XMLResponse{
	
	private String responseMessage;
	private String errorMessage;
	private ArrayList<Magazine> magazines;
	private NewsFeed newsFeed;
	
	public XMLResponse(NewsFeed newsFeed, boolean successful) {
		// When successful is false the argument is dropped, so the matching getter returns null.
		if(successful)
		{
			this.newsFeed = newsFeed;
		}
	}
	
	public XMLResponse(ArrayList<Magazine> magazines, boolean successful) {
		if(successful)
		{
			this.magazines = magazines;	
		}
	}

	public ArrayList<Magazine> getMagazines()
	{
		return magazines;
	}

	public NewsFeed getNewsFeed() {
		return newsFeed;
	}
}
