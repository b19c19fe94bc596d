/*
 * Holds four shared typefaces, loaded from the app's assets and exposed through static getters.
 * initializeFonts must run before any getter is used, because each getter returns its field as it
 * stands and the fields start out null. CustomAlert reads these getters in its constructor.
 */
package de.jalnenor.magazinApp.viewExtras;

import android.content.Context;
import android.graphics.Typeface;

public class CustomFonts {
	private static Typeface BUTTON_FONT;
	private static Typeface TEXT_FONT;
	private static Typeface TEXT_FONT_REGULAR;
	private static Typeface TEXT_FONT_BOLD;
	
	/**
	 * Each call reloads all four fonts from assets and replaces the shared values; any context
	 * that can reach the app's assets will do.
	 */
	public static void initializeFonts(Context context){
		//init fonts
		CustomFonts.BUTTON_FONT = Typeface.createFromAsset(context.getAssets(),"fonts/HelveticaNeueLTPro-BdCn.ttf");
		CustomFonts.TEXT_FONT = Typeface.createFromAsset(context.getAssets(),"fonts/HelveticaNeue-Light.ttf");
		CustomFonts.TEXT_FONT_REGULAR = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-Regular.ttf");
		CustomFonts.TEXT_FONT_BOLD = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-Bold.ttf");
	}
	
	public static Typeface getBUTTON_FONT(){
		return CustomFonts.BUTTON_FONT;
	}
	public static Typeface getTEXT_FONT(){
		return CustomFonts.TEXT_FONT;
	}
	
	public static Typeface getTEXT_FONT_REGULAR(){
		return CustomFonts.TEXT_FONT_REGULAR;
	}
	
	public static Typeface getTEXT_FONT_BOLD(){
		return CustomFonts.TEXT_FONT_BOLD;
	}
}
