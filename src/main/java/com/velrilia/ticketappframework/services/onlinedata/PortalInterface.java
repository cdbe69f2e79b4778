/*
 * Fetches text from a portal server with an HTTP GET and passes the result to the caller as the
 * obj of an Android Handler message. getAndroidVersion pulls out the text of the AndroidVersion
 * element with a regex and falls back to "0". getTerms parses the whole body into a DOM Document.
 * Both fetch through connectToPortalServer, which returns null on a connection error. The request
 * runs on the calling thread and finishes before the message is sent.
 */
package com.velrilia.ticketappframework.services.onlinedata;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import dk.velrilia.android.net.http.client.HttpClientFactory;
import dk.velrilia.android.net.http.client.HttpClientType;
import dk.velrilia.android.net.http.request.ConnectionException;
import dk.velrilia.android.net.http.request.HttpRequest;
import dk.velrilia.android.net.http.request.impl.HttpRequestImpl;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.HttpClient;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PortalInterface {

	private static final String ENCODING = "UTF-8";

	/**
	 * Sends a GET with an empty parameter map and UTF-8 encoding, using a new request object and a
	 * single-threaded client from the factory. A ConnectionException is printed, and the method
	 * returns null.
	 */
	private String connectToPortalServer(String url) {
		HttpClient client = HttpClientFactory.getHttpClient(HttpClientType.SINGLE_THREADED_CLIENT);
		HttpRequest request = new HttpRequestImpl();
		String result = null;
		Map<String, Object> params = new HashMap<String, Object>();

		try {
			result = request.getRequest(url, params, ENCODING, client);
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns "0" for null input or when no element matches. Line breaks are removed first because
	 * "." does not match line terminators by default, so a value spread over several lines would
	 * not match otherwise. The greedy (.*) captures up to the last closing tag in the string.
	 */
	private String parseVersionFeed(String xml) {
		String version = "0";
		String replaced;
		Matcher matcher;
		boolean found;
		
		if(xml != null) {
			// Clean up for newlines
			replaced = xml.replaceAll("\\n|\\r|\\r\\n", "");
			Pattern versionPattern = Pattern.compile("<AndroidVersion>(.*)</AndroidVersion>");
			matcher = versionPattern.matcher(replaced);
			found = matcher.find();
		
			if(found) {
				Log.w(this.getClass().getSimpleName(), "Match: {" + found + "}");						
				version = matcher.group(1);
			}
		}
		return version;
	}
	
	/**
	 * Does nothing, not even the fetch, when mHandler is null. Otherwise msg.obj is set to a
	 * String, which is "0" when the fetch failed or nothing matched.
	 */
	public void getAndroidVersion(Handler mHandler, String endpoint) {
		
		Message msg = null;
		String result;
		
		if(mHandler != null) {
			msg = mHandler.obtainMessage();
			result = connectToPortalServer(endpoint);
			msg.obj = parseVersionFeed(result);
			mHandler.sendMessage(msg);
		}		
	}

	/**
	 * Takes its arguments in the opposite order to getAndroidVersion. msg.obj is a Document, or
	 * null when either the fetch or the parse failed.
	 */
	public void getTerms(String endpoint, Handler mHandler) {
		Message msg = null;
		String result;
		
		if(mHandler != null) {
			msg = mHandler.obtainMessage();
			result = connectToPortalServer(endpoint);
			msg.obj = result == null ? null : XMLfromString(result);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Builds a DOM Document from the string, logging any parse failure and returning null instead
	 * of throwing.
	 */
	private Document XMLfromString(String xml){		
		DocumentBuilder db;
		Document doc = null;
		
	     DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	     // Do not resolve external entities where the parser supports switching them off
	     dbf.setExpandEntityReferences(false);
	     // Each setFeature call may throw ParserConfigurationException if the parser does not
	     // support the feature. That case is only logged, and parsing still goes ahead.
	     try {
	    	 dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	 dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	     }
	     catch (ParserConfigurationException e) {
	             Log.w("XML", "XML parser feature not supported: " + e.getMessage());
	     }
	     try {
	    	 db = dbf.newDocumentBuilder();
	    	 InputSource is = new InputSource(); 
	    	 is.setCharacterStream(new StringReader(xml));
	    	    
	    	 doc = db.parse(is); 
	     }
	     catch (ParserConfigurationException e) {
	             Log.w("XML", "XML parse error: " + e.getMessage());
	     }
	     catch (SAXException e) {
	             Log.w("XML", "Wrong XML file structure: " + e.getMessage());
	     }
	     catch (IOException e) {
	             Log.w("XML", "I/O exeption: " + e.getMessage());
	     }

	     return doc;    
	}
}
