package dk.dorvatec.android.library;

/**
 * Look of the payment window; its name is posted as the "theme" form field.
 */
public enum Theme {
	DEFAULT
}
