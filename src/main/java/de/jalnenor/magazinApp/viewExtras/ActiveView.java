/*
 * Enumerates four view states (SPLASHSCREEN, KIOSK, WEBVIEW, TOP_STORY) with no further data.
 */
package de.jalnenor.magazinApp.viewExtras;

public enum ActiveView
{
	SPLASHSCREEN, KIOSK, WEBVIEW, TOP_STORY
}
