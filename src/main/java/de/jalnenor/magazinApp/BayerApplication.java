/*
 * Sets up the app process: it opens the private settings file and the database, starts the Urban
 * Airship push SDK with sound and vibration off, and builds the on-device folder tree. The static
 * directory fields stay null until onCreate calls createAndEnsureDirs, so the path helpers below
 * only work after that. Magazine files go under MAGAZINES_DIR by converted id. News files go under
 * NEWS_DIR_DE or NEWS_DIR_EN by converted guid, chosen by the language code "de" or "en". The
 * settings file keeps the app language and the German and English date format patterns.
 */
package de.jalnenor.magazinApp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import de.jalnenor.magazinApp.data.CoverImage;
import de.jalnenor.magazinApp.data.Magazine;
import de.jalnenor.magazinApp.data.NewsFeedEntry;
import de.jalnenor.magazinApp.database.BayerDatabase;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;

public class BayerApplication extends Application
{
    public static String BASE_DIR   = null;
    public static String MAGAZINES_DIR = null;
    /**
     * These copy BASE_DIR at class load, when it is still null; their real values are only set by
     * createAndEnsureDirs.
     */
    public static String NEWS_DIR   = BASE_DIR;
    public static String NEWS_DIR_DE   = BASE_DIR;
    public static String NEWS_DIR_EN   = BASE_DIR;
    /**
     * A fixed absolute path that is not derived from BASE_DIR, so temp downloads sit outside the
     * app's internal files directory.
     */
    public static final String TEMP_DOWNLOAD_DIR = "/sdcard/bayer/temp/";

    // Test Mode
    public static final boolean TEST_WITH_LOCAL_MAGAZINES_XML = false;

    /**
     * Private preferences that hold the app language and the two date format patterns under the
     * keys below.
     */
    private SharedPreferences appSettings;
    private static final String LANGUAGE = "language";
    private static final String DATE_FORMAT_DE = "DateFormatDE";
    private static final String DATE_FORMAT_EN = "DateFormatEN";
    private static final int MAX_NEWS_ELEMENTS = 20;

    private BayerDatabase bayerDatabase;


    public void onCreate() {
        super.onCreate();

        // Only this app can read the settings file.
        appSettings = getSharedPreferences(this.getString(R.string.APP_GLOBAL_SETTINGS_FILENAME), MODE_PRIVATE);
        bayerDatabase = new BayerDatabase(this, getApplicationContext());

        /**
         * URBAN AIRSHIP
         */

        //Urban Airship TakeOff - start SDK
        UAirship.takeOff(this);

        //Use the app's intent receiver
        PushManager.shared().setIntentReceiver(PushIntentReceiver.class);

        //disable sound and vibrate
        PushPreferences prefs = PushManager.shared().getPreferences();
        prefs.setSoundEnabled(false);
        prefs.setVibrateEnabled(false);

        //log the push id of this device
        Logger.info("BayerApplication onCreate - App APID: " + prefs.getPushId());

        //enable push service
        PushManager.enablePush();

        // Tags are only set once the SDK reports that it is flying after takeOff. The single tag
        // is the device_tag default preference, or an empty string if none is stored.
        if (UAirship.shared().isFlying()) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

            Logger.info("is flying");
            HashSet<String> tags = new HashSet<String>();
            tags.add(settings.getString("device_tag", ""));
            prefs.setTags(tags);

            Logger.info("setting device tag: " + settings.getString("device_tag", "no device tag"));

        }


