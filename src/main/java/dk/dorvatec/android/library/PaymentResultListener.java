/*
 * Events the payment view reports: window loaded or failed, cancel page loaded, and cancel or
 * accept with decoded response parameters.
 */
package dk.dorvatec.android.library;

import java.util.Map;

public interface PaymentResultListener {
	public void paymentWindowLoaded();
	public void failedLoadingPaymentWindow();
	public void paymentCancelled(Map<String, String> responseParams);
	public void paymentAccepted(Map<String, String> responseParams);
	public void cancelUrlLoaded();
}
