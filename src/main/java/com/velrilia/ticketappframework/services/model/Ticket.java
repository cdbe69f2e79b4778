/*
 * Holds one ticket's data, both while a purchase is being put together and after a ticket is
 * shown: passenger counts, zones, payment, prices, validity times and properties read from JSON.
 * Counts enter through setValueOfKey, which updates the count fields and mirrors each count into
 * valueMap under a product id. updateProductList then expands valueMap into productList and picks
 * productId. setJsonProperties fills the properties map, which the two hackParse methods and
 * getSpecialProductList read. The zone count must be set through TICKET_KEY_NUMZONES before adult
 * or child counts so their product ids can be formed.
 */
package com.velrilia.ticketappframework.services.model;

import android.util.Log;

import com.velrilia.ticketappframework.services.mticket.mTicketConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class Ticket {

	/**
	 * State values; reset returns to TICKETSTATE_INITIAL, and the others are only set through
	 * setState.
	 */
	static public final int TICKETSTATE_INITIAL = 0x00;
	static public final int TICKETSTATE_WAIT_ZONEDATA = 0x01;
	static public final int TICKETSTATE_WAIT_FINALIZE = 0x02;
	static public final int TICKETSTATE_PROCESSING = 0x03;

	/**
	 * Keys for setValueOfKey; any key of 10 or below picks one of these fields, and a larger key
	 * is taken as a product id.
	 */
	static public final int TICKET_KEY_ADULTS = 0;
	static public final int TICKET_KEY_SENIORS = 5;
	static public final int TICKET_KEY_CHILDREN = 1;
	static public final int TICKET_KEY_BIKES = 2;
	static public final int TICKET_KEY_FROMZONE = 3;
	static public final int TICKET_KEY_NUMZONES = 4;

	/**
	 * Payment codes compared with payment; in this class only TICKETPAYMENT_KLIPPEKORT is checked,
	 * and it switches the price text to zones.
	 */
	static public final int TICKETPAYMENT_KLIPPEKORT = 0x01;
	static public final int TICKETPAYMENT_CREDITCARD = 0x0233;
	static public final int TICKETPAYMENT_ANOTHERCARD = 0x0D;
	static public final int TICKETPAYMENT_INVOICE = 55;

	static public final float UNIT_PRICE_ADULT = 22f;
	static public final float UNIT_PRICE_CHILDREN = 11f;
	static public final float UNIT_PRICE_BIKE = 10f;

	/**
	 * Returned unchanged by getTimeBeforeInvalid, so every ticket reports the same value.
	 */
	static public final int SECONDS_BEFORE_INVALID_APPEARS = 7200; 	// 2 * 60 * 60
																	// = 2 hours

	private int state;

	private boolean bypassDoubleBuyCheck = false;

	private int numAdults;
	private int numChildren;
	private int numBikes;
	private int numZones;
	private int numRetired;
	private int ticketPaymentMethod;
	private int toBuyEstimatedPrice;
	private int toBuyEstimatedPriceTime;
	private String toBuyFromZone;
	private int toBuyNumberOfZonesToBuy;

	/**
	 * Set by updateProductList from valueMap or the "product.id" property, and -1 when neither
	 * gives one.
	 */
	private int productId;
	private String label;
	private String serial;
	/**
	 * Checked by validatePassword and cleared by reset.
	 */
	private String toBuyWithThisPassword;
	
	private boolean saveCreditcard;

	/**
	 * -1 means the time is not known yet; the constructor sets it again.
	 */
	private long start = -1;
	private long end = -1;

	private boolean isExpired;

	private String jsonProperties = "";
	private String localJsonProperties = "";
	private int paymentType = -1;
	private String msisdn = null;

	/**
	 * Top-level JSON field name to text value, rebuilt from jsonProperties on every call to
	 * setJsonProperties.
	 */
	private HashMap<String, String> properties = new HashMap<String, String>();
	private HashMap<String, String> localProperties = new HashMap<String, String>();
	/**
	 * Product id as decimal text mapped to a count as decimal text; setValueOfKey fills it,
	 * updateProductList reads it and reset empties it.
	 */
	private HashMap<String, String> valueMap = new HashMap<String, String>();

	/**
	 * One product id string per ordered unit, rebuilt by updateProductList.
	 */
	private ArrayList<String> productList = new ArrayList<String>();

	/**
	 * Shared by both JSON setters.
	 */
	private ObjectMapper jsonMapper = new ObjectMapper();

	private int toBuyProductId;
	private int payment;
	/**
	 * Values of 200 and up are read as hundredths and values from 1 to 199 as a zone count; 0
	 * makes the price methods fall back to estimatedPrice.
	 */
	private int price = 0;
	private long estimatedStart;
	private long estimatedEnd;
	private long productDuration;
	private float estimatedPrice;
	private String fromZone;

	/**
	 * Compared with mTicketConstants status codes by the two status checks below.
	 */
	private int lastStatus = 0;

	private boolean isOfflineData = false;

	private int error = 0;
	
	private int variant = 0;

	/**
	 * Starts as expired with no start or end time; the other fields keep Java defaults, so state
	 * is TICKETSTATE_INITIAL and all counts are 0.
	 */
	public Ticket() {
		start = -1;
		end = -1;
		isExpired = true;
		lastStatus = 0;
		isOfflineData = false;
		error = 0;
		variant = 0;
	}

	/**
	 * Clears state, the three passenger counts, valueMap, password, error and variant. numZones,
	 * numRetired, fromZone, both property maps, productList and productId keep their values, so
	 * updateProductList must run again after new counts are set.
	 */
	public void reset() {
		this.state = TICKETSTATE_INITIAL;
		this.numAdults = 0;
		this.numChildren = 0;
		this.numBikes = 0;
		this.valueMap.clear();
		this.toBuyWithThisPassword = null;
		this.error = 0;
		
		variant = 0;
	}

	public int getErrorState() {
		return this.error;
	}

	/**
	 * True when the last status is the returned, error or canceled code from mTicketConstants.
	 */
	public boolean isLastStatusIndicatesSomethingThatShouldBeDisplayedAsVisibleError() {

		return ((this.lastStatus == mTicketConstants.TICKETSTATUS_RETURNED) || (this.lastStatus == mTicketConstants.TICKETSTATUS_ERROR) || (this.lastStatus == mTicketConstants.TICKETSTATUS_CANCELED));
	}

	/**
	 * True only while the last status equals the ordered code.
	 */
	public boolean isIssueingTicket() {
		return (lastStatus == mTicketConstants.TICKETSTATUS_ORDERED);
	}

	/**
	 * True only for a non-null, non-empty password of at least MIN_PASSWORD_CHARLENGTH characters.
	 */
	public boolean validatePassword() {
		return (this.toBuyWithThisPassword != null && !this.toBuyWithThisPassword.equalsIgnoreCase("") && this.toBuyWithThisPassword.length() >= mTicketConstants.MIN_PASSWORD_CHARLENGTH);
	}

	/**
	 * Reads "multiple.ticket.parameter" as name=value pairs joined by "&" and passes adults,
	 * children, bicycles and seniors to setValueOfKey; other names are ignored. For example,
	 * "adults=2&children=1" sets keys 0 and 1, the total is 3, and the method returns true. It
	 * returns false when the property is missing, empty or adds up to zero.
	 */
	public boolean hackParseMultirideTicketParameters() {

		boolean isMultirideticket = true;

		String multiple_ticket_parameters = this.properties.get("multiple.ticket.parameter");
		if (multiple_ticket_parameters == null || multiple_ticket_parameters.equalsIgnoreCase("")) {
			isMultirideticket = false;
		}

		if (isMultirideticket) {
			int allTicketCount = 0;

			// A value with no "&" is not parsed, so a single pair such as "adults=2" leaves the
			// total at 0 and the result false.
			if (multiple_ticket_parameters.indexOf("&") != -1) {
				String[] parameters = multiple_ticket_parameters.split("&");
				for (String parameter : parameters) {
					if (!"".equals(parameter)) {
						// A pair with no "=" makes para[1] throw ArrayIndexOutOfBoundsException,
						// and a non-numeric count throws NumberFormatException.
						String[] para = parameter.split("=");
						if (para[0].equalsIgnoreCase("adults")) {
							int num = Integer.parseInt(para[1]);
							allTicketCount += num;
							this.setValueOfKey(Ticket.TICKET_KEY_ADULTS, num);
						} else if (para[0].equalsIgnoreCase("children")) {
							int num = Integer.parseInt(para[1]);
							allTicketCount += num;
							this.setValueOfKey(Ticket.TICKET_KEY_CHILDREN, num);
						} else if (para[0].equalsIgnoreCase("bicycles")) {
							int num = Integer.parseInt(para[1]);
							allTicketCount += num;
							this.setValueOfKey(Ticket.TICKET_KEY_BIKES, num);
						} else if (para[0].equalsIgnoreCase("seniors")) {
							int num = Integer.parseInt(para[1]);
							allTicketCount += num;
							this.setValueOfKey(Ticket.TICKET_KEY_SENIORS, num);
						}
					}
				}
			}

			// only a multiride ticket if at least one ticket was specified
			if ((allTicketCount == 0)) {
				isMultirideticket = false;
			}

		}

		return isMultirideticket;
	}

	/**
	 * Derives counts from "product.id". Ids 2001 to 2009 set one adult and 2010 to 2019 one child
	 * through keys 0 and 1, so numZones decides the valueMap id. Any other id clears the adult and
	 * child counts and stores one unit under that id. A missing or empty id only clears both
	 * counts. It always returns true, and a non-numeric id throws NumberFormatException.
	 */
	public boolean hackParseAndSetTicketParametersBasedOnOtherInfo() {

		String strProductId = this.properties.get("product.id");
		if (strProductId != null && !strProductId.equalsIgnoreCase("")) {
			int prodId = Integer.parseInt(strProductId);

			if (prodId >= 2001 && prodId <= 2019) {
				if (prodId >= 2001 && prodId < 2010) {
					this.setValueOfKey(TICKET_KEY_ADULTS, 1);
				} else {
					this.setValueOfKey(TICKET_KEY_CHILDREN, 1);
				}

			} else {
				// clear the others
				this.setValueOfKey(TICKET_KEY_ADULTS, 0);
				this.setValueOfKey(TICKET_KEY_CHILDREN, 0);
				// Goes through setValueOfKey's product-id branch only when prodId is above 10; a
				// smaller id is treated as a field key.
				this.setValueOfKey(prodId, 1);

			}
		} else {

			// clear the others
			this.setValueOfKey(TICKET_KEY_ADULTS, 0);
			this.setValueOfKey(TICKET_KEY_CHILDREN, 0);

		}
		return true;
	}

	/**
	 * Keys above 10 are product ids: 2001 to 2009 set numAdults, 2011 to 2019 set numChildren and
	 * 2060 sets numBikes, and every such key is also stored in valueMap. Keys 0 to 5 set a single
	 * field, and the adult, child and bike keys also write valueMap; for example, with numZones 2,
	 * key 1 with value 3 stores "2012" as "3". Any other key of 10 or below only logs an error.
	 */
	public void setValueOfKey(int key, int value) {
		// hack the key to also use product id's for somewhat related zone !!
		if (key > 10) {
			// key IS also product id!
			if (key >= 2001 && key <= 2009) {
				// count as number of adults
				this.numAdults = value;
			} else if (key >= 2011 && key <= 2019) {
				// count as number of children
				this.numChildren = value;
			} else {
				// count as number of bicycles
				if (key == 2060) {
					this.numBikes = value;
				}
			}
			this.valueMap.put("" + key, "" + value);
		} else {
			// key is not product id but zone entry

			if (key == TICKET_KEY_ADULTS) {
				this.numAdults = value;
				// Adults are stored under product id 2000 + numZones and children under
				// 2010 + numZones, so NUMZONES must be set first. For example, numZones 3 gives
				// "2003" and "2013". With numZones 0 the count never reaches valueMap.
				if (numZones > 0) {
					int pid = 2000 + this.numZones;
					this.valueMap.put("" + pid, "" + value);
				}
			} else if (key == TICKET_KEY_CHILDREN) {
				this.numChildren = value;
				if (numZones > 0) {
					int pid = 2010 + this.numZones;
					this.valueMap.put("" + pid, "" + value);
				}
			} else if (key == TICKET_KEY_BIKES) {
				this.numBikes = value;
				// Bikes always go under "2060", whatever numZones is.
				this.valueMap.put("2060", "" + value);
			} else if (key == TICKET_KEY_FROMZONE) {
				this.fromZone = "" + value;
			} else if (key == TICKET_KEY_NUMZONES) {
				// Counts already stored under the old zone's ids stay in valueMap.
				this.numZones = value;
			} else if (key == TICKET_KEY_SENIORS) {
				this.numRetired = value;
			} else {
				Log.e(this.getClass().getSimpleName(), "ERROR - unknown ticket property key");
			}

		}
	}

	/**
	 * Rebuilds productList with each valueMap key repeated count times, so {"2003":"2","2060":"1"}
	 * gives three entries. productId becomes the first key with a positive count in HashMap
	 * iteration order, which is unspecified, so with several products the chosen id may not be the
	 * first one inserted.
	 */
	public void updateProductList() {

		this.productList.clear();
		
		int count = 0;
		this.productId = -1;
		for (String pid : this.valueMap.keySet()) {
			String value = this.valueMap.get(pid);
			int num = Integer.parseInt(value);
			if (num > 0) {
				
				// Only the first positive entry sets productId; count serves just to detect that
				// first entry.
				if (count == 0) {
					this.productId = Integer.parseInt(pid);
				}
				
				count++;
			}
			
			// Zero or negative counts add nothing to the list.
			for (int i = 0; i < num; i++) {
				this.productList.add(pid);
			}
		}
		
		// With no positive count, falls back to a non-zero "product.id" property, or leaves -1.
		if (this.productId == -1) {
			String strProductId = this.properties.get("product.id");
			if (strProductId != null && !strProductId.equalsIgnoreCase("") && Integer.parseInt(strProductId) != 0) {
				this.productId = Integer.parseInt(strProductId);
			}
		}

	}

	public boolean isSaveCreditcard() {
		return saveCreditcard;
	}

	public void setSaveCreditcard(boolean saveCreditcard) {
		this.saveCreditcard = saveCreditcard;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getNumAdults() {
		return numAdults;
	}

	public void setNumAdults(int numAdults) {
		this.numAdults = numAdults;
	}

	public int getNumChildren() {
		return numChildren;
	}

	public void setNumChildren(int numChildren) {
		this.numChildren = numChildren;
	}

	public int getNumBikes() {
		return numBikes;
	}

	public void setNumBikes(int numBikes) {
		this.numBikes = numBikes;
	}

	public int getNumRetired() {
		return numRetired;
	}

	public void setNumRetired(int numRetired) {
		this.numRetired = numRetired;
	}

	public int getNumZones() {
		return numZones;
	}

	public void setNumZones(int numZones) {
		this.numZones = numZones;
	}

	public int getTicketPaymentMethod() {
		return ticketPaymentMethod;
	}

	public void setTicketPaymentMethod(int ticketPaymentMethod) {
		this.ticketPaymentMethod = ticketPaymentMethod;
	}

	public int getToBuyEstimatedPrice() {
		return toBuyEstimatedPrice;
	}

	public void setToBuyEstimatedPrice(int toBuyEstimatedPrice) {
		this.toBuyEstimatedPrice = toBuyEstimatedPrice;
	}

	public int getToBuyEstimatedPriceTime() {
		return toBuyEstimatedPriceTime;
	}

	public void setToBuyEstimatedPriceTime(int toBuyEstimatedPriceTime) {
		this.toBuyEstimatedPriceTime = toBuyEstimatedPriceTime;
	}

	public String getToBuyFromZone() {
		return toBuyFromZone;
	}

	public void setToBuyFromZone(String toBuyFromZone) {
		this.toBuyFromZone = toBuyFromZone;
	}

	public int getToBuyNumberOfZonesToBuy() {
		return toBuyNumberOfZonesToBuy;
	}

	public void setToBuyNumberOfZonesToBuy(int toBuyNumberOfZonesToBuy) {
		this.toBuyNumberOfZonesToBuy = toBuyNumberOfZonesToBuy;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	/**
	 * Splits "product.id.list" on "|" (StringTokenizer drops empty tokens). Without that list it
	 * uses the single "product.id", and with neither it returns an empty list; each call builds a
	 * new list.
	 */
	public ArrayList<String> getSpecialProductList() {

		ArrayList<String> list = new ArrayList<String>();

		if (this.properties.get("product.id.list") == null) {
			if (this.properties.get("product.id") != null) {
				list.add(this.properties.get("product.id"));
			}
		} else {

			StringTokenizer st = new StringTokenizer(this.properties.get("product.id.list"), "|");
			while (st.hasMoreTokens()) {
				list.add(st.nextToken());
			}
		}

		return list;
	}

	/**
	 * Returns the internal list itself, which updateProductList later clears and refills in place.
	 */
	public ArrayList<String> getProductList() {
		return productList;
	}

	/**
	 * Keeps the given list, which updateProductList then clears and refills.
	 */
	public void setProductList(ArrayList<String> productList) {
		this.productList = productList;
	}

	public int getPayment() {
		return payment;
	}

	public void setPayment(int payment) {
		this.payment = payment;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public long getEstimatedStart() {
		return estimatedStart;
	}

	public void setEstimatedStart(long estimatedStart) {
		this.estimatedStart = estimatedStart;
	}

	public long getEstimatedEnd() {
		return estimatedEnd;
	}

	public void setEstimatedEnd(long estimatedEnd) {
		this.estimatedEnd = estimatedEnd;
	}

	public long getProductDuration() {
		return productDuration;
	}

	public void setProductDuration(long productDuration) {
		this.productDuration = productDuration;
	}

	public float getEstimatedPrice() {
		return estimatedPrice;
	}

	public void setEstimatedPrice(float estimatedPrice) {
		this.estimatedPrice = estimatedPrice;
	}

	public String getFromZone() {
		return fromZone;
	}

	public void setFromZone(String fromZone) {
		this.fromZone = fromZone;
	}

	public int getToBuyProductId() {
		return toBuyProductId;
	}

	public void setToBuyProductId(int toBuyProductId) {
		this.toBuyProductId = toBuyProductId;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public boolean isExpired() {
		return isExpired;
	}

	public void setExpired(boolean isExpired) {
		this.isExpired = isExpired;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public int getLastStatus() {
		return lastStatus;
	}

	public void setLastStatus(int lastStatus) {
		this.lastStatus = lastStatus;
	}

	public boolean isOfflineData() {
		return isOfflineData;
	}

	public void setOfflineData(boolean isOfflineData) {
		this.isOfflineData = isOfflineData;
	}

	/**
	 * Returns the internal map, which setJsonProperties clears and refills in place.
	 */
	public HashMap<String, String> getProperties() {
		return this.properties;
	}

	public String getToBuyWithThisPassword() {
		return toBuyWithThisPassword;
	}

	public void setToBuyWithThisPassword(String toBuyWithThisPassword) {
		this.toBuyWithThisPassword = toBuyWithThisPassword;
	}

	public String getJsonProperties() {
		return jsonProperties;
	}

	/**
	 * Stores the raw text and rebuilds properties from the top-level fields of the JSON object;
	 * null or empty text leaves the map empty. getTextValue gives null for any node that is not
	 * text, so numbers and nested values are stored as null. If parsing throws, the text has
	 * already been replaced and the map has already been cleared.
	 */
	public void setJsonProperties(String jsonProperties) throws JsonParseException, JsonMappingException, IOException {

		this.jsonProperties = jsonProperties;
		this.properties.clear();

		if (jsonProperties != null && jsonProperties.length() > 0) {
			JsonNode propertiesNode = jsonMapper.readValue(jsonProperties, JsonNode.class);
			Iterator<String> iter = propertiesNode.getFieldNames();
			while (iter.hasNext()) {
				String fieldName = iter.next();
				JsonNode propertyNode = propertiesNode.get(fieldName);
				if (propertyNode != null) {
					this.properties.put(fieldName, propertyNode.getTextValue());
				}
			}
		}

	}

	public String getLocalJsonProperties() {
		return localJsonProperties;
	}

	public HashMap<String, String> getLocalProperties() {
		return localProperties;
	}

	/**
	 * Works like setJsonProperties, but fills localProperties, so the two maps never mix.
	 */
	public void setLocalJsonProperties(String localJsonProperties) throws JsonParseException, JsonMappingException, IOException {

		this.localJsonProperties = localJsonProperties;
		this.localProperties.clear();

		if (localJsonProperties != null && localJsonProperties.length() > 0) {
			JsonNode propertiesNode = jsonMapper.readValue(localJsonProperties, JsonNode.class);
			Iterator<String> iter = propertiesNode.getFieldNames();
			while (iter.hasNext()) {
				String fieldName = iter.next();
				JsonNode propertyNode = propertiesNode.get(fieldName);
				if (propertyNode != null) {
					this.localProperties.put(fieldName, propertyNode.getTextValue());
				}
			}
		}

	}

	public int getVariant() {
		return variant;
	}

	public void setVariant(int variant) {
		this.variant = variant;
	}

	@Override
	public String toString() {
		return "Ticket [state=" + state + ", numAdults=" + numAdults + ", numChildren=" + numChildren + ", numBikes=" + numBikes + ", numZones=" + numZones
				+ ", ticketPaymentMethod=" + ticketPaymentMethod + ", toBuyEstimatedPrice=" + toBuyEstimatedPrice + ", toBuyEstimatedPriceTime=" + toBuyEstimatedPriceTime
				+ ", toBuyFromZone=" + toBuyFromZone + ", toBuyNumberOfZonesToBuy=" + toBuyNumberOfZonesToBuy + ", productList=" + productList + ", payment=" + payment
				+ ", price=" + price + ", estimatedStart=" + estimatedStart + ", estimatedEnd=" + estimatedEnd + ", productDuration=" + productDuration
				+ ", estimatedPrice=" + estimatedPrice + ", fromZone=" + fromZone + ", toBuyProductId=" + toBuyProductId + ", productId=" + productId + ", label=" + label
				+ ", toBuyWithThisPassword=" + toBuyWithThisPassword + ", saveCreditcard=" + saveCreditcard + ", serial=" + serial + ", start=" + start + ", isExpired="
				+ isExpired + ", end=" + end + ", jsonProperties=" + jsonProperties + ", properties=" + properties + ", valueMap=" + valueMap + ", lastStatus=" + lastStatus
				+ ", isOfflineData=" + isOfflineData + ", error=" + error + ", localJsonProperties=" + localJsonProperties + ", localProperties=" + localProperties
				+ ", variant=" + variant + ", jsonMapper=" + jsonMapper + "]";
	}

	public long getTimeBeforeInvalid() {
		return SECONDS_BEFORE_INVALID_APPEARS;
	}

	/**
	 * Chooses the amount to show: price 2450 becomes 24.50 and prints as "24,50 DKK", price 3
	 * prints as "3 zoner", and price 0 uses estimatedPrice. Zone text is used when payment is
	 * TICKETPAYMENT_KLIPPEKORT or price is between 1 and 199. An amount of 0 gives an empty
	 * string.
	 */
	public String getPriceAsStringWithCurrency() {

		double priceToDisplay;
		if (price != -1 && price != 0 && price >= 200) {
			priceToDisplay = price / 100.0;
		} else if (price != 0 && price < 200) {
			// we count in ZONES
			priceToDisplay = price;
		} else {
			priceToDisplay = estimatedPrice;
		}

		if (payment == TICKETPAYMENT_KLIPPEKORT || (price > 0 && price < 200)) {
			if (priceToDisplay != 0) {
				return String.format("%d zoner", Math.round(priceToDisplay));
			} else {
				return "";
			}
		} else {
			if (priceToDisplay != 0) {
				// "%.2f" follows the default locale, and replaceAll turns a dot separator into a
				// comma.
				return String.format("%.2f DKK", priceToDisplay).replaceAll("\\.", ",");
			} else {
				return "";
			}
		}

	}

	/**
	 * Picks the amount the same way as getPriceAsStringWithCurrency but rounds money to whole
	 * units, so price 2450 gives 24.5 and then "25 kr", because Math.round rounds half up.
	 */
	public String getPriceAsStringWithCurrencyVersion2() {

		double priceToDisplay;
		if (price != -1 && price != 0 && price >= 200) {
			priceToDisplay = price / 100.0;
		} else if (price != 0 && price < 200) {
			// we count in ZONES
			priceToDisplay = price;
		} else {
			priceToDisplay = estimatedPrice;
		}

		if (payment == TICKETPAYMENT_KLIPPEKORT || (price > 0 && price < 200)) {
			if (priceToDisplay != 0) {
				return String.format("%d zoner", Math.round(priceToDisplay));
			} else {
				return "";
			}
		} else {
			if (priceToDisplay != 0) {
				return String.format("%d kr", Math.round(priceToDisplay)).replaceAll("\\.", ",");
			} else {
				return "";
			}
		}

	}



	public String getMsisdn() {
		return msisdn;
	}



	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}



	public boolean isBypassDoubleBuyCheck() {
		return bypassDoubleBuyCheck;
	}



	public void setBypassDoubleBuyCheck(boolean bypassDoubleBuyCheck) {
		this.bypassDoubleBuyCheck = bypassDoubleBuyCheck;
	}

}
