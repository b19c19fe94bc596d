package de.jalnenor.magazinApp.Utilities;

/**
 * All available languages
 * 
 */
public enum Language {
	
	/**
	 * Names match Locale.toString() for German and English, "de" and "en".
	 */
	de, en;
	
}
