package de.jalnenor.magazinApp.Utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import de.jalnenor.magazinApp.R;

import java.util.Locale;

/**
 * app settings
 * 
 */
public class Settings {

	/**
	 * Cap on news elements, read only through getMAX_NEWS_ELEMENTS.
	 */
	private static final int MAX_NEWS_ELEMENTS = 20;
	
	/**Shared Preferences Information**/
	private static SharedPreferences APP_SETTINGS;
	private static final String LANGUAGE = "language";
	private static final String DATE_FORMAT_DE = "DateFormatDE";
	private static final String DATE_FORMAT_EN = "DateFormatEN";
	
	/**
	 * Must run before any other method here, since they all use APP_SETTINGS, which stays null
	 * until then.
	 */
	public static void initializeSharedPreferences(Context mContext) {
		APP_SETTINGS = mContext.getSharedPreferences(
				mContext.getString(R.string.APP_GLOBAL_SETTINGS_FILENAME), Context.MODE_PRIVATE);
	}
	
	/**
	 * set the language of the application globaly and store it in the settings
	 * @param language can be oly Locale.GERMAN or Locale.ENGLISH
	 * @param toggleLanguage if set to true, the current Language will toggle to the other
	 */
	public static void setLanguage(Context mContext, Locale language, boolean toggleLanguage) {	
		// Any locale other than Locale.GERMAN toggles to German, so English and unknown locales
		// both become German.
		if (toggleLanguage) {
			if (language.equals(Locale.GERMAN)) {
				language = Locale.ENGLISH;
			}
			else { 
				language = Locale.GERMAN;
			}
		}
		// Sets the JVM default and pushes it into the resource configuration, so later string
		// lookups use the new language.
		Locale.setDefault(language);
		Configuration config = new Configuration();
		config.locale = Locale.getDefault();
		mContext.getResources().updateConfiguration(config, 
				mContext.getResources().getDisplayMetrics());
		
		// getLanguage returns the Locale constants, so this writes when the stored language is
		// unset or a different constant.
		if (language != getLanguage()) {
			//set new language
			SharedPreferences.Editor editor = APP_SETTINGS.edit();
			// Stores Locale.toString(), e.g. "de" or "en", which is the form getLanguage reads
			// back.
			editor.putString(LANGUAGE, language.toString());
			editor.commit();
		}
	}
	
	/**
	 * gets the current Language
	 * @return null if there is no Language set yet
	 */
	public static Locale getLanguage() {
		// An empty or missing value gives null; "de" gives German, and any other stored string
		// gives English.
		return "".equals(APP_SETTINGS.getString(LANGUAGE, "")) ? null
				: APP_SETTINGS.getString(LANGUAGE, "").equals("de") ? Locale.GERMAN
						: Locale.ENGLISH;
	}
	
	/**
	 * Sets the German Date format String
	 * @param dateFormatString
	 */
	public static void setGermanDateFormat (String dateFormatString) {
		//prepare shared preferences
		SharedPreferences.Editor editor = APP_SETTINGS.edit();
		editor.putString(DATE_FORMAT_DE, dateFormatString);
	
		editor.commit();
	}
	/**
	 * Sets the English Date format String
	 * @param dateFormatString
	 */
	public static void setEnglishDateFormat(String dateFormatString) {
		//prepare shared preferences
		SharedPreferences.Editor editor = APP_SETTINGS.edit();
		editor.putString(DATE_FORMAT_EN, dateFormatString);
	
		editor.commit();
	}
	/**
	 * Gets the German Date format String
	 * @return dateFormatString
	 */
	public static String getGermanDateFormat() {
		// An empty stored format falls back to dd.MM.yyyy, e.g. 31.10.2011.
		return APP_SETTINGS.getString(DATE_FORMAT_DE, "").equals("")  ? "dd.MM.yyyy"
				: APP_SETTINGS.getString(DATE_FORMAT_DE, "");
	}
	/**
	 * Gets the English Date format String
	 * @return dateFormatString
	 */
	public static String getEnglishDateFormat() {
		// An empty stored format falls back to yyyy/MM/dd, e.g. 2011/10/31.
		return APP_SETTINGS.getString(DATE_FORMAT_EN, "").equals("") ? "yyyy/MM/dd"
				: APP_SETTINGS.getString(DATE_FORMAT_EN, "");
	}
	

	public static  int getMAX_NEWS_ELEMENTS() {
		return MAX_NEWS_ELEMENTS;
	}		
	
}
