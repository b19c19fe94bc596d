/*
 * Parses the magazine catalogue XML as a SAX content handler, building one Magazine per magazine
 * element with its content bundle and cover, and passing the German and English date formats from
 * the global section to the application object. startElement opens objects and arms text capture,
 * characters buffers text while capture is armed, and endElement writes the buffer into whichever
 * object is open, then disarms capture and empties the buffer. A fault element switches the parser
 * into error mode, where only exceptionMessage text is kept. Call clear between parses, because
 * all state lives in fields.
 */
package de.jalnenor.magazinApp.io;

import de.jalnenor.magazinApp.BayerApplication;
import de.jalnenor.magazinApp.Utilities.Utilities;
import de.jalnenor.magazinApp.data.ContentBundle;
import de.jalnenor.magazinApp.data.CoverImage;
import de.jalnenor.magazinApp.data.Magazine;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MagazinesParser extends AbstractXMLParser{
	
	/**
	 * Tag names whose text content is captured; this lookup is case-sensitive, unlike the
	 * equalsIgnoreCase checks for the specially handled tags.
	 */
	private ArrayList<String> usefulElementsTags;
	/**
	 * parsingGlobalParams and parsingDateFormat together mark the global date_format block, so de
	 * and en elements elsewhere are ignored; parsingMagazine limits the field setters to text
	 * inside a magazine.
	 */
	private boolean parsingText, parsingGlobalParams, parsingDateFormat, parsingMagazine;
	private ArrayList<Magazine> magazines;
	private Magazine magazine;
	private ContentBundle contentBundle;
	private CoverImage coverImage;
	private String responseMessage;
	private StringBuilder parsedText;
	private BayerApplication application;
	
	public MagazinesParser(final BayerApplication application) {
		usefulElementsTags = new ArrayList<String>();
		this.application = application;
		parsingText = false;
		parsingMagazine = false;
		
		// Registers this handler on the inherited reader so that SAX events reach the overrides
		// below.
		xmlReader.setContentHandler(this);
		
		
		usefulElementsTags.add("global");
		usefulElementsTags.add("date_format");
		usefulElementsTags.add("de");
		usefulElementsTags.add("en");
		
		usefulElementsTags.add("magazines");
		usefulElementsTags.add("magazine");
		usefulElementsTags.add("content");
		usefulElementsTags.add("cover");
		usefulElementsTags.add("date");
		usefulElementsTags.add("title");
		usefulElementsTags.add("language_id");
		
		usefulElementsTags.add("text");
		usefulElementsTags.add("description");
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public ArrayList<Magazine> getMagazines() {
		return magazines;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attr)  
	throws SAXException {
		// Once a fault is seen the flag stays false for the rest of the document, and later
		// elements only feed exceptionMessage.
		if(qName.equalsIgnoreCase("fault"))
		{
			successful = false;
		}

		if(successful)
		{
			if(qName.equalsIgnoreCase("global"))
			{
				parsingGlobalParams = true;
			}
			else if(qName.equalsIgnoreCase("date_format"))
			{
				parsingDateFormat = true;
			}
			else if(qName.equalsIgnoreCase("magazines"))
			{
				magazines = new ArrayList<Magazine>();
			}
			else if(qName.equalsIgnoreCase("magazine"))
			{
				magazine = new Magazine();
				parsingMagazine = true;
			}
			else if(qName.equalsIgnoreCase("content"))
			{
				contentBundle = new ContentBundle();
				// version and size_in_mb must be integer text and app_version decimal text, or the
				// parsing throws; a missing mandatory attribute reads as false.
				contentBundle.setUrl(attr.getValue("url"));
				contentBundle.setIndexFile(attr.getValue("index_file"));
				contentBundle.setMediaType(attr.getValue("media_type"));
				contentBundle.setRemoteVersion(Integer.valueOf(attr.getValue("version")));
				contentBundle.setRemotePackageSize(Integer.valueOf(attr.getValue("size_in_mb")));
				contentBundle.setAppVersion(Float.parseFloat(attr.getValue("app_version")));
				contentBundle.setMandatory(Boolean.parseBoolean(attr.getValue("mandatory")));
				// The bundle is attached only inside a magazine; the cover id below and the
				// magazine id at its end both read this bundle's url, so content must come before
				// cover.
				if(magazine != null) {
					magazine.setContentBundle(contentBundle);
					contentBundle = null;
				}
			}
			else if(qName.equalsIgnoreCase("cover"))
			{
				coverImage = new CoverImage();
				coverImage.setRemoteVersion(Integer.valueOf(attr.getValue("version")));
				coverImage.setUrl(attr.getValue("url"));
				coverImage.setMagazineId(Utilities.getConvertedId(magazine.getContentBundle().getUrl()));
				if(magazine != null) {
					magazine.setCoverImage(coverImage);
					coverImage = null;
				}
			}
			else if(usefulElementsTags.contains(qName))
			{
				// Arms capture for any other listed tag; characters appends only while this flag
				// is true.
				parsingText = true;
			}
		}
		else if(qName.equalsIgnoreCase("exceptionMessage"))
		{
			parsingText = true;
		}
	}  

	@Override
	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		if(successful)
		{
			if(qName.equalsIgnoreCase("global")) {
				parsingGlobalParams = false;
			}
			else if(qName.equalsIgnoreCase("date_format")) {
				parsingDateFormat = false;
			}
			else if(qName.equalsIgnoreCase("de") && parsingGlobalParams && parsingDateFormat) {
				application.setGermanDateFormat(parsedText.toString());
			}
			else if(qName.equalsIgnoreCase("en") && parsingGlobalParams && parsingDateFormat) {
				application.setEnglishDateFormat(parsedText.toString());
			}
			else if(qName.equalsIgnoreCase("magazine"))
			{
				// A magazine is kept only if a magazines element has already created the list; it
				// is marked available on the server, and its id comes from its content bundle url.
				if(magazine != null && magazines != null) {
					magazine.setAvailableOnServer(true);
					magazine.setId(magazine.getContentBundle().getUrl());
					magazines.add(magazine);
					magazine = null;
				}
				parsingMagazine = false;
			}
			else if(qName.equalsIgnoreCase("language_id")) {
				if(magazine != null && parsingMagazine && parsingText) {
					magazine.setLanguage(parsedText.toString());
				}
			}
			else if(qName.equalsIgnoreCase("text")) {
				if(magazine != null && parsingMagazine && parsingText) {
					magazine.setText(parsedText.toString());
				}
			}
			else if(qName.equalsIgnoreCase("description")) {
				if(magazine != null && parsingMagazine && parsingText) {
					magazine.setDescription(parsedText.toString());
				}
			}
			else if(qName.equalsIgnoreCase("title")) {
				if(magazine != null && parsingMagazine && parsingText) {
					magazine.setTitle(parsedText.toString());
				}
			}
			else if(qName.equalsIgnoreCase("date")) {
				if(magazine != null && parsingMagazine && parsingText) {
					magazine.setPublished(Utilities.dateFromString(parsedText.toString()));
				}
			}  
		} 
		else if(qName.equalsIgnoreCase("exceptionMessage")) {
			responseMessage = parsedText.toString();
		}

		// Capture ends at every closing tag and the reused buffer is emptied, so text never
		// carries over into the next element.
		parsingText = false;
		if(parsedText != null)
		{
			parsedText.delete(0, parsedText.length());
		}
	}  

	@Override
	public void characters(char ch[], int start, int length)  
	throws SAXException {
		if(parsingText)
		{
			if(parsedText == null)
			{
				parsedText = new StringBuilder();
			}
			parsedText.append(new String(ch, start, length));
		}
	}
	
	@Override
	public void clear()
	{
		// Resets to the success state and drops per-document objects; the list is dereferenced,
		// not emptied, so a list already handed out stays intact.
		successful = true;
		parsedText = null;
		responseMessage = null;
		parsingText = false;
		parsingMagazine = false;
		parsingDateFormat = false;
		parsingGlobalParams = false;
		magazine = null;
		magazines = null;
		contentBundle = null;
		coverImage = null;
	}
}
