/*
 * Checks that getUniqueRandomInt(5, 5) yields each of 0 to 4 once and rejects a second argument
 * below the first.
 */
package com.torvetix.utils;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

public class NumberUtilsTest {

	@Test
	public void sizeEqualToMaxGivesPermutation() {
		int[] numbers = NumberUtils.getUniqueRandomInt(5, 5);
		Arrays.sort(numbers);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4 }, numbers);
	}

	@Test(expected = IllegalArgumentException.class)
	public void maxSmallerThanSizeThrows() {
		NumberUtils.getUniqueRandomInt(5, 4);
	}
}
