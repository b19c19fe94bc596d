/*
 * Kinds of event the download services report; their names travel as the bundle's "messageType"
 * string.
 */
package de.jalnenor.magazinApp.services;

public enum DownloadMessageType {

	PACKAGE_DOWNLOAD_STARTED,
	INSTALLATION_CANCELED,
	PACKAGE_DOWNLOAD_STATUS,
	PACKAGE_DOWNLOAD_DONE,
	DOWNLOAD_LINK_NOT_AVAILABLE,
	PACKAKGE_UNZIP_DONE,
	IMAGE_DOWNLOAD_DONE
}
