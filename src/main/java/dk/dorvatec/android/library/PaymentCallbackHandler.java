/*
 * Receives load, cancel and accept events from the payment page, records whether the window has
 * loaded, decodes query-string parameters into maps and forwards each event to the listener; with
 * no listener set, events are dropped, though the loaded flag is still set.
 */
package dk.dorvatec.android.library;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

class PaymentCallbackHandler {
	private static final String logTag = LogUtils.getTag(PaymentCallbackHandler.class);

	private PaymentResultListener listener;
	private boolean paymentWindowLoaded = false;
	
	void setListener(PaymentResultListener listener) {
		this.listener = listener;
	}
	
	boolean isPaymentWindowLoaded() {
		return paymentWindowLoaded;
	}
	
	/**
	 * E.g. "a=1&b=x%20y&c" gives {a=1, b=x y, c=null}; a repeated key keeps its last value, and an
	 * empty string yields one entry with an empty key and a null value.
	 */
	private Map<String, String> parseQuery(String queryStr) {
		String[] fragments = queryStr.split("&");
		Map<String, String> retVal = new HashMap<String, String>(fragments.length);
		for (String frag : fragments) {
			String[] tuple = frag.split("=");
			try {
				retVal.put(URLDecoder.decode(tuple[0],"UTF-8"), tuple.length > 1 ? URLDecoder.decode(tuple[1],"UTF-8") : null);
			} catch (UnsupportedEncodingException e) {
				// Should never happen...
				retVal.put(tuple[0], tuple.length > 1 ? tuple[1] : null);
			}
		}
		return retVal;
	}

	public void paymentCancelled(String queryStr) {
		if (listener != null) {
			listener.paymentCancelled(parseQuery(queryStr));
		}		
	}
	
	public void paymentAccepted(String queryStr) {
		if (listener != null) {
			listener.paymentAccepted(parseQuery(queryStr));
		}
	}
	
	public void didLoadPaymentWindow() {
		paymentWindowLoaded = true;
		if (listener != null) {
			listener.paymentWindowLoaded();
		}
	}
	
	public void didLoadCancelURL() {		
		if (listener != null) {
			listener.cancelUrlLoaded();
		}		
	}
}
