package dk.velrilia.projects.nt.utils;

/**
 * Checks that hold whether or not the VM runs Java asserts.
 */
public class Assertion {

	/**
	 * Throws an AssertionError with the message when the condition is false.
	 */
	public static void _assert(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}
}
