/*
 * Holds compile-time constants for the app. They cover country and language codes for choosing the
 * locale, locale strings and flags with DIBS in their names, the mTicket context, product ids and
 * id ranges, ticket types, status flags, payment-method selectors and debug switches for location
 * and zone lookup.
 */
package dk.velrilia.projects.nt;

public class NTConstants {

	/**
	 * Combined with a language code to build locales such as da_DK and en_DK.
	 */
	public static final String COUNTRY_DENMARK = "DK";

	public static final String LANGUAGE_ENGLISH = "en";
	/**
	 * Danish is the fallback UI language when nothing else is chosen.
	 */
	public static final String LANGUAGE_DANISH = "da";
	/**
	 * These Nordic codes, together with Danish, keep the Danish UI; any other device language
	 * switches the app to English. Norwegian appears as "no", "nb" and "nn" because any of them
	 * can be reported.
	 */
	public static final String LANGUAGE_NORWEGIAN = "no";
	public static final String LANGUAGE_NORWEGIAN_BOOK = "nb";
	public static final String LANGUAGE_NORWEGIAN_NEW = "nn";
	public static final String LANGUAGE_SWEDISH = "sv";
	public static final String LANGUAGE_ICELANDIC = "is";
	public static final String LANGUAGE_FAROESE = "fo";
	public static final String LANGUAGE_GREENLANDIC = "kl";

	public static final String CERTIFICATE_KEY = "certificate";

	/**
	 * Latitude and longitude in decimal degrees.
	 */
	public static final double MAIN_ALWAYS_USE_FAKE_LOCATION_LATITUDE = 57.054759;
	public static final double MAIN_ALWAYS_USE_FAKE_LOCATION_LONGITUDE = 9.920096;

	/**
	 * Written in language_COUNTRY form.
	 */
	public static final String DIBS_LOCALE_DA_DK = "da_DK";
	public static final String DIBS_LOCALE_EN_DK = "en_DK";
	public static final boolean DIBS_IN_TEST_MODE = false;

	public static final String MTICKET_PUBLIC_CONTEXT = "1415-mobilbilletter";

	// MTICKET variables
	public static final String MTICKET_BASE_URL = "https://soa.staging.example/ticket-external";


	/**
	 * All the named product ids in this file are distinct, so an id matches at most one of these
	 * names.
	 */
	public static final int PRODUCT_ID_ADDITINAL_TICKET_ADULT = 2001;
	public static final int PRODUCT_ID_ADDITINAL_TICKET_CHILD = 2011;
	public static final int PRODUCT_ID_24_HOURS_TICKET_ADULT = 2062;
	public static final int PRODUCT_ID_24_HOURS_TICKET_CHILD = 2063;
	public static final int PRODUCT_ID_ADDITINAL_TICKET_FIRST = 2061;
	public static final int PRODUCT_ID_BIKE = 2060;
	public static final int PRODUCT_ID_SUNDAY_TICKET = 2666;


	public static final int PRODUCT_ID_CITY_PASS_24_ADULT = 2064;
	public static final int PRODUCT_ID_CITY_PASS_24_CHILD = 2066;
	public static final int PRODUCT_ID_CITY_PASS_72_ADULT = 2065;
	public static final int PRODUCT_ID_CITY_PASS_72_CHILD = 2067;

	// The range is used to decide what kind of product it is
	public static final int PRODUCT_ID_RANGE_ADULT_START = 156;
	/**
	 * The adult, child and retired day ranges follow on from one another, each spanning 25 ids,
	 * for example 156 to 180.
	 */
	public static final int PRODUCT_ID_RANGE_ADULT_END = 180;
	public static final int PRODUCT_ID_RANGE_CHILD_START = 181;
	public static final int PRODUCT_ID_RANGE_CHILD_END = 205;
	public static final int PRODUCT_ID_RANGE_RETIRED_START = 206;
	public static final int PRODUCT_ID_RANGE_RETIRED_END = 230;

	public static final int PRODUCT_ID_RANGE_ADULT_NIGHT_START = 231;
	public static final int PRODUCT_ID_RANGE_ADULT_NIGHT_END = 255;
	/**
	 * These hold the same values as the child day range, so an id from 181 to 205 alone does not
	 * tell a child night product from a child day product.
	 */
	public static final int PRODUCT_ID_RANGE_CHILD_NIGHT_START = 181;
	public static final int PRODUCT_ID_RANGE_CHILD_NIGHT_END = 205;
	public static final int PRODUCT_ID_RANGE_RETIRED_NIGHT_START = 256;
	public static final int PRODUCT_ID_RANGE_RETIRED_NIGHT_END = 280;

	/**
	 * Expressed in seconds.
	 */
	public static final long TABBAR_SECONDS_BEFORE_UPDATE_IS_ALLOWED = 30;



	public static final int PRODUCT_ID_VOUCHER = 12035;

	/**
	 * Counted in characters.
	 */
	public static final int MAX_PASSWORD_CHARLENGTH = 6;

	public static final int TICKET_TYPE_ADULT = 1;
	public static final int TICKET_TYPE_CHILD = 2;

	/**
	 * Each status is a distinct power of two from 1 to 128, so statuses can be combined with | and
	 * tested with &. For example, ORDERED | DELIVERED is 40.
	 */
	public static final int TICKETSTATUS_ORDER_REQUEST_RECIEVED = 1;
	public static final int TICKETSTATUS_CONFIRMATION_NEEDED = 2;
	public static final int TICKETSTATUS_CANCELED = 4;
	public static final int TICKETSTATUS_ORDERED = 8;
	public static final int TICKETSTATUS_ERROR = 16;
	public static final int TICKETSTATUS_DELIVERED = 32;
	public static final int TICKETSTATUS_RETURNED = 64;
	public static final int TICKETSTATUS_USED = 128;

	public static final int PAYMENT_VOUCHER = 10;

	public static final String PRODUCT_ID_KEY = "product.id";

	//MAIN ACTIVTY
	public static final boolean MAIN_ALWAYS_USE_FAKE_LOCATION = false;
	/**
	 * These switches are off, so real location and zone results are used.
	 */
	public static final boolean MAIN_ALWAYS_FIND_ZONE_ONE = false;
	public static final boolean MAIN_ALWAYS_FIND_ZERO_ZONES = false;
	public static final boolean MAIN_ALWAYS_FIND_MULTIPLE_ZONES = false;

	// mTicket find payment methodes to be used
	public static final int M_TICKET_PAYMENTMETHODS_ORDERED = -1;
	/**
	 * The selector values -1, 1, 2 and 3 are all distinct.
	 */
	public static final int M_TICKET_PAYMENTMETHODS_ALL = 1;
	public static final int M_TICKET_PAYMENTMETHODS_STOREDCARDS = 2;
	public static final int M_TICKET_PAYMENTMETHODS_VOUCHER = 3;
	public static final boolean MTICKET_GETPAYMENT_METHODS_ASSIGN_ALIAS_JUST_STOREDPAYMENT = true;
	public static final boolean MTICKET_GETPAYMENT_METHODS_ASSIGN_ALIAS_WO_CREDITCARD = false;
}
