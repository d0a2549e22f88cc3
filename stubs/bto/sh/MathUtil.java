package bto.sh;

import java.util.Random;

/**
 * Small outside utility package, written from its callers.
 */
public final class MathUtil {
	private static final Random RANDOM = new Random();

	/** A non-negative pseudo-random int. */
	public static int random() {
		return RANDOM.nextInt() >>> 1;
	}
}
