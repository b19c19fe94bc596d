/*
 * Callbacks through which the request classes report a result, each tagged with an XMLRequestType
 * so that one listener can serve several requests.
 */
package de.jalnenor.magazinApp.io;

public interface RequestListener{
	
	public void requestSuccessfulWithResponse(XMLResponse response, XMLRequestType requestType);
	public void requestFailedWithResponse(XMLResponse response, XMLRequestType requestType);
	public void requestFailedWithNoResponse(XMLRequestType requestType);
}
