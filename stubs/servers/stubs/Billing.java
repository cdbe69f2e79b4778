package stubs;

/**
 * Stand-in for the billing service behind the ticket server and the payment window: card and invoice
 * networks are not rebuilt. Every charge answers unpaid until a test's own call sets it paid.
 */
public final class Billing {

	private static volatile boolean paid;

	private Billing() {
	}

	/** Only a test's own call sets this. */
	public static void setPaid(boolean value) {
		paid = value;
	}

	/** Charges amount (in øre) to account; true when the charge went through. */
	public static boolean charge(String account, long amount) {
		System.out.println("[billing] charge " + amount + " to " + account + ": " + (paid ? "paid" : "refused"));
		return paid;
	}
}
