/*
 * Tests CollectionUtils sorting: list deduplication, and map entries ordered by value or by a
 * given comparator, compared through their keys.
 */
package com.torvetix.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class CollectionUtilsTest {

	@Test
	public void sortAndRemoveDuplicates() {
		// Copied into an ArrayList so it can be changed; the repeated 3 must collapse into one.
		List<Integer> list = new ArrayList<Integer>(Arrays.asList(3, 1, 3, 2));
		assertEquals(Arrays.asList(1, 2, 3), CollectionUtils.sortAndRemoveDuplicates(list));
	}

	@Test
	public void getSortedMapEntriesByValueAndByComparator() {
		Map<String, Integer> map = new TreeMap<String, Integer>();
		map.put("a", 3);
		map.put("b", 1);
		map.put("c", 2);
		// b and d tie on value 1, and the expected b, d keeps them in the TreeMap's key order.
		map.put("d", 1);
		assertEquals(Arrays.asList("b", "d", "c", "a"), keys(CollectionUtils.getSortedMapEntries(map)));

		// Descending keys give an order unlike both the value order and the map's own order.
		Comparator<Map.Entry<String, Integer>> byKeyDescending = new Comparator<Map.Entry<String, Integer>>() {
			public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
				return o2.getKey().compareTo(o1.getKey());
			}
		};
		assertEquals(Arrays.asList("d", "c", "b", "a"),
				keys(CollectionUtils.getSortedMapEntries(map, byKeyDescending)));
	}

	private static List<String> keys(Iterable<Map.Entry<String, Integer>> entries) {
		List<String> keys = new ArrayList<String>();
		for (Map.Entry<String, Integer> entry : entries) {
			keys.add(entry.getKey());
		}
		return keys;
	}
}
