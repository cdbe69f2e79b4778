package dk.dorvatec.android.library;

import java.util.List;
import java.util.Map;

/**
 * A purchase that also saves the card for later payments ("preauth" field).
 */
public class PreAuthPurchasePaymentData extends PurchasePaymentData {

	public PreAuthPurchasePaymentData(String merchant, String currency, String orderId, long amount, List<String> payTypes) {
		super(merchant, currency, orderId, amount, payTypes);
	}

	@Override
	public Map<String, String> getPaymentWindowData() {
		Map<String, String> data = super.getPaymentWindowData();
		data.put("preauth", "true");
		return data;
	}
}
