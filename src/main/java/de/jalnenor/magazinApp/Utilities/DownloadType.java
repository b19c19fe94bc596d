package de.jalnenor.magazinApp.Utilities;

/**
 * A enum for the different kinds of downloads
 * 
 */
public enum DownloadType {
	
	/**
	 * Only two kinds of download exist: ZIP_PACKAGE and IMAGE.
	 */
	ZIP_PACKAGE, IMAGE; 
	
}
