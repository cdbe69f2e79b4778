package dk.dorvatec.android.library;

/**
 * Told on the main thread whether a payment server answered the ping.
 */
public interface PaymentServerListener {
	public void pingResult(boolean pingResult);
}
