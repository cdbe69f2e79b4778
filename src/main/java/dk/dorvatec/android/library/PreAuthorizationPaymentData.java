/*
 * Adds preauth=true to the base order's form fields and never posts an amount.
 */
package dk.dorvatec.android.library;

import java.util.List;
import java.util.Map;

/**
 * Saves a card without buying anything ("preauth" field, no amount).
 */
public class PreAuthorizationPaymentData extends PaymentData {

	public PreAuthorizationPaymentData(String merchant, String currency, String orderId, List<String> payTypes) {
		super(merchant, currency, orderId, payTypes);
	}

	@Override
	public Map<String, String> getPaymentWindowData() {
		Map<String, String> data = super.getPaymentWindowData();
		// Put after the base fields, so it ends the map's order.
		data.put("preauth", "true");
		return data;
	}
}