        // Runs last, so the static path fields are still null for the rest of onCreate.
        createAndEnsureDirs();

    }
    
    /**
     * Derives every static path from the internal files directory and creates the folders. The
     * magazines folder is also made executable for all users, because setExecutable is called with
     * ownerOnly false.
     */
    private void createAndEnsureDirs() {
		BASE_DIR = this.getBaseDir();
		MAGAZINES_DIR = BASE_DIR + "/magazines/";
		
		NEWS_DIR = BASE_DIR + "/news/";
		NEWS_DIR_DE = BASE_DIR + "/news/de/";
		NEWS_DIR_EN = BASE_DIR + "/news/en/";
		
		
		// Create directories
		new File(BASE_DIR).mkdirs();
		File mFile = new File(MAGAZINES_DIR);
		mFile.mkdirs();
		mFile.setExecutable(true, false);

		// mkdirs also creates the missing parents, so NEWS_DIR exists after these two calls.
		new File(NEWS_DIR_DE).mkdirs();
		new File(NEWS_DIR_EN).mkdirs();

		
		// Create temp download directory
		new File(TEMP_DOWNLOAD_DIR).mkdirs();
    }


    public BayerDatabase getBayerDatabase() {
        return bayerDatabase;
    }

    /**
     * Closes the database opened in onCreate. Android only calls onTerminate in emulated
     * processes, so on a device the database may never be closed here.
     */
    public void onTerminate() {
        super.onTerminate();
        bayerDatabase.closeDataBase();

    }

    public String getBaseDir() {
    	return getFilesDir().getAbsolutePath();
	}
    
    public String getTempDownloadDir() {
    	return TEMP_DOWNLOAD_DIR;
	}

    /**
     * Builds MAGAZINES_DIR/<convertedId>/<last segment of the cover URL>. For example, converted
     * id 12 with a cover URL ending in cover.jpg maps to .../magazines/12/cover.jpg.
     */
    public Uri getCoverImageUri(Magazine magazine) {
    	String mUriString = MAGAZINES_DIR
				+ magazine.getConvertedId() + "/"
				+ getImageFilename(magazine.getCoverImage().getUrl());
    	
    	return Uri.parse(mUriString);
    }
    
    /**
     * Picks the German or English news folder by comparing the code with Locale.GERMAN ("de") or
     * Locale.ENGLISH ("en"). Any other code, including null, returns null.
     */
    public Uri getNewsFeedEntryImageUri(NewsFeedEntry feedEntry, String languageCode) {
    	Uri mUri = null;
    	if(Locale.GERMAN.toString().equals(languageCode)) {
    		String mUriString = NEWS_DIR_DE
    				+ feedEntry.getConvertedGuid() + "/"
    				+ getImageFilename(feedEntry.getImageURL());
    	    mUri = Uri.parse(mUriString);
    	} else if(Locale.ENGLISH.toString().equals(languageCode)) {
    		String mUriString = NEWS_DIR_EN
    				+ feedEntry.getConvertedGuid() + "/"
    				+ getImageFilename(feedEntry.getImageURL());
    	    mUri = Uri.parse(mUriString);
    	}
    	
    	return mUri;
    }
    
    /**
     * Returns the last path segment, e.g. "img.png" for a URL whose path is /a/img.png. Null or
     * empty input gives null.
     */
    private String getImageFilename(String imgUrl) {
    	if (imgUrl!=null && !imgUrl.isEmpty()) {
    		return Uri.parse(imgUrl).getLastPathSegment();
    	}
    	
    	return null;
    }
    
    public boolean coverImageFileExists(Magazine maagzine) {
    	Uri mImageUri = getCoverImageUri(maagzine);
    	return new File(mImageUri.getPath()).exists();
    }
    
    /**
     * Looks for <language news folder>/<converted guid>/<image file name> on disk. Codes other
     * than "de" and "en" give false.
     */
    public boolean newsFeedEntryImageExits(NewsFeedEntry feedEntry, String languageCode) {
    	if(Locale.GERMAN.toString().equals(languageCode)) {
    		String mFilePath = NEWS_DIR_DE + "/"
    				+ feedEntry.getConvertedGuid();
    		return (new File(mFilePath, getImageFilename(feedEntry.getImageURL())).exists());
    	} else if(Locale.ENGLISH.toString().equals(languageCode)) {
    		String mFilePath = NEWS_DIR_EN + "/"
    				+ feedEntry.getConvertedGuid();
    		return (new File(mFilePath, getImageFilename(feedEntry.getImageURL())).exists());
    	}
    	
    	return false;
    }
    
    /**
     * Worked cases: local null gives true (first download); local 3 with remote 4 gives true;
     * local 4 with remote 4 gives false; local 3 with remote null gives false.
     */
    public boolean coverImageNeedsUpdate(Magazine magazine ) {
		boolean mIsUpdateNeeded = true;
		
		final CoverImage coverImage = magazine.getCoverImage();
    	final Integer mLocalVersion = coverImage.getLocalVersion();
    	final Integer mRemoteVersion = coverImage.getRemoteVersion();

    	// without a local version an update (first time download) is needed
    	if(mLocalVersion != null) {
    		// we have no remote version this means update successfully done
	    	if(mRemoteVersion!=null) {
	    		// local version is still up to date
		    	if(mLocalVersion >= mRemoteVersion) {
		    		mIsUpdateNeeded = false;
		    	}
	    	} else {
	    		mIsUpdateNeeded = false;
	    	}

    	}
    	return mIsUpdateNeeded;
    }
    
	/**
	 * Creates the directory and its parents only when it is missing, then makes it executable for
	 * everyone. An existing directory keeps its current permissions.
	 */
	public void dirChecker(String dirPath) 
	{ 
		File f = new File(dirPath); 

		if(!f.exists()) 
		{ 
			f.mkdirs(); 
			f.setExecutable(true, false);
		} 
	} 
	
	public void createMagazineFolder( Magazine magazine ) {
		final String mFilepath = MAGAZINES_DIR + magazine.getConvertedId() + "/";
		File mFile = new File( mFilepath );
		if( !mFile.exists() ) {
			mFile.mkdirs();
			mFile.setExecutable(true, false);
		}
	}

	/**
	 * Uses mkdir, not mkdirs, so it relies on the language folder already made by
	 * createAndEnsureDirs. Unknown language codes create nothing.
	 */
	public void createNewsFeedEntryFolder(NewsFeedEntry feedEntry,
			String languageCode) {
		String mFilepath = null;
		if(Locale.GERMAN.toString().equals(languageCode)) {
			mFilepath =  NEWS_DIR_DE
					+ feedEntry.getConvertedGuid() + "/";
		} else if(Locale.ENGLISH.toString().equals(languageCode)) {
			mFilepath =  NEWS_DIR_EN
					+ feedEntry.getConvertedGuid() + "/";
		}
		if(mFilepath!=null) {
			File mFile = new File( mFilepath );
			if(!mFile.exists()) {
				mFile.mkdir();
			}
		}
	}
	
	public void deleteMagazineFolder(Magazine magazine) {
		final String path = MAGAZINES_DIR + magazine.getConvertedId() + "/";
		File file = new File(path);
		deleteDirectory(file);
	}
	
	/**
	 * Removes only the content subfolder; the magazine folder itself stays.
	 */
	public void deleteMagazineContentFolder(Magazine magazine) {
		final String path = MAGAZINES_DIR + magazine.getConvertedId() + "/content/";
		File file = new File(path);
		if(file.exists()) {
			deleteDirectory(file);
		}		
	}
	
	/**
	 * Targets <external cache dir>/<converted id>, not the internal magazines tree.
	 */
	public void deleteMagazineCacheFolder(Magazine magazine) {
		final String path = getExternalCacheDir() + "/" + magazine.getConvertedId();
		File file = new File(path);
		if(file.exists()) {
			deleteDirectory(file);
		}		
	}
	
	/**
	 * Deletes depth-first: files are removed, subfolders recurse, then the now-empty folder itself
	 * is deleted. The return value only reports that last delete, and every caller here ignores
	 * it.
	 */
	private boolean deleteDirectory(File path) {
	    if( path.exists() ) {
	      File[] files = path.listFiles();
	      assert files != null;
	      for(File file : files) {
	         if(file.isDirectory()) {
	        	 deleteDirectory(file);
	         }
	         else {
	           file.delete();
	         }
	      }
	    }
	    return( path.delete() );
	  }
	
	public void delelteNewsFeedEntries(NewsFeedEntry feedEntry, String languageCode) {
		String mFilepath = null;
		if(Locale.GERMAN.toString().equals(languageCode)) {
			mFilepath =  NEWS_DIR_DE
					+ feedEntry.getConvertedGuid() + "/";
		} else if(Locale.ENGLISH.toString().equals(languageCode)) {
			mFilepath =  NEWS_DIR_EN
					+ feedEntry.getConvertedGuid() + "/";
		}
		if(mFilepath!=null) {
			File mFile = new File( mFilepath );
			deleteDirectory(mFile);
		}
	}
	
	/**
	 * Empties the temp folder but keeps the folder itself, unlike deleteDirectory, which also
	 * removes the root.
	 */
	public void clearTempDownloadFolder() {
		File path = new File(TEMP_DOWNLOAD_DIR);
		if( path.exists() ) {
			File[] files = path.listFiles();
			assert files != null;
			for(File file : files) {
				if(file.isDirectory()) {
					deleteDirectory(file);
	         	}
	         	else {
	         		file.delete();
	         	}
			}
		}
		return;
	}

	/**
	 * With rotate true, German becomes English and any other locale becomes German. The result
	 * becomes the JVM default locale and is applied to the context's resources.
	 */
	public void setLanguage( Context mContext, Locale language, boolean rotate ) {
		if( rotate ) {
			if(language.equals(Locale.GERMAN) ) {
				language = Locale.ENGLISH;
			}else {
				language = Locale.GERMAN;
			}
		}
		Locale.setDefault( language );
		Configuration config = new Configuration();
		config.locale = Locale.getDefault();
		mContext.getResources().updateConfiguration( config, mContext.getResources().getDisplayMetrics( ) );
		// save app language if changed
		if( language != getLanguage() ){
			SharedPreferences.Editor editor = appSettings.edit();
			editor.putString( LANGUAGE, language.toString() );
			// commit writes synchronously, so getLanguage sees the new value straight away.
			editor.commit(); // Apply changes
		}
	}

	/**
	 * An unset or empty value gives null, "de" gives Locale.GERMAN, and any other stored string
	 * gives Locale.ENGLISH.
	 */
	public Locale getLanguage() {
		return "".equals( appSettings.getString(LANGUAGE,"") ) ?
			null : appSettings.getString(LANGUAGE,"").equals("de") ? Locale.GERMAN : Locale.ENGLISH;
	}


	public void setGermanDateFormat(String dateFormat) {
		SharedPreferences.Editor editor = appSettings.edit();
		editor.putString( DATE_FORMAT_DE, dateFormat );
		editor.commit(); // Apply changes
	}

	public void setEnglishDateFormat(String dateFormat) {
		SharedPreferences.Editor editor = appSettings.edit();
		editor.putString( DATE_FORMAT_EN, dateFormat );
		editor.commit(); // Apply changes
	}

	/**
	 * An empty stored value falls back to the built-in default pattern, so these getters never
	 * return an empty string.
	 */
	public String getGermanDateFormat() {
		return appSettings.getString(DATE_FORMAT_DE,"").equals("") ? "dd.MM.yyyy" : appSettings.getString(DATE_FORMAT_DE,"");
	}

	public String getEnglishDateFormat() {
		return appSettings.getString(DATE_FORMAT_EN,"").equals("") ? "yyyy/MM/dd" : appSettings.getString(DATE_FORMAT_EN,"");
	}

	public int getMAX_NEWS_ELEMENTS() {
		return MAX_NEWS_ELEMENTS;
	}
}
