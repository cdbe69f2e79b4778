/*
 * Client for the Rejseplanen journey planner REST endpoints, covering location suggestions, trips
 * with zone price data, and the fare zone where a trip's first transport leg starts. Each public
 * lookup builds a URL from a base that the rejseplanen.url system property can override, fetches
 * the body synchronously through doCallToRejseplanen, and tests the raw text for two server error
 * markers with handleRejseplanenServerErrors. Only then is the body parsed with a DOM builder that
 * rejects DOCTYPE declarations. Suggestion and trip lookups fill a response object and post it to
 * an Android Handler through runCallbackWithResponse, turning failures into a return code plus
 * message instead of throwing. The start-zone lookup chains a journey detail request into a
 * stops-nearby request and returns a plain string.
 */
package com.velrilia.ticketappframework.services.rejseplanen;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import dk.velrilia.android.net.http.request.ConnectionException;
import dk.velrilia.android.net.http.request.HttpRequest;
import dk.velrilia.android.net.http.request.impl.HttpRequestImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RejseplanenInterface {

	/**
	 * Return codes set on a response when a call fails; each failure path sets one of these
	 * together with a user-facing message, and the two server error markers share ERROR_HAFAS_MSG
	 * but keep distinct codes, 2000 and 2007.
	 */
	public static final int ERROR_H895_HAFAS = 2000;
	public static final String ERROR_HAFAS_MSG = "Der skete en ukendt fejl i kommunikationen med rejseplanens server.";

	public static final int ERROR_H9220_HAFAS = 2007;
		
	public static final int ERROR_NO_CONNECTION = 2001;
	public static final String ERROR_NO_CONNECTION_MSG = "Der kunne ikke oprettes forbindelse til serveren.";
		
	public static final int ERROR_PARSER_FAIL = 2002;
	public static final String ERROR_PARSER_FAIL_MSG = "Der skete en parser fejl under tolkning af svar fra rejseplanens server.";

	public static final int ERROR_LOC_PARSER_FAIL = 2003;
	public static final int ERROR_TRIP_PARSER_FAIL = 2004;
	public static final int ERROR_STAR_PARSER_FAIL = 2005;
		
	public static final int STATUS_OK = -1;
	
	public static final int ERROR_NO_PRICE_INFO = 2006;
	public static final String ERROR_NO_PRICE_INFO_MSG = "Der kunne ikke findes rejseinformation til den valgte destination.\n\nApp'en fungerer kun til rejser indenfor hovedstadsomr\u00e5det.";

	public static final int ERROR_EMPTY_XML_RESPONSE = 2008;
	public static final String ERROR_EMPTY_XML_RESPONSE_MSG = "Der blev modtaget et tomt svar fra serveren. Pr\u00f8v igen.";
	
	/**
	 * Charset passed to the HTTP request; the parse sites turn the body back into bytes with the
	 * literal "UTF-8", which must stay in step with this value.
	 */
	public static final String ENCODING = "UTF-8";
	private static final String USRNAME = "<username>";
	private static final String PASSWD = "<password>";
	/**
	 * Sent URL-encoded as originCoordName in both trip queries, so the origin always carries this
	 * fixed label rather than a looked-up name.
	 */
	private static final String REJSEPLANEN_CURRENT_LOCATION = "Nuv\u00e6rende lokation";
	/**
	 * Default base URL; every built request reads the system property rejseplanen.url first, while
	 * journey detail calls fetch the ref URL taken from a trip leg instead.
	 */
	private static final String REJSEPLANEN_URL = "http://xmlprd.rejseplanen.dk/bin/rest.exe";
	
	
	/**
	 * Keeps no state: the context is ignored, and every call builds its own HTTP client and
	 * parser, so calls share nothing but the constants.
	 */
	public RejseplanenInterface(Context context){

	}

	/**
	 * Shorthand that passes the fixed area value TH, which ends up after TP; in the useInfotext
	 * parameter.
	 */
	public void getSuggestions(String input, Handler callback) {
		getSuggestions(input, "TH", callback);
	}
	
	/**
	 * Runs on the calling thread, network included: fetches suggestions for free text, cuts spans
	 * out of the raw XML, parses the LocationList and posts one RejseplanenSuggestionsResponse;
	 * each branch and each catch below ends with exactly one runCallbackWithResponse call.
	 */
	public void getSuggestions(String input, String area, Handler callback) {
		
		RejseplanenSuggestionsResponse response = new RejseplanenSuggestionsResponse();
		
		// The input is encoded with the one-argument URLEncoder.encode, which uses the platform
		// default charset; area is appended as given after the literal TP; separator.
		String urlString = System.getProperty("rejseplanen.url", REJSEPLANEN_URL) + "/locationInternal?input=" + URLEncoder.encode(input) + "&useInfotext=TP;" + area;
		
		try {
			
			// Held in a StringBuilder so the two loops below can remove spans in place and search
			// again from the start.
			StringBuilder xmlString = new StringBuilder(doCallToRejseplanen(urlString));


			// Treats a body whose text is the word null, in any case, as an empty answer and skips
			// all parsing.
			if (xmlString.toString().equalsIgnoreCase("null")) {
				
				response.setErrorMsg(ERROR_EMPTY_XML_RESPONSE_MSG);
				response.setReturnCode(ERROR_EMPTY_XML_RESPONSE);
				runCallbackWithResponse(callback, response);

			} else {
				
				int startIdx = xmlString.indexOf("value=\"http://");
				while (startIdx != -1) {
					String substring = xmlString.substring(startIdx + 8, xmlString.length());
					int endIdx = substring.indexOf("\"") + startIdx;
					xmlString = xmlString.replace(startIdx, endIdx + 9, "");
					startIdx = xmlString.indexOf("value=\"http://");
				}

				// Deletes every XI element of type Park from its opening tag through its closing
				// tag (the +5 covers the length of </XI>), searching again from the start after
				// each cut.
				startIdx = xmlString.indexOf("<XI t=\"Park\">");
				while (startIdx != -1) {
					
					String substring = xmlString.substring(startIdx, xmlString.length());
					int endIdx = substring.indexOf("</XI>") + startIdx;
					xmlString = xmlString.replace(startIdx, endIdx + 5, "");
					startIdx = xmlString.indexOf("<XI t=\"Park\">");
					
				}
				
				// Server error markers are checked on the raw text before parsing, so an error
				// body is reported with its own code and never reaches the DOM parser.
				if (handleRejseplanenServerErrors(xmlString.toString(), response)) {
					
					runCallbackWithResponse(callback, response);
				
				} else {
					
					// The cleaned text is turned back into UTF-8 bytes because the parser reads
					// from a stream.
					InputStream is = new ByteArrayInputStream(xmlString.toString().getBytes("UTF-8"));
					
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Must come before newDocumentBuilder, since a builder takes the factory's
					// features as they are when it is created.
					disallowDoctype(dbf);
				    DocumentBuilder db = dbf.newDocumentBuilder();
				    Document doc;
					
					doc = db.parse(is);
					doc.getDocumentElement().normalize();
					
					// Only the first LocationList element is read, and only its direct children
					// are scanned.
					NodeList rootNodeLst = doc.getElementsByTagName("LocationList");
					
					if (rootNodeLst.getLength() > 0) {
						
						NodeList nodeLst = rootNodeLst.item(0).getChildNodes();
						
						for (int s = 0; s < nodeLst.getLength(); s++) {
							
							Node item = nodeLst.item(s);
							
							// Only StopLocation and CoordLocation children become candidates; text
							// nodes and other elements are skipped by name.
							if (item.getNodeName().equalsIgnoreCase("StopLocation") || item.getNodeName().equalsIgnoreCase("CoordLocation")) {
								RejseplanenLocation rpl = new RejseplanenLocation();
								
								rpl.setName(getAttributeNamed(item.getAttributes(), "name"));
								rpl.setType(getAttributeNamed(item.getAttributes(), "type"));
								// Precondition: each matched element carries integer x and y
								// attributes, as Integer.parseInt is called here with no fallback.
								rpl.setCoordX(Integer.parseInt(getAttributeNamed(item.getAttributes(), "x")));
								rpl.setCoordY(Integer.parseInt(getAttributeNamed(item.getAttributes(), "y")));
								rpl.setLocationId(getAttributeNamed(item.getAttributes(), "id"));
								
								// A location is kept when it has an id, or when both coordinates
								// are non-zero; with no id, x=0 and y=5 drop it while x=12 and y=5
								// keep it.
								if (rpl.getLocationId() != null || (rpl.getCoordX() != 0 && rpl.getCoordY() != 0)) {
									
									Node infoTextListNode = null;
									// Looks only at direct children for an InfotextList; the
									// location is added only if one exists, whatever it contains.
									for (int k = 0; k < item.getChildNodes().getLength(); k++) {
										Node sNode = item.getChildNodes().item(k);
										if (sNode.getNodeName().equalsIgnoreCase("InfotextList")) {
											infoTextListNode = sNode;
											break;
										}
									}
									if (infoTextListNode != null) {
										response.getSuggestions().add(rpl);
									}
								}
							}
						}
						// Sent even when no location passed the filters, so an empty suggestion
						// list is a normal result rather than an error.
						runCallbackWithResponse(callback, response);
					} else {
						// A body with no LocationList is reported with the location-specific code
						// but the generic parser message.
						response.setReturnCode(ERROR_LOC_PARSER_FAIL);
						response.setErrorMsg(ERROR_PARSER_FAIL_MSG);
						runCallbackWithResponse(callback, response);
					}

				}

			}
		} catch (SAXException e) {
			// All parse and I/O failures map to ERROR_PARSER_FAIL; only ConnectionException maps
			// to ERROR_NO_CONNECTION.
			e.printStackTrace();
			response.setReturnCode(ERROR_PARSER_FAIL);
			response.setErrorMsg(ERROR_PARSER_FAIL_MSG);
			runCallbackWithResponse(callback, response);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			response.setReturnCode(ERROR_PARSER_FAIL);
			response.setErrorMsg(ERROR_PARSER_FAIL_MSG);
			runCallbackWithResponse(callback, response);
		} catch (UnsupportedEncodingException e) {
			// UnsupportedEncodingException must stay before IOException, its superclass, or the
			// later catch would not compile as unreachable code.
			e.printStackTrace();
			response.setReturnCode(ERROR_PARSER_FAIL);
			response.setErrorMsg(ERROR_PARSER_FAIL_MSG);
			runCallbackWithResponse(callback, response);
		} catch (IOException e) {
			e.printStackTrace();
			response.setReturnCode(ERROR_PARSER_FAIL);
			response.setErrorMsg(ERROR_PARSER_FAIL_MSG);
			runCallbackWithResponse(callback, response);
		} catch (ConnectionException e) {
			e.printStackTrace();
			response.setReturnCode(ERROR_NO_CONNECTION);
			response.setErrorMsg(ERROR_NO_CONNECTION_MSG);
			runCallbackWithResponse(callback, response);
		}
	}

	/**
	 * Returns the attribute's value, or null when the node has no attribute map (text nodes, for
	 * instance) or lacks the named attribute; callers that parse the result must expect null.
	 */
	private String getAttributeNamed(NamedNodeMap attributes, String name) {
		String s = null;
		if (attributes != null) {

			Node attribute = attributes.getNamedItem(name);
			if (attribute != null) {
				s = attribute.getNodeValue();
			}
		}
		return s;
	}

	// Rejects DOCTYPE declarations so the server response cannot pull in external entities.
	// Parsers that do not know the feature are left as they are.
	private static void disallowDoctype(DocumentBuilderFactory dbf) {
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
	}

	/**
	 * Returns true and fills code and message when the raw text contains one of two hafasError
	 * markers anywhere; H895 is tested first, so a body holding both gets code 2000.
	 */
	private boolean handleRejseplanenServerErrors(String xml,
			RejseplanenBaseResponse response) {
		
		boolean hasError = true;
		
		if (xml.contains("error=\"H895 hafasError\"")) {
			
			response.setErrorMsg(ERROR_HAFAS_MSG);
			response.setReturnCode(ERROR_H895_HAFAS);
			
		} else if (xml.contains("error=\"H9220 hafasError\"")) {
			
			response.setErrorMsg(ERROR_HAFAS_MSG);
			response.setReturnCode(ERROR_H9220_HAFAS);

		} else {

			hasError = false;
			
		}
		
		return hasError;
	}

	/**
	 * Builds a fresh client per call and registers the fixed credentials for the URL's host and
	 * port; for a URL with no explicit port URI.getPort gives -1, which AuthScope treats as any
	 * port. The parameter map is empty, so all query data must already be in urlString.
	 */
	private String doCallToRejseplanen(String urlString) throws ConnectionException {
		
		
		DefaultHttpClient client = new DefaultHttpClient();
		URI uri = URI.create(urlString);
		client.getCredentialsProvider().setCredentials(new AuthScope(uri.getHost(), uri.getPort()), new UsernamePasswordCredentials(USRNAME, PASSWD));
		
		HttpRequest request = new HttpRequestImpl();
		Map<String, Object> params = new HashMap<String, Object>();
		return request.getRequest(urlString, params, ENCODING, client);
	}

	/**
	 * Posts the response as message.obj, so the receiver runs on the Handler's thread; a null
	 * callback drops the result without notice.
	 */
	private void runCallbackWithResponse(Handler callback, RejseplanenBaseResponse response) {
		if (callback != null) {
			Message message = callback.obtainMessage();
			message.obj = response;
			callback.sendMessage(message);
		}
	}

	/**
	 * Looks up trips from integer coordinates to a stop id and keeps only trips with a non-zero
	 * zone count; orgLong is sent as originCoordX and orgLat as originCoordY. Each branch and each
	 * catch ends in one callback.
	 */
	public void getTravels(int orgLong, int orgLat, String dstId, Handler callback) {

		RejseplanenTravelsResponse response = new RejseplanenTravelsResponse();
		
		// dstId goes in unencoded, so it must already be URL-safe; the IVRTariffXML element parsed
		// below is read from this response.
		String urlString = System.getProperty("rejseplanen.url", REJSEPLANEN_URL) + "/tripInternal?originCoordX=" + orgLong + "&originCoordY=" + orgLat + "&originCoordName=" + URLEncoder.encode(REJSEPLANEN_CURRENT_LOCATION) + "&destId=" + dstId + "&getIVRTariffXML=1";
		try {
			
			String xmlString = doCallToRejseplanen(urlString);
			
			// Unlike getSuggestions, a null body is tested directly here.
			if (xmlString == null) {
				
				response.setErrorMsg(ERROR_EMPTY_XML_RESPONSE_MSG);
				response.setReturnCode(ERROR_EMPTY_XML_RESPONSE);
				runCallbackWithResponse(callback, response);
				
			} else {
			
				if (handleRejseplanenServerErrors(xmlString, response)) {
					
					runCallbackWithResponse(callback, response);
					
				} else {
					
					InputStream is = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
					
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					disallowDoctype(dbf);
				    DocumentBuilder db = dbf.newDocumentBuilder();
				    Document doc;
					
					doc = db.parse(is);
					doc.getDocumentElement().normalize();
					
					// getElementsByTagName returns every Trip element in document order, at any
					// depth.
					NodeList tripNodeLst = doc.getElementsByTagName("Trip");
					
					for (int s = 0; s < tripNodeLst.getLength(); s++) {
						
						Element xmlTrip = (Element) tripNodeLst.item(s);

						RejseplanenTrip trip = new RejseplanenTrip();
						
						NodeList subtripNodeLst = xmlTrip.getChildNodes();
						
						
						// Children of one Trip are walked in order: IVRTariffXML supplies zone
						// counts, each Leg becomes a subtrip, and anything else is ignored.
						for (int r = 0; r < subtripNodeLst.getLength(); r++) {
							
							Node subtripNode = subtripNodeLst.item(r);	

							if (subtripNode.getNodeName().equalsIgnoreCase("IVRTariffXML")) {
								
								Node pricingListNode = null;
								// There is no break, so when several PricingList children exist
								// the last one wins.
								for (int o = 0; o < subtripNode.getChildNodes().getLength(); o++) {
									Node findNode = subtripNode.getChildNodes().item(o);
									
									if (findNode.getNodeName().equalsIgnoreCase("PricingList")) {
										pricingListNode = findNode;										
									}
									
								}
								

								
								if (pricingListNode != null) {
									
									NodeList pricingList = pricingListNode.getChildNodes();
																		
									for (int t = 0; t < pricingList.getLength(); t++) {
										Node pricingNode = pricingList.item(t);
	
										// Each pricing entry is matched by its name attribute, and
										// text nodes yield null and match none; a later entry with
										// the same name overwrites the earlier count, and
										// zoneAmount must be an integer when a name matches.
										if ("Billet".equalsIgnoreCase(getAttributeNamed(pricingNode.getAttributes(), "name"))) {
											trip.setTicketZones(Integer.parseInt(getAttributeNamed(pricingNode.getAttributes(), "zoneAmount")));
										} else if ("Klippekort".equalsIgnoreCase(getAttributeNamed(pricingNode.getAttributes(), "name"))) {
											trip.setCutCardZones(Integer.parseInt(getAttributeNamed(pricingNode.getAttributes(), "zoneAmount")));
										} else if ("Periodekort".equalsIgnoreCase(getAttributeNamed(pricingNode.getAttributes(), "name"))) {
											trip.setPeriodCardZones(Integer.parseInt(getAttributeNamed(pricingNode.getAttributes(), "zoneAmount")));
										}
									}
								}
							} else if (subtripNode.getNodeName().equalsIgnoreCase("Leg")) {
								RejseplanenSubtrip subtrip = new RejseplanenSubtrip();							
								
								subtrip.setName(getAttributeNamed(subtripNode.getAttributes(), "name"));
								subtrip.setType(getAttributeNamed(subtripNode.getAttributes(), "type"));
								
								// Walking legs are left out of the summary: legs named A, B and C,
								// where B has type WALK, give the summary "A, C".
								if (!subtrip.getType().equalsIgnoreCase("WALK")) {
									if (trip.getSummary() == null) {
										trip.setSummary(subtrip.getName());
									} else {
										trip.setSummary(trip.getSummary() + ", " + subtrip.getName());
									}
								}
								
								// Only Origin, Destination, Notes and JourneyDetailRef children
								// are read, a repeated one overwriting the last; the ref stored as
								// detailUrl is later fetched by getJourneyDetailForUrl.
								for (int t = 0; t < subtripNode.getChildNodes().getLength(); t++) {									
									Node detailNode = subtripNode.getChildNodes().item(t);
									if (detailNode.getNodeName().equalsIgnoreCase("Origin")) {
										subtrip.setOriginName(getAttributeNamed(detailNode.getAttributes(), "name"));
										subtrip.setOriginType(getAttributeNamed(detailNode.getAttributes(), "type"));
										subtrip.setOriginTimeString(getAttributeNamed(detailNode.getAttributes(), "time"));
										subtrip.setOriginDateString(getAttributeNamed(detailNode.getAttributes(), "date"));											
									} else if (detailNode.getNodeName().equalsIgnoreCase("Destination")) {
										subtrip.setDestinationName(getAttributeNamed(detailNode.getAttributes(), "name"));
										subtrip.setDestinationType(getAttributeNamed(detailNode.getAttributes(), "type"));
										subtrip.setDestinationTimeString(getAttributeNamed(detailNode.getAttributes(), "time"));
										subtrip.setDestinationDateString(getAttributeNamed(detailNode.getAttributes(), "date"));											
									} else if (detailNode.getNodeName().equalsIgnoreCase("Notes")) {
										subtrip.setNote(getAttributeNamed(detailNode.getAttributes(), "text"));
									} else if (detailNode.getNodeName().equalsIgnoreCase("JourneyDetailRef")) {
										subtrip.setDetailUrl(getAttributeNamed(detailNode.getAttributes(), "ref"));
									}
								}
								// Every Leg is added, walking ones included; only the summary
								// skips them.
								trip.getSubtrips().add(subtrip);
							}
						}
						// A trip with no non-zero zone count is dropped, for instance one whose
						// tariff block is missing.
						if (trip.getTicketZones() != 0 || trip.getCutCardZones() != 0 || trip.getPeriodCardZones() != 0)  {
							response.getTravels().add(trip);	
						}
					}
					
					// An empty result after filtering is reported as ERROR_NO_PRICE_INFO rather
					// than as a successful empty list, unlike getSuggestions.
					if (response.getTravels().size() > 0) {
						
						runCallbackWithResponse(callback, response);
						
					} else {
						response.setReturnCode(ERROR_NO_PRICE_INFO);
						response.setErrorMsg(ERROR_NO_PRICE_INFO_MSG);
						runCallbackWithResponse(callback, response);
					}
					

				}

			}
		} catch (SAXException e) {
			e.printStackTrace();
			response.setReturnCode(ERROR_PARSER_FAIL);
			response.setErrorMsg(ERROR_PARSER_FAIL_MSG);
			runCallbackWithResponse(callback, response);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			response.setReturnCode(ERROR_PARSER_FAIL);
			response.setErrorMsg(ERROR_PARSER_FAIL_MSG);
			runCallbackWithResponse(callback, response);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			response.setReturnCode(ERROR_PARSER_FAIL);
			response.setErrorMsg(ERROR_PARSER_FAIL_MSG);
			runCallbackWithResponse(callback, response);
		} catch (IOException e) {
			e.printStackTrace();
			response.setReturnCode(ERROR_PARSER_FAIL);
			response.setErrorMsg(ERROR_PARSER_FAIL_MSG);
			runCallbackWithResponse(callback, response);
		} catch (ConnectionException e) {
			e.printStackTrace();
			response.setReturnCode(ERROR_NO_CONNECTION);
			response.setErrorMsg(ERROR_NO_CONNECTION_MSG);
			runCallbackWithResponse(callback, response);
		}
	}

	/**
	 * Same parsing as the stop-id overload, but the destination is given as integer coordinates
	 * plus a display name encoded with the platform default charset; a change to trip parsing has
	 * to be made in both overloads.
	 */
	public void getTravels(int orgLong, int orgLat, int dstLong, int dstLat, String dstName, Handler callback) {
		RejseplanenTravelsResponse response = new RejseplanenTravelsResponse();
		
		String urlString = System.getProperty("rejseplanen.url", REJSEPLANEN_URL) + "/tripInternal?originCoordX=" + orgLong + "&originCoordY=" + orgLat + "&originCoordName=" + URLEncoder.encode(REJSEPLANEN_CURRENT_LOCATION) + "&destCoordX=" + dstLong + "&destCoordY=" + dstLat + "&destCoordName=" + URLEncoder.encode(dstName) + "&getIVRTariffXML=1";
		
		try {
			
			String xmlString = doCallToRejseplanen(urlString);
			
			if (xmlString == null) {
				
				response.setErrorMsg(ERROR_EMPTY_XML_RESPONSE_MSG);
				response.setReturnCode(ERROR_EMPTY_XML_RESPONSE);
				runCallbackWithResponse(callback, response);
				
			} else {				
			
				if (handleRejseplanenServerErrors(xmlString, response)) {
					
					runCallbackWithResponse(callback, response);
					
				} else {
					
					InputStream is = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
					
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					disallowDoctype(dbf);
				    DocumentBuilder db = dbf.newDocumentBuilder();
				    Document doc;
					
					doc = db.parse(is);
					doc.getDocumentElement().normalize();
					
					NodeList tripNodeLst = doc.getElementsByTagName("Trip");
					
					for (int s = 0; s < tripNodeLst.getLength(); s++) {
						
						Element xmlTrip = (Element) tripNodeLst.item(s);

						RejseplanenTrip trip = new RejseplanenTrip();
						
						NodeList subtripNodeLst = xmlTrip.getChildNodes();
						
						
						for (int r = 0; r < subtripNodeLst.getLength(); r++) {
							
							Node subtripNode = subtripNodeLst.item(r);	

							if (subtripNode.getNodeName().equalsIgnoreCase("IVRTariffXML")) {
								
								Node pricingListNode = null;
								for (int o = 0; o < subtripNode.getChildNodes().getLength(); o++) {
									Node findNode = subtripNode.getChildNodes().item(o);
									
									if (findNode.getNodeName().equalsIgnoreCase("PricingList")) {
										pricingListNode = findNode;										
									}
									
								}
								

								
								if (pricingListNode != null) {
									
									NodeList pricingList = pricingListNode.getChildNodes();											
									
									for (int t = 0; t < pricingList.getLength(); t++) {
										Node pricingNode = pricingList.item(t);
	
										if ("Billet".equalsIgnoreCase(getAttributeNamed(pricingNode.getAttributes(), "name"))) {
											trip.setTicketZones(Integer.parseInt(getAttributeNamed(pricingNode.getAttributes(), "zoneAmount")));
										} else if ("Klippekort".equalsIgnoreCase(getAttributeNamed(pricingNode.getAttributes(), "name"))) {
											trip.setCutCardZones(Integer.parseInt(getAttributeNamed(pricingNode.getAttributes(), "zoneAmount")));
										} else if ("Periodekort".equalsIgnoreCase(getAttributeNamed(pricingNode.getAttributes(), "name"))) {
											trip.setPeriodCardZones(Integer.parseInt(getAttributeNamed(pricingNode.getAttributes(), "zoneAmount")));
										}
									}
								}
							} else if (subtripNode.getNodeName().equalsIgnoreCase("Leg")) {
								RejseplanenSubtrip subtrip = new RejseplanenSubtrip();							
								
								subtrip.setName(getAttributeNamed(subtripNode.getAttributes(), "name"));
								subtrip.setType(getAttributeNamed(subtripNode.getAttributes(), "type"));
								
								if (!subtrip.getType().equalsIgnoreCase("WALK")) {
									if (trip.getSummary() == null) {
										trip.setSummary(subtrip.getName());
									} else {
										trip.setSummary(trip.getSummary() + ", " + subtrip.getName());
									}
								}
								
								for (int t = 0; t < subtripNode.getChildNodes().getLength(); t++) {									
									Node detailNode = subtripNode.getChildNodes().item(t);
									if (detailNode.getNodeName().equalsIgnoreCase("Origin")) {
										subtrip.setOriginName(getAttributeNamed(detailNode.getAttributes(), "name"));
										subtrip.setOriginType(getAttributeNamed(detailNode.getAttributes(), "type"));
										subtrip.setOriginTimeString(getAttributeNamed(detailNode.getAttributes(), "time"));
										subtrip.setOriginDateString(getAttributeNamed(detailNode.getAttributes(), "date"));											
									} else if (detailNode.getNodeName().equalsIgnoreCase("Destination")) {
										subtrip.setDestinationName(getAttributeNamed(detailNode.getAttributes(), "name"));
										subtrip.setDestinationType(getAttributeNamed(detailNode.getAttributes(), "type"));
										subtrip.setDestinationTimeString(getAttributeNamed(detailNode.getAttributes(), "time"));
										subtrip.setDestinationDateString(getAttributeNamed(detailNode.getAttributes(), "date"));											
									} else if (detailNode.getNodeName().equalsIgnoreCase("Notes")) {
										subtrip.setNote(getAttributeNamed(detailNode.getAttributes(), "text"));
									} else if (detailNode.getNodeName().equalsIgnoreCase("JourneyDetailRef")) {
										subtrip.setDetailUrl(getAttributeNamed(detailNode.getAttributes(), "ref"));
									}
								}
								trip.getSubtrips().add(subtrip);
							}
						}
						
						if (trip.getTicketZones() != 0 || trip.getCutCardZones() != 0 || trip.getPeriodCardZones() != 0)  {
							response.getTravels().add(trip);	
						}
					}
					// As in the other overload, zero kept trips become ERROR_NO_PRICE_INFO.
					if (response.getTravels().size() > 0) {
						
						runCallbackWithResponse(callback, response);
						
					} else {
						response.setReturnCode(ERROR_NO_PRICE_INFO);
						response.setErrorMsg(ERROR_NO_PRICE_INFO_MSG);
						runCallbackWithResponse(callback, response);
					}
				}
				
			}
		} catch (SAXException e) {
			e.printStackTrace();
			response.setReturnCode(ERROR_PARSER_FAIL);
			response.setErrorMsg(ERROR_PARSER_FAIL_MSG);
			runCallbackWithResponse(callback, response);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			response.setReturnCode(ERROR_PARSER_FAIL);
			response.setErrorMsg(ERROR_PARSER_FAIL_MSG);
			runCallbackWithResponse(callback, response);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			response.setReturnCode(ERROR_PARSER_FAIL);
			response.setErrorMsg(ERROR_PARSER_FAIL_MSG);
			runCallbackWithResponse(callback, response);
		} catch (IOException e) {
			e.printStackTrace();
			response.setReturnCode(ERROR_PARSER_FAIL);
			response.setErrorMsg(ERROR_PARSER_FAIL_MSG);
			runCallbackWithResponse(callback, response);
		} catch (ConnectionException e) {
			e.printStackTrace();
			response.setReturnCode(ERROR_NO_CONNECTION);
			response.setErrorMsg(ERROR_NO_CONNECTION_MSG);
			runCallbackWithResponse(callback, response);
		}
	}
	
	/**
	 * Computes the start zone on the calling thread, network calls included, and only then posts
	 * the String result as message.obj; with a null callback nothing is fetched at all.
	 */
	public void getTransportStartZone(RejseplanenTrip trip,
			Handler callback) {
		if (callback != null) {
			Message message = callback.obtainMessage();
			message.obj = getTransportStartZoneForTrip(trip);
			callback.sendMessage(message);
		}
	}
	
	/**
	 * Uses the subtrip that RejseplanenTrip reports as its first with transport, and returns an
	 * empty string when there is none or when a later lookup step fails.
	 */
	public String getTransportStartZoneForTrip(RejseplanenTrip trip) {
		RejseplanenSubtrip subtrip = trip.getFirstSubtripWithTransport();
		
		String transportStartZone = "";		
		if (subtrip != null) {
			transportStartZone = getJourneyDetailForUrl(subtrip.getDetailUrl(), subtrip.getOriginName());
		}
		
		return transportStartZone;
	}

	/**
	 * Fetches urlString as given, so this request ignores the rejseplanen.url property; it finds
	 * the first Stop whose name equals name ignoring case and asks for the zones near that stop,
	 * and every failure yields an empty string instead of an error code.
	 */
	private String getJourneyDetailForUrl(String urlString, String name) {
		String response = "";
		
		try {
		
	        String xmlString = doCallToRejseplanen(urlString);

			if (xmlString != null) {
				RejseplanenTravelsResponse travelsResponse = new RejseplanenTravelsResponse();
				
				// The response object only receives the server error check; when a marker is found
				// the method returns the empty string.
				if (!handleRejseplanenServerErrors(xmlString, travelsResponse)) {
					
					InputStream is = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
					
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					disallowDoctype(dbf);
				    DocumentBuilder db = dbf.newDocumentBuilder();
				    Document doc;
					
				    doc = db.parse(is);
					doc.getDocumentElement().normalize();
					
				    NodeList nl = doc.getElementsByTagName("Stop");
				    if (nl != null && nl.getLength() > 0) {
				    	for (int j = 0; j < nl.getLength(); j++) {
				    		
				    		Node stopNode = nl.item(j);
    		    			    		
				    		String nodeName = getAttributeNamed(stopNode.getAttributes(), "name");
				    		
				    		if (name.equalsIgnoreCase(nodeName)) {
				    			
				    			// The x and y strings are passed through unparsed, and the nearby
				    			// search is limited to radius 20 and a single result.
				    			response = getStopsNearbyForXcoord(getAttributeNamed(stopNode.getAttributes(), "x"), getAttributeNamed(stopNode.getAttributes(), "y"), 20, 1);
				    			// Only the first matching stop is used.
				    			break;
				    		}				    		
				    	}
				    }
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		
		return response;
		
	}

	/**
	 * Returns the values of Infotext elements with code TW joined by slashes, or an empty string
	 * after a failure, a server error marker, or a body with no Infotext element.
	 */
	private String getStopsNearbyForXcoord(String xCoord, String yCoord,
			int maxRadius, int maxCount) {
		
		RejseplanenTravelsResponse response = new RejseplanenTravelsResponse();
		
		// The coordinates are inserted exactly as read from the journey detail attributes.
		String urlString = System.getProperty("rejseplanen.url", REJSEPLANEN_URL) + "/stopsNearbyInternal?coordX=" + xCoord + "&coordY=" + yCoord + "&maxRadius=" + maxRadius + "&maxNumber=" + maxCount;
		
		try {
			
			String xmlString = doCallToRejseplanen(urlString);
			
			if (xmlString == null) {				
			
				response.setErrorMsg(ERROR_EMPTY_XML_RESPONSE_MSG);
				response.setReturnCode(ERROR_EMPTY_XML_RESPONSE);
				return "";
			
			} else {				
			
				if (handleRejseplanenServerErrors(xmlString, response)) {
					
					return "";
					
				} else {
					
					InputStream is = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
					
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					disallowDoctype(dbf);
				    DocumentBuilder db = dbf.newDocumentBuilder();
				    Document doc;
					
					doc = db.parse(is);
					doc.getDocumentElement().normalize();
					
					NodeList nl = doc.getElementsByTagName("Infotext");
					if  (nl != null && nl.getLength() > 0) {
						
						String fromZone = "";
						
						for (int s = 0; s < nl.getLength(); s++) {

							Node stopNode = nl.item(s);
							
							try {							
								// Parsing comes before the code test, so any Infotext whose value
								// is missing or not an integer is skipped by the empty catch,
								// whatever its code.
								int zone = Integer.parseInt(getAttributeNamed(stopNode.getAttributes(), "value"));
								String code = getAttributeNamed(stopNode.getAttributes(), "code");
								
								// Entries (TW, 1), (another code, 3), (TW, 2) give fromZone "1/2";
								// the slash is only added once something is already collected.
								if ("TW".equalsIgnoreCase(code)) {
									
									if (fromZone.length() > 0) {
										fromZone += "/";
									}
									
									fromZone += zone;								
								
								}
								
								
							} catch (NumberFormatException e) {}							
							
						}
						
						// Returned even when empty, for instance when Infotext elements exist but
						// none has code TW.
						return fromZone;
						
					}
					
				}
				
			}
		} catch (ConnectionException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached after a caught exception or when the parsed document has no Infotext element.
		return ""; 
	}
}
