/*
 * Carries requests between the page in webView and the app. Top-story and closing calls go
 * straight to jsiController, and key-value pairs go to a private SharedPreferences file. Audio
 * plays through MediaPlayer objects that prepare_audio_file must create first. A feed update runs
 * update_feeds, an RSS request with this object as listener, requestSuccessfulWithResponse, then
 * updateDatabase and deleteOldNews, and ends in feeds_as_json, which hands the stored feed back to
 * the page as JavaScript.
 */
package de.jalnenor.magazinApp.io;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.WebView;

import de.jalnenor.magazinApp.BayerApplication;
import de.jalnenor.magazinApp.Utilities.Utilities;
import de.jalnenor.magazinApp.data.NewsFeed;
import de.jalnenor.magazinApp.data.NewsFeedEntry;
import de.jalnenor.magazinApp.database.BayerDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class JavaScriptInterface implements RequestListener {

	private static final String 			SHARED_PREFERENCES_NAME			= "BayerMagazinApp";

	private BayerApplication				application;
	private Context							context;
	private BayerDatabase					database;
	private SharedPreferences				sharedPreferences;
	private JSIController					jsiController;
	private String							contentPath;
	private WebView							webView;
	
	/**
	 * Players in the order they were prepared; audioFileForMediaPlayer maps a file name to an
	 * index here. Preparing the same name twice adds a second player and points the name at the
	 * new index, while the old player stays in this list.
	 */
	private ArrayList<MediaPlayer>			mediaPlayerList;
	/**
	 * Set by play_audio_file and cleared by stop_audio_file, stop_all_audio_files and
	 * unloadAllAudioFiles; pausing leaves it unchanged.
	 */
	private String							currentAudioFile;
	private HashMap<String, Integer>		audioFileForMediaPlayer;

	/**
	 * contentPath is read from the controller only once here; sharedPreferences stays null until
	 * the first store call opens it.
	 */
	public JavaScriptInterface(BayerApplication application, Context c, JSIController jsiController, WebView webView){
		
		audioFileForMediaPlayer		= new HashMap<String, Integer>();
		mediaPlayerList				= new ArrayList<MediaPlayer>();
		this.application 			= application;
		this.database				= application.getBayerDatabase();
		this.context				= c;
		this.jsiController 			= jsiController;
		this.contentPath		 	= jsiController.getContentPath();
		this.currentAudioFile		= null;
		this.webView				= webView;       
	}
	
	public void stop_and_destroy_top_story(){
		
		jsiController.stopAndDestroyTopStory();
	}
	
	public void load_and_show_top_story(String config){
		
		jsiController.loadAndShowTopStory(config);
	}
	
	/**
	 * A German device language requests the "de" feed and any other language the "en" feed; with
	 * no language nothing is requested.
	 */
	public void update_feeds(){
		
		Locale deviceLanguage = application.getLanguage();
		if(deviceLanguage != null){
		
			if(deviceLanguage.equals(Locale.GERMAN)){
	
				this.startRSSRequest("de");
				
			}else{
				
				this.startRSSRequest("en");
			}
		}
	}
	
	public void back_to_kiosk(){
		
		jsiController.finishActivity();
	}

	public void put_in_store(String key, String value)
	{	
			if(sharedPreferences == null){
				
				sharedPreferences = context
										.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			}
		
            if((key != null) && (value != null)){
            	
                // commit writes synchronously before returning; a null key or value stores
                // nothing.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(key, value);
                editor.commit();
            }
    }

	public String get_from_store(String key)
	{
			if(sharedPreferences == null){
				
				sharedPreferences = context
										.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			}

            // A missing key yields an empty string, and a null key yields null.
            return (key != null) ? sharedPreferences.getString(key, "") : null;
    }
	
	public String get_current_audio_file(){
	    return currentAudioFile;}
	
	/**
	 * Works only for a file already passed to prepare_audio_file. position is in milliseconds for
	 * seekTo; zero or a negative value plays from the current position, and a non-numeric position
	 * starts nothing, though currentAudioFile is already set to file.
	 */
	public void play_audio_file(String file, String position){
		
		if((file != null) && (!file.isEmpty())){
			
			this.currentAudioFile 	= file;
			
			Integer mediaplayer_id = audioFileForMediaPlayer.get(file);
			
			if(mediaplayer_id != null){
									
				MediaPlayer mediaPlayer = mediaPlayerList.get(mediaplayer_id.intValue());
				
				if(mediaPlayer != null){
					
					try{
						int iPos = Integer.parseInt(position);

						if(iPos > 0){
						
							mediaPlayer.seekTo(iPos);
						}
						
						mediaPlayer.start();
						
					}catch(final NumberFormatException e){}
				}
			}
		}
	}
	
	public void pause_audio_file(String file){
		
		if((file != null) && (!file.isEmpty())){
			
			Integer mediaPlayerId = audioFileForMediaPlayer.get(file);
			
			if(mediaPlayerId != null){
				
				MediaPlayer mediaPlayer = mediaPlayerList.get(mediaPlayerId.intValue());
				
				if(mediaPlayer != null){
					
					mediaPlayer.pause();
				}
			}
		}
	}
	
	public void resume_audio_file(String file){
		
		if((file != null) && (!file.isEmpty())){
			
			Integer mediaPlayerId = audioFileForMediaPlayer.get(file);
			
			if(mediaPlayerId != null){
				
				MediaPlayer mediaPlayer = mediaPlayerList.get(mediaPlayerId.intValue());
			
				if(mediaPlayer != null){
				
					mediaPlayer.start();
				}
			}
		}
	}
	
	public void stop_audio_file(String file){
		
		if((file != null) && (!file.isEmpty())){
			
			Integer mediaPlayerId = audioFileForMediaPlayer.get(file);
			
			if(mediaPlayerId != null){
			
				MediaPlayer mediaPlayer = mediaPlayerList.get(mediaPlayerId.intValue());
				
				if(mediaPlayer != null){
					
					// Pausing and rewinding instead of calling stop keeps the player prepared, so
					// a later play can start it again without preparing. currentAudioFile is
					// cleared even if a different file was current.
					if(mediaPlayer.isPlaying()){
						
						mediaPlayer.pause();
					}
					
					if(mediaPlayer.getCurrentPosition() > 0){
						
						mediaPlayer.seekTo(0);
					}
					
					this.currentAudioFile = null;
				}
			}
		}
	}
	
	public void stop_all_audio_files(){
		
		// Covers every player in the list, including older ones left behind when a name was
		// prepared twice.
		for(MediaPlayer mp : mediaPlayerList){
			
			if(mp.isPlaying()){
				
				mp.pause();
			}
			
			if(mp.getCurrentPosition() > 0){
				
				mp.seekTo(0);
			}
		}
		
		this.currentAudioFile = null;
	}
	
	public void prepare_audio_file(String file){
		
		if((file != null) && (!file.isEmpty())){
			
			// The name is appended directly to contentPath, so one of the two must supply the
			// separator. A missing file or an I/O error leaves no player, and later play calls for
			// this name do nothing.
			File audioFile = new File(contentPath + file);
			
			// Error! AudioFile doesn't exist!
			if(!audioFile.exists()){
				
				return;
			}
			
			try {
				
				FileInputStream fis 			= new FileInputStream(audioFile);
				MediaPlayer		mediaPlayer		= new MediaPlayer();
				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer.prepare();
				
				mediaPlayerList.add(mediaPlayer);
				audioFileForMediaPlayer.put(file, mediaPlayerList.size() - 1);
			
			} catch (final FileNotFoundException e) {}
			catch (final IOException e) {}
		}
	}

	public void expandMenu(){}
	
	public void shrinkMenu(){}

	public void enterFullscreenMode(){}
	public void exitFullscreenMode(){}
	public void openHelp(){}
	
	public void show_fullscreen_video(String file){

		if((file != null) && (!file.isEmpty())){

			File videoFile = new File(contentPath + file);			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(videoFile), "video/*");
			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
			// Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Helper Functions
	 */

	private void startRSSRequest(String lang){
		
		RSSFeedRequest rssRequest = new RSSFeedRequest();
		rssRequest.setListener(this);
		rssRequest.init(context, lang);
	}
	
	/**
	 * Inserts first so that the re-read, sorted feed includes the new entries, then trims it; the
	 * trimming step also pushes the result to the page.
	 */
	private void updateDatabase(NewsFeed newsFeed){

		database.insertOrUpdateNewsFeed(newsFeed);
		NewsFeed sortedNewsFeed 	= Utilities.getSortedNewsFeed(database.getNewsFeedForLanguage(newsFeed.getLanguageCode()));
		deleteOldNews(sortedNewsFeed.getEntries(), sortedNewsFeed.getLanguageCode());
	}

	public void feeds_as_json(){

		Locale deviceLanguage = application.getLanguage();
		if(deviceLanguage != null){
			
			NewsFeed newsFeed 		= Utilities.getSortedNewsFeed(database.getNewsFeedForLanguage(deviceLanguage.toString()));
			String   newsFeedJson	= newsFeed.getEntriesAsJSON(application);
			
			// The JSON is placed directly into the script, assigned to a global variable and
			// passed to refreshFeedEntriesCallback, which the page must define.
			webView.loadUrl("javascript:var magazine_json_feed = " + newsFeedJson + "; refreshFeedEntriesCallback(magazine_json_feed);");
		}
	}
	
	private void deleteOldNews(ArrayList<NewsFeedEntry> feedEntries, String languageCode){
		
		ArrayList<NewsFeedEntry> newsEntriesToDelete = new ArrayList<NewsFeedEntry>();
		
		for(int i = 0; i < feedEntries.size(); i++){
	
			// Keeps the first getMAX_NEWS_ELEMENTS entries of the sorted feed: with a limit of 20
			// and 25 entries, indices 20 to 24 are deleted.
			if(i >= application.getMAX_NEWS_ELEMENTS()){
			
				newsEntriesToDelete.add(feedEntries.get(i));
			}
		}
		
		if((newsEntriesToDelete != null) && (newsEntriesToDelete.size() > 0)) {
			
			database.deleteNewsFeedEntries(newsEntriesToDelete, languageCode);
		}
		
		// Runs even when nothing was deleted, so every feed update refreshes the page.
		this.feeds_as_json();
	}

	/**
	 * Requests
	 */

	@Override
	public void requestSuccessfulWithResponse(XMLResponse response,	XMLRequestType requestType) {

		// Only RSS responses are handled, and a folder for every entry is created before image
		// downloads start for the feed. The failure callbacks below do nothing, so the page is not
		// refreshed after a failed request.
		if(	(requestType == XMLRequestType.RSS_REQUEST_DE) || 
			(requestType == XMLRequestType.RSS_REQUEST_EN)   ){
		
			// Create News-Entry Folders
			for(NewsFeedEntry n: response.getNewsFeed().getEntries())
				application.createNewsFeedEntryFolder(n, response.getNewsFeed().getLanguageCode());

			jsiController.getImageDownloadServiceBinder().startImageDownloadsNewsFeedEntries(response.getNewsFeed());
			updateDatabase(response.getNewsFeed());
		}
	}
	
	@Override
	public void requestFailedWithResponse(XMLResponse response,
			XMLRequestType requestType) {}

	@Override
	public void requestFailedWithNoResponse(XMLRequestType requestType) {}

	public void unloadAllAudioFiles() {

		// Released players cannot be reused, so both collections are cleared and each file must be
		// prepared again before it can play.
		for(MediaPlayer mediaPlayer: mediaPlayerList){
			
			mediaPlayer.release();
		}
		
		mediaPlayerList.clear();
		audioFileForMediaPlayer.clear();
		currentAudioFile = null;
	}
	
}
