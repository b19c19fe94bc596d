package de.jalnenor.magazinApp.Utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import de.jalnenor.magazinApp.BayerApplication;
import de.jalnenor.magazinApp.R;
import de.jalnenor.magazinApp.data.Magazine;
import de.jalnenor.magazinApp.data.MagazineState;
import de.jalnenor.magazinApp.data.NewsFeed;
import de.jalnenor.magazinApp.data.NewsFeedEntry;
import de.jalnenor.magazinApp.viewExtras.ActiveView;
import de.jalnenor.magazinApp.viewExtras.AlertType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for parsing, formatting, device checks, bitmap decoding and file copying.
 */
public class Utilities {

	/**
	 * Reads the content of {@link InputStream}.
	 *  @param input input stream
	 *  @return the content of {@link InputStream} as {@link String}
	 */
	public static String readInputStream(final InputStream input) throws IOException {
		String result = null;
		// Decodes with the platform default charset.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		if (reader != null) {
			StringBuilder buf = new StringBuilder();
			String line = null;
			// readLine strips line endings and each line gets "\n" back, so "\r\n" input comes out
			// as "\n" and a non-empty result always ends with a newline.
			while ((line = reader.readLine()) != null) {
				buf.append(line + "\n");
			}
			// Closing the reader also closes input.
			reader.close();
			result = buf.toString();
		}
		return result;
	}
	
	/**
	 * Creates a Date-object from RFC822 Date-String
	 * @param dateString
	 * @return Date object
	 */
	public static Date  RFC822dateFromString(String dateString) {
		// Stays null when neither the English nor the German parse succeeds.
		Date result = null;
		
		//Mon, 31 Oct 2011 12:00:00 GMT
		DateFormat parser = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
	    try {
			result = parser.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    // Retries with German day and month names for strings the English parser rejected.
	    if (result == null) {
	    	//Mon, 10 Okt 2011 12:00:00 MEZ
	    	DateFormat parser2 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.GERMAN);
	        try {
				result = parser2.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
	    }    
		return result;
	}
	
	/**
	 * Creates a Date-object from a yyyy-MM-dd Date-String
	 * @param dateString
	 * @return Date object
	 */
	public static Date dateFromString(String dateString) {
		Date result = null;
		// Parses with the default locale; unparseable input returns null.
		DateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
        try {
			result = parser.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		} 
		return result;
	}
	
	/**
	 * Gets the Date of the Cover and formats it according to the German date format of the application
	 * @param application
	 * @param coverDate
	 * @return the formatted Date String
	 */
	public static String getCoverFormatedSDateString(BayerApplication application, Date coverDate) {
		// Always uses the German format setting, whatever the current language.
		DateFormat df = new SimpleDateFormat(application.getGermanDateFormat());
		return df.format(coverDate);
	}
	
	/**
	 * Creates a boolean-object from String, if the String equals "true" (case ignored)
	 * else it is false
	 * @param boolString
	 * @return boolean object
	 */
	public static boolean boolFromString(String boolString) {
		// Only "true" in any letter case gives true; a null argument throws NullPointerException.
		return boolString.equalsIgnoreCase("true");
	}
	
	
	/**
	 * Creates a float-object from String.
	 * @param floatText
	 * @return Float object
	 */
	public static float floatFromString(String floatText){
		// Non-numeric text throws NumberFormatException.
		return Float.parseFloat(floatText);
	}
	
	
	/**
	 * Creates a int-object from String.
	 * @param intText
	 * @return int object
	 */
	public static int intFromString(String intText){
		// Non-integer text such as "1.5" throws NumberFormatException.
		return Integer.parseInt(intText);
	}
	
	/**
	 * Input is in milliseconds and is truncated to whole seconds. Seconds are shown exactly, while
	 * minutes and hours are rounded half up.
	 */
	public static String getDownloadTimeString(Context context, long estimatedDownloadTime) {
		int timeInSeconds = (int) (estimatedDownloadTime/1000);
		String timeText = "";
		// Anything under 1000 ms gives 0, which takes the plural seconds string.
		if (timeInSeconds < 60) {
			//seconds
			if (timeInSeconds == 1) {
				//singular
				timeText = String.format(context.getResources().getString(R.string.Kiosk_downloadtime_second), String.valueOf(timeInSeconds));
			} else {
				//plural
				timeText = String.format(context.getResources().getString(R.string.Kiosk_downloadtime_seconds), String.valueOf(timeInSeconds));
			}
		} 
		else if (timeInSeconds >= 60 && timeInSeconds < 3600) {
			//minutes
			int time = (int) (timeInSeconds / 60f + 0.5f);
			// 89,999 ms is 89 s, and 89/60 + 0.5 = 1.98, which gives 1 minute. 90 s gives 2.0,
			// which is 2 minutes. 3,599 s gives 60 minutes.
			if (time == 1) {
				//singular
				timeText = String.format(context.getResources().getString(R.string.Kiosk_downloadtime_minute), String.valueOf(time));
			} else {
				//plural
				timeText = String.format(context.getResources().getString(R.string.Kiosk_downloadtime_minutes), String.valueOf(time));
			}
		} 
		else if (timeInSeconds >= 3600) {
			//hours
			int time = (int) (timeInSeconds / 3600f + 0.5f);
			// 5,400 s is 1.5 + 0.5 = 2.0, which gives 2 hours.
			if (time == 1) {
				//singular
				timeText = String.format(context.getResources().getString(R.string.Kiosk_downloadtime_hour), String.valueOf(time));
			} else {
				//plural
				timeText = String.format(context.getResources().getString(R.string.Kiosk_downloadtime_hours), String.valueOf(time)); 
			}
		} 
		return timeText;
	}
	
	
	/**
	 * Gets the right magazines for the correct language
	 * @param language
	 * @param allMagazines
	 * @return ArrayList
	 */
	public static ArrayList<Magazine> getLanguageSpecificMagazines(Locale language, ArrayList<Magazine> allMagazines) {
		// Returns a new list holding only matching magazines, but the state of each match is
		// updated in place.
		ArrayList<Magazine> languageSpecificMagazines = new ArrayList<Magazine>();
		
		for (Magazine magazine : allMagazines) {
			// The magazine language string must equal Locale.toString(), e.g. "de".
			if (magazine.getLanguage().equals(language.toString())) {
				// Differing local and remote versions give READ_UPDATE, or FORCED_UPDATE when the
				// bundle is mandatory.
				languageSpecificMagazines.add(magazine);
				
				// set magazine state
				if(magazine.getContentBundle().getLocalVersion()==null || magazine.getContentBundle().getLocalVersion().intValue() == 0) {
					// A null or 0 local version means no content has been downloaded.
					magazine.setMagazineState(MagazineState.NOT_DOWNLOADED);
				}
				else {
					if (magazine.getContentBundle().getLocalVersion().equals(magazine.getContentBundle().getRemoteVersion())) {
						magazine.setMagazineState(MagazineState.READ_ONLY);
					}
					else if (!magazine.getContentBundle().getLocalVersion().equals(magazine.getContentBundle().getRemoteVersion()) && !magazine.getContentBundle().isMandatory()) {
						magazine.setMagazineState(MagazineState.READ_UPDATE);
					}
					else if (!magazine.getContentBundle().getLocalVersion().equals(magazine.getContentBundle().getRemoteVersion()) && magazine.getContentBundle().isMandatory()) {
						magazine.setMagazineState(MagazineState.FORCED_UPDATE);
					}
				}
			}
		}
		// Result is ordered by published date, oldest first.
		return getSortedMagazineList(languageSpecificMagazines);
	}
	
	/**
	 * Sorts the given list in place and returns that same instance. Every getPublished must be
	 * non-null.
	 */
	private static ArrayList<Magazine> getSortedMagazineList(ArrayList<Magazine> magazines) {
		Comparator<Magazine> comperator = new Comparator<Magazine>() {
	        @Override
	        public int compare(Magazine object1, Magazine object2) {
	        		return (object1.getPublished().compareTo(object2.getPublished()));
	        }
	    };
	    
	    Collections.sort(magazines, comperator);
	    return magazines;
	}	
	

	/**
	 * sort Feed entries by date, newest first
	 * @param newsFeed
	 * @return the sorted news feed
	 */
	public static NewsFeed getSortedNewsFeed(NewsFeed newsFeed) {
		Comparator<NewsFeedEntry> comperator = new Comparator<NewsFeedEntry>() {
	        @Override
	        public int compare(NewsFeedEntry object1, NewsFeedEntry object2) {
	        		return (object2.getPublished().compareTo(object1.getPublished()));
	        }
	    };
	    
	    // Sorts the feed's own entry list in place, so the passed feed changes and is returned as
	    // is.
	    Collections.sort(newsFeed.getEntries(), comperator);
	    return newsFeed;
	}
	
	/**
	 * converts given String "id" to a valid id string
	 * @param id
	 * @return converted id
	 */
	public static String getConvertedId(String id){
		// A null id is returned unchanged.
		if (id != null){
			// Each of . : / ~ \ # ? becomes "_", e.g. "a/b.c" becomes "a_b_c".
			id = id.replaceAll("[\\.\\:\\/\\~\\\\\\#\\?]", "_");
		}
		return id;
	}
	
	/**
	 * Computed on first use and reused for the rest of the process.
	 */
	private static String uniqueID = null;
	
	/**
	 * Derived only from Build field lengths, so devices with the same lengths get the same id.
	 * Returns 32 uppercase hex characters.
	 */
	public static String getUniqueId() {
		if (uniqueID == null) {
			// "42" followed by 13 digits, each a field length mod 10; e.g. a 6-character MODEL
			// adds "6".
			String m_szLongID = "42";
			m_szLongID += Build.BOARD.length() % 10;
			m_szLongID += Build.BRAND.length() % 10;
			m_szLongID += Build.CPU_ABI.length() % 10;
			m_szLongID += Build.DEVICE.length() % 10;
			m_szLongID += Build.DISPLAY.length() % 10;
			m_szLongID += Build.HOST.length() % 10;
			m_szLongID += Build.ID.length() % 10;
			m_szLongID += Build.MANUFACTURER.length() % 10;
			m_szLongID += Build.MODEL.length() % 10;
			m_szLongID += Build.PRODUCT.length() % 10;
			m_szLongID += Build.TAGS.length() % 10;
			m_szLongID += Build.TYPE.length() % 10;
			m_szLongID += Build.USER.length() % 10;
			MessageDigest m = null;
			try {
				m = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			// All characters are ASCII digits, so the byte count equals length().
			m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
			// get md5 bytes
			byte p_md5Data[] = m.digest();
			// create a hex string
			String uniqueIDTemp = new String();
			for (int i = 0; i < p_md5Data.length; i++) {
				// Masks off sign extension so bytes above 0x7F give 128..255 instead of negative
				// values.
				int b = (0xFF & p_md5Data[i]);
				// if it is a single digit, make sure it have 0 in front (proper
				// padding)
				if (b <= 0xF)
					uniqueIDTemp += "0";
				// add number to string
				uniqueIDTemp += Integer.toHexString(b);
			}
			// hex string to uppercase
			uniqueID = uniqueIDTemp.toUpperCase();
		}
		return uniqueID;
	}
	
	/**
	* Method to get the App version of the used Application
	* @return the version name as float e.g. 0.44, or 0 if the package is not found
	*/
	public static float getAppVersion(final Context context) {
		float appVersion = 0.0f;
		try {
			// versionName must parse as a float: "0.44" gives 0.44, and "1.2.3" throws
			// NumberFormatException.
			appVersion = Float.valueOf(
					context.getPackageManager().getPackageInfo(
							context.getApplicationInfo().packageName, 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {}
		return appVersion;
	}
	
	
	/**
	 * checks if there is a Network connection
	 * needs <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE"></uses-permission>
	 * @return boolean
	 */
	public static boolean hasNetworkConnection(Context context){
		ConnectivityManager conMgr = (ConnectivityManager) context
				 .getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means there is no active network.
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		return (activeNetwork != null && activeNetwork.getState() ==  NetworkInfo.State.CONNECTED);
	}
	
	
	/**
	 * Gets if the the device has a mobile connection, i.e. wifi is neither connected nor connecting
	 * @param context
	 * @return boolean
	 */
	public static boolean hasMobileNetworkConnection(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
         .getState();

    	 // Any Wi-Fi state other than connected or connecting counts as mobile, including no
    	 // network at all. checkAlertForDownload and checkAlertForUpdate rule out the no-network
    	 // case first.
    	 if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
    		return false;
    	 } else return true;
	}
	
	
	/**
	 * Gets if the device has enough Space to store a magazine
	 * @param context
 	 * @param magazineSize
	 * @return boolean
	 */
	public static  boolean hasEnoughSpaceForMagazine(int magazineSize, Context context) {
		// Requires free space above 2.5 times the size in MB, e.g. a 100 MB magazine needs more
		// than 250 MB free.
		double enoughSpaceForMagazine = magazineSize * 2.5;
		return (enoughSpaceForMagazine < Utilities.getFreeDeviceSpaceInMB(context));
	}

	private static  int getFreeDeviceSpaceInMB(Context context) {
		 // Measures the internal data partition, not external storage.
		 File path = Environment.getDataDirectory();
		 StatFs stat = new StatFs(path.getPath());
		 long blockSize = stat.getBlockSize();
		 long availableBlocks = stat.getAvailableBlocks();
		 // Multiplies before dividing, e.g. 262,144 blocks of 4,096 bytes gives 1,024 MB. Any
		 // fraction is dropped.
		 return (int) (availableBlocks * blockSize / 1024 /1024);
	}
	
	/**
	 * checks what kind of Alert you have to show with the given Magazine and
	 *  the Connection availability when the user clicks on
	 *  @return the Alert type you have to show
	 */
	public static AlertType checkAlertForDownload(Magazine magazine, Context context) {
		// Checks run in this order and the first match wins, so an outdated app is reported even
		// without space or network.
		if (getAppVersion(context) < magazine
				.getContentBundle().getAppVersion()) {
			return AlertType.OUTDATED_APP_VERSION;
		} else if (!hasEnoughSpaceForMagazine(magazine
				.getContentBundle().getRemotePackageSize().intValue(), context)) {
			return AlertType.NOT_ENOUGH_SPACE;
		} else if (!hasNetworkConnection(context)) {
			return AlertType.NO_CONNECTION_AVAILABLE;
		} else if (hasMobileNetworkConnection(context)) {
			return AlertType.MOBILE_CONNECTION_DOWNLOAD;
		} else {
			return AlertType.NO_ALERT;
		}
	}
	
	/**
	 * checks what kind of Alert you have to show with the given Magazine and
	 *  the Connection availability when the user clicks on
	 *  @return the Alert type you have to show
	 */
	public static AlertType checkAlertForUpdate(Magazine magazine, Context context) {
		// do sequential checks to determine the alert type
		if (getAppVersion(context) < magazine
				.getContentBundle().getAppVersion()) {
			return AlertType.OUTDATED_APP_VERSION;
		} else if (!hasEnoughSpaceForMagazine(magazine
				.getContentBundle().getRemotePackageSize().intValue(), context)) {
			return AlertType.NOT_ENOUGH_SPACE;
		} else if (!hasNetworkConnection(context)) {
			return AlertType.NO_CONNECTION_AVAILABLE;
		} else if (hasMobileNetworkConnection(context)) {
			return AlertType.MOBILE_CONNECTION_UPDATE;
		} else {
			// Over Wi-Fi, an update still returns a warning, where a download returns NO_ALERT.
			return AlertType.UPDATE_MAGAZINE_WARNING;
		}
	}

	/**
	 * checks if there is only magazines written in one language
	 * @param germanMagazines
	 * @param englishMagazines
	 * @return boolean
	 */
	public static boolean hasOnlyMagazinesForOneLanguage(
			ArrayList<Magazine> germanMagazines,
			ArrayList<Magazine> englishMagazines) {
		// Returns false when both lists are empty or both are non-empty.
		if (germanMagazines.size() > 0	&& englishMagazines.size() == 0) {
			return true;
		} else if (germanMagazines.size() == 0 && englishMagazines.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * is device landscape? 
	 * @param display
	 * @return boolean
	 */
	public static boolean isLandscape(Display display) {
		Log.d("isLandscape", String.valueOf(display.getRotation()));
		
		// Rotation is counted from the device's natural orientation, so this reports a quarter
		// turn from it.
		return display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270;
	}
	
	/**
	 * get the proper, correct & static activity backgrounds
	 * @param context give the context (the prefix or caller activity)
	 * @param display gets information about the current device orientation
	 * @param activeView knows and tells which page the user is on
	 * @return the proper drawable background-drawable for the activity
	 */
	public static Drawable getFixedBackgroundDrawable(Context context, Display display, ActiveView activeView) {
		Drawable backgroundDrawable;
		if (isLandscape(display)) {
			// Every view other than SPLASHSCREEN gets the kiosk background.
			switch(activeView) {
				case SPLASHSCREEN: backgroundDrawable = getFixedDrawable(context, R.drawable.splashscreen_background); break;
				case KIOSK: backgroundDrawable = getFixedDrawable(context, R.drawable.kiosk_background); break;
				default: backgroundDrawable = getFixedDrawable(context, R.drawable.kiosk_background); 
			}
		} else {
			switch(activeView) {
				case SPLASHSCREEN: backgroundDrawable = getFixedDrawable(context, R.drawable.splashscreen_background_portrait); break;
				case KIOSK: backgroundDrawable = getFixedDrawable(context, R.drawable.kiosk_background_portrait); break;
				default: backgroundDrawable = getFixedDrawable(context, R.drawable.kiosk_background_portrait); 
			}
		}
		return backgroundDrawable;
	}
	
	/**
	 * return a drawable decoded from the given resource
	 * @param context
	 * @param imageResource
	 * @return
	 */
	public static Drawable getFixedDrawable(Context context, int imageResource) {
		return new BitmapDrawable(getFixedBitmap(context, imageResource));
	}
	
	/**
	 * return a drawable decoded from the given image file
	 * @param context
	 * @param imageUri
	 * @return
	 */
	public static Drawable getFixedDrawable(Context context, Uri imageUri) {
		return new BitmapDrawable(getFixedBitmap(context, imageUri));
	}
	
	/**
	 * return a bitmap decoded unscaled from the given resource
	 * @param context
	 * @param imageResource
	 * @return
	 */
	public static Bitmap getFixedBitmap(Context context, int imageResource) {
		BitmapFactory.Options myOptions = new BitmapFactory.Options();
		myOptions.inDither = true;
		// Keeps the stored pixel size instead of scaling to the screen density.
		myOptions.inScaled = false;
		myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// important
		// Overrides the line above, so dithering ends up off.
		myOptions.inDither = false;
		// Lets the system reclaim the pixel memory and decode again on demand.
		myOptions.inPurgeable = true;// important

		return BitmapFactory.decodeResource(context.getResources(),
		        imageResource,myOptions);
	}
	
	/**
	 * return a bitmap decoded from the given image file
	 * @param context
	 * @param imageUri
	 * @return
	 */
	public static Bitmap getFixedBitmap(Context context, Uri imageUri) {
		BitmapFactory.Options myOptions = new BitmapFactory.Options();
		myOptions.inDither = true;
		myOptions.inScaled = false;
		myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// important
		myOptions.inDither = false;
		myOptions.inPurgeable = true;// important

		// Uri.toString() is used as a file path, so the Uri must be a plain path. Returns null if
		// the file cannot be decoded.
		return BitmapFactory.decodeFile(imageUri.toString(), myOptions);
	}


	/**
	 * Copies a file, creating the parent directories of the destination if needed
	 * @return true if the file was copied, false otherwise
	 */
	public static boolean copyfile(String srFile, String dtFile){
	    try{
		File sourceFile = new File(srFile);
		File targetFile = new File(dtFile);
		// A bare file name has no parent, so no directories are created.
		if (targetFile.getParentFile()!=null)
			targetFile.getParentFile().mkdirs();
	      InputStream in = new FileInputStream(sourceFile);
	      // Overwrites an existing target file.
	      OutputStream out = new FileOutputStream(targetFile);
	
	      byte[] buf = new byte[1024];
	      int len;
	      // read returns -1 at the end of the stream, which ends the loop.
	      while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	      }
	      in.close();
	      out.close();
	      return true;
	    }
	    catch (FileNotFoundException ex){
	      Log.e("Utilities.copyfile", ex.getMessage());
	      return false;
	    }
	    catch(IOException e2){
	      Log.e("Utilities.copyfile", e2.getMessage());
	      return false;
	    }
	  }

}
