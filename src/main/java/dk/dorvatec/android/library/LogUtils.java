package dk.dorvatec.android.library;

/**
 * Log tags for the payment library's classes.
 */
public class LogUtils {

	public static String getTag(Class<?> clazz) {
		return "Dibs" + clazz.getSimpleName();
	}
}
