/*
 * Operations the JavaScript bridge hands to its host: closing, top-story control, the
 * image-download binder and the content path.
 */
package de.jalnenor.magazinApp.io;

import de.jalnenor.magazinApp.services.LocaleImageDownloadService;

public interface JSIController {

	public void finishActivity();
	
	public void loadAndShowTopStory(String config);
	
	public void stopAndDestroyTopStory();
	
	public LocaleImageDownloadService.MessageLocalBinder getImageDownloadServiceBinder();
	
	public String getContentPath();
}
