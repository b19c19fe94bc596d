/*
 * Base for SAX parsers: the constructor builds one XMLReader with external general and parameter
 * entities switched off, and the two parse methods feed it either a byte stream or a string. Parse
 * errors are printed and recorded in successful instead of being thrown, so callers check
 * isSuccessful afterwards.
 */
package de.jalnenor.magazinApp.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * abstract class representing a SAX XML Parser
 */
public abstract class AbstractXMLParser extends DefaultHandler {


	/**
	 * Starts true and is only ever set to false, never reset, so one failed parse leaves it false
	 * for this instance.
	 */
	protected boolean			successful 	= true;

	protected SAXParser 		saxParser;
	protected XMLReader			xmlReader;

	
	
	public boolean isSuccessful() {
		
		return successful;
	}

	/**
	 * public abstract functions
	 */

	public abstract void clear();

	/**
	 * public implemented functions
	 */
	public AbstractXMLParser(){

		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			saxParser 		= spf.newSAXParser();
			xmlReader 		= saxParser.getXMLReader();
			// do not resolve external entities
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException 	e) {e.printStackTrace();}
		catch (SAXException 					e) {e.printStackTrace();}
	}

	public void parse(InputStream is){

		try {

			InputSource is2 = new InputSource(is);
			is2.setEncoding("UTF-8");
			xmlReader.parse(is2);

		} catch (IOException 	e) {
			e.printStackTrace();
			successful = false;
		}
		catch (SAXException 	e) {
			e.printStackTrace();
			successful = false;
		}
	}

	public void parse(String s){

		try {

			// For a character reader the encoding setting has no effect, since the string is
			// already decoded.
			InputSource is = new InputSource(new StringReader(s));
			is.setEncoding("UTF-8");
			xmlReader.parse(is);

		} catch (IOException 	e) {
			e.printStackTrace();
			successful = false;
		}
		catch (SAXException 	e) {
			e.printStackTrace();
			successful = false;
		}
	}
}
