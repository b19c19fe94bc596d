/*
 * Tags a listener callback with the request it answers; feed requests are split by language.
 */
package de.jalnenor.magazinApp.io;

public enum XMLRequestType {
	RSS_REQUEST_DE,
	RSS_REQUEST_EN,
	MAGAZINES_REQUEST
}
