/*
 * Collects a payment window order as form fields. The constructor fixes merchant, currency, order
 * id and card types, and the setters add optional settings. getPaymentWindowData turns all of
 * these into a map kept in insertion order. Subclasses override that method, call it first and put
 * their own fields into the returned map, so their fields come after the base ones. Nothing is
 * checked when a value is set; a null value only means its field is skipped.
 */
package dk.dorvatec.android.library;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The order and settings posted to the payment window as form fields (getPaymentWindowData).
 */
public abstract class PaymentData {

	/** The card types the window offers, posted as the comma separated "paytype" field. */
	public static final List<String> PAYMENT_TYPES = Collections.unmodifiableList(Arrays.asList("DK", "VISA", "ELEC", "MC", "MTRO", "JCB", "AMEX"));

	private String merchant;
	private String currency;
	private String orderId;
	/**
	 * Null or empty means no paytype field is sent.
	 */
	private List<String> payTypes;
	private URL callbackUrl;
	private URL cancelUrl;
	private String language;
	private boolean test;
	/**
	 * Starts as DEFAULT, so the theme field is posted unless setTheme(null) is called.
	 */
	private Theme theme = Theme.DEFAULT;

	protected PaymentData(String merchant, String currency, String orderId, List<String> payTypes) {
		this.merchant = merchant;
		this.currency = currency;
		this.orderId = orderId;
		this.payTypes = payTypes;
	}

	public void setCallbackUrl(URL callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	public void setCancelUrl(URL cancelUrl) {
		this.cancelUrl = cancelUrl;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setTest(boolean test) {
		this.test = test;
	}

	public void setTheme(Theme theme) {
		this.theme = theme;
	}

	/**
	 * The form fields in a fixed order; fields that were never set are left out.
	 */
	public Map<String, String> getPaymentWindowData() {
		Map<String, String> data = new LinkedHashMap<String, String>();
		put(data, "merchant", merchant);
		put(data, "currency", currency);
		put(data, "orderid", orderId);
		// Joined with commas and no spaces, e.g. [VISA, MC] gives "VISA,MC".
		if (payTypes != null && !payTypes.isEmpty()) {
			StringBuilder types = new StringBuilder();
			for (String type : payTypes) {
				if (types.length() > 0) {
					types.append(',');
				}
				types.append(type);
			}
			data.put("paytype", types.toString());
		}
		put(data, "callbackurl", callbackUrl == null ? null : callbackUrl.toExternalForm());
		put(data, "cancelurl", cancelUrl == null ? null : cancelUrl.toExternalForm());
		put(data, "language", language);
		// Always posted, even when setTest was never called: "false" by default.
		data.put("test", String.valueOf(test));
		put(data, "theme", theme == null ? null : theme.name());
		return data;
	}

	private static void put(Map<String, String> data, String key, String value) {
		if (value != null) {
			data.put(key, value);
		}
	}
}
