package com.torvetix.utils;

import java.util.Random;

/**
 * Utilties to extend the {@link java.lang.Number numerical} classes of the Java
 * SDK.
 * 
 */
public class NumberUtils {
	/**
	 * This method creates an array of unique random integer numbers beween 0
	 * (included) and a specified upper bound (not included)
	 * <p>
	 * Example: Assume said maximum is 5. The result may be the following: 3, 1,
	 * 4, 0, 2
	 * 
	 * @param size
	 *            The size of the array
	 * @param max
	 *            the maximum value of elements (not included). The method fails
	 *            if "max" is smaller than "size"!
	 * @return
	 */
	public static int[] getUniqueRandomInt(int size, int max) {
		// With fewer than size distinct values in [0, max), the draw loop below could never
		// finish.
		if (max < size) {
			throw new IllegalArgumentException(
					"max must be at least equal to the size of the array.");
		}
		int[] list = new int[size];
		Random generator = new Random();

		int i = 0;
		// draw again whenever the number is already in the array
		draw: while (i < size) {
			// nextInt requires max > 0. With size 0 the loop never runs, so max 0 is accepted.
			int rand = generator.nextInt(max);
			// A repeated value is drawn again. The closer size is to max, the more redraws are
			// needed; size 5 and max 5 yields a permutation of 0 to 4.
			for (int j = 0; j < i; j++) {
				if (rand == list[j]) {
					continue draw;
				}
			}
			list[i] = rand;
			i++;
		}
		return list;
	}
}
