package dk.dorvatec.android.library;

import java.util.List;
import java.util.Map;

/**
 * A purchase of amount (in the currency's smallest unit, e.g. øre) paid in the payment window.
 */
public class PurchasePaymentData extends PaymentData {

	private long amount;
	private boolean useUniqueOrderIdCheck;

	public PurchasePaymentData(String merchant, String currency, String orderId, long amount, List<String> payTypes) {
		super(merchant, currency, orderId, payTypes);
		this.amount = amount;
	}

	/** When set, the payment window refuses a second payment of the same order id. */
	public void setUseUniqueOrderIdCheck(boolean useUniqueOrderIdCheck) {
		this.useUniqueOrderIdCheck = useUniqueOrderIdCheck;
	}

	@Override
	public Map<String, String> getPaymentWindowData() {
		Map<String, String> data = super.getPaymentWindowData();
		data.put("amount", String.valueOf(amount));
		if (useUniqueOrderIdCheck) {
			data.put("uniqueoid", "true");
		}
		return data;
	}
}
