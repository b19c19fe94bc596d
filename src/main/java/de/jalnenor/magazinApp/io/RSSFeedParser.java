/*
 * Parses an RSS channel into a NewsFeed holding one NewsFeedEntry per item, through SAX callbacks
 * on one shared instance. startElement creates the feed at channel and an entry at each item, and
 * it arms text capture for listed tags. characters buffers text while capture is armed, and
 * endElement stores the buffer in the open feed or entry and then empties it. A fault element
 * switches to error mode, where only exceptionMessage text is kept. clear must run between parses.
 */
package de.jalnenor.magazinApp.io;

import de.jalnenor.magazinApp.Utilities.Utilities;
import de.jalnenor.magazinApp.data.NewsFeed;
import de.jalnenor.magazinApp.data.NewsFeedEntry;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RSSFeedParser extends AbstractXMLParser{

	private ArrayList<String> usefulElementsTags;
	/**
	 * parsingNewsFeed is true only from the channel start until the first item opens and is never
	 * set again, so channel-level fields such as language must come before the first item.
	 */
	private boolean parsingText, parsingNewsFeed, parsingNewsFeedEntry;
	private NewsFeed newsFeed;
	private ArrayList<NewsFeedEntry> entries;
	private NewsFeedEntry newsFeedEntry;
	private String responseMessage;
	private StringBuilder parsedText;

	/**
	 * Lazily created singleton, so every caller of getInstance shares one reader and one set of
	 * parse fields.
	 */
	private static RSSFeedParser instance = null;

	private RSSFeedParser() {
		usefulElementsTags = new ArrayList<String>();
		parsingText = false;
		parsingNewsFeed = false;
		parsingNewsFeedEntry = false;
		xmlReader.setContentHandler(this);
		usefulElementsTags.add("channel");
		usefulElementsTags.add("atom:link");
		usefulElementsTags.add("language");
		usefulElementsTags.add("item");
		usefulElementsTags.add("title");
		usefulElementsTags.add("abstract");
		usefulElementsTags.add("description");
		usefulElementsTags.add("pubDate");
		usefulElementsTags.add("enclosure");
		usefulElementsTags.add("author");
		usefulElementsTags.add("guid");
		usefulElementsTags.add("media:copyright");
		usefulElementsTags.add("link");
	}

	public static RSSFeedParser getInstance() {
		if(instance == null) {
			instance = new RSSFeedParser();
		}

		return instance;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public NewsFeed getNewsFeed()
	{
		return newsFeed;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attr)  
	throws SAXException {
		if(qName.equalsIgnoreCase("fault"))
		{
			successful = false;
		}

		if(successful)
		{
			// A new channel replaces both the feed and the entry list.
			if(qName.equalsIgnoreCase("channel"))
			{
				newsFeed = new NewsFeed();
				entries = new ArrayList<NewsFeedEntry>();
				parsingNewsFeed = true;
			} else if(qName.equalsIgnoreCase("item")) {
				newsFeedEntry = new NewsFeedEntry();
				parsingNewsFeedEntry = true;
				parsingNewsFeed = false;
			} else if(qName.equalsIgnoreCase("enclosure")) {
				// enclosure and atom:link take their values from attributes and never arm text
				// capture.
				if(newsFeedEntry != null) {
					newsFeedEntry.setImageURL(attr.getValue("url"));
				}
			} else if(qName.equalsIgnoreCase("atom:link")) {
				if(newsFeed != null) {
					newsFeed.setFeedURL(attr.getValue("href"));
				}
			} else if(usefulElementsTags.contains(qName)) {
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
			if(qName.equalsIgnoreCase("channel")) {
				if(newsFeed != null && entries != null) {
					newsFeed.setEntries(entries);
					newsFeed.setLastFetched(new Date(System.currentTimeMillis()));
				}
				parsingNewsFeed = false;
				parsingNewsFeedEntry = false;
			} 
			if(qName.equalsIgnoreCase("item")) {
				// An item without a guid is not added; its entry stays in the field until the next
				// item replaces it.
				if(newsFeedEntry != null && newsFeedEntry.getGuid() != null) {
					entries.add(newsFeedEntry);
					newsFeedEntry = null;
				}
				parsingNewsFeedEntry = false;
			} else if(qName.equalsIgnoreCase("language")) {
				if(parsingNewsFeed && !parsingNewsFeedEntry && parsingText && newsFeed != null) {
					// Keeps the first two characters of the language text; for example, "en-us"
					// becomes "en".
					newsFeed.setLanguageCode(parsedText.toString().substring(0, 2));
				}
			} else if(qName.equalsIgnoreCase("title")) {
				// Entry fields are set only inside an item, so the channel's own title and
				// description are skipped.
				if(newsFeedEntry != null && parsingNewsFeedEntry && parsingText) {
					newsFeedEntry.setTitle(parsedText.toString());
				}
			} else if(qName.equalsIgnoreCase("abstract")) {
				if(newsFeedEntry != null && parsingNewsFeedEntry && parsingText) {
					newsFeedEntry.setAbstractTag(parsedText.toString());
				}
			} else if(qName.equalsIgnoreCase("description")) {
				if(newsFeedEntry != null && parsingNewsFeedEntry && parsingText) {
					newsFeedEntry.setContent(parsedText.toString());
				}
			} else if(qName.equalsIgnoreCase("pubDate")) {
				if(newsFeedEntry != null && parsingNewsFeedEntry && parsingText) {
					newsFeedEntry.setPublished(Utilities.RFC822dateFromString(parsedText.toString()));
				}
			} else if(qName.equalsIgnoreCase("media:copyright")) {
				if(newsFeedEntry != null && parsingNewsFeedEntry && parsingText) {
					newsFeedEntry.setImageCopyright(parsedText.toString());
				}
			} else if(qName.equalsIgnoreCase("author")) {
				if(newsFeedEntry != null && parsingNewsFeedEntry && parsingText) {
					newsFeedEntry.setAuthor(parsedText.toString());
				}
			} else if(qName.equalsIgnoreCase("link")) {
				if(newsFeedEntry != null && parsingNewsFeedEntry && parsingText) {
					// Only line feeds are stripped from link and guid text: "\nabc\n" becomes
					// "abc", but "\n  abc" becomes "  abc".
					if(parsedText.toString().contains("\n"))	{
						newsFeedEntry.setLink(parsedText.toString().replace("\n", ""));
					}
					else {
						newsFeedEntry.setLink(parsedText.toString());
					}
				}
			} else if(qName.equalsIgnoreCase("guid")) {
				if(newsFeedEntry != null && parsingNewsFeedEntry && parsingText) {
					if(parsedText.toString().contains("\n"))
					{
						newsFeedEntry.setGuid(parsedText.toString().replace("\n", ""));
					}
					else
					{
						newsFeedEntry.setGuid(parsedText.toString());
					}
				}
			} 
		} 
		else if(qName.equalsIgnoreCase("exceptionMessage")) {
			responseMessage = parsedText.toString();
		}	
		// Capture ends at every closing tag and the reused buffer is emptied, so text never
		// carries over between elements.
		parsingText = false;
		if(parsedText != null) {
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
	public void clear() {
		// Resets to success and drops the feed and entries by dereferencing them, so a NewsFeed
		// already passed on keeps its entries.
		successful = true;
		parsedText = null;
		responseMessage = null;
		parsingText = false;
		parsingNewsFeed = false;
		parsingNewsFeedEntry = false;
		newsFeed = null;
		newsFeedEntry = null;
		entries = null;
	}
}
