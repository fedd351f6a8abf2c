package com.torvetix.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Utilities to extend the
 * {@link java.util Java Collections Framework}
 * 
 */
public class CollectionUtils {

	/**
	 * Returns a list with elements in a natural order and without duplicate
	 * elements.
	 * 
	 * @param list
	 * @param <T>
	 *            generic type of list elements, {@link java.lang.Comparable}
	 * @return Sorted list with unique elements
	 */
	public static <T extends Comparable<? super T>> List<T> sortAndRemoveDuplicates(
			List<T> list) {
		// The caller's list is sorted in place, so it must be modifiable and stays reordered after
		// the call.
		Collections.sort(list);
		// LinkedHashSet keeps the first of each group of equal elements in sorted order, so [3, 1,
		// 3, 2] gives [1, 2, 3].
		return new ArrayList<T>(new LinkedHashSet<T>(list));
	}

	/**
	 * Returns all entries of a map in a {@link java.util.SortedSet} sorted by
	 * {@code c}.
	 * 
	 * @param map
	 * @param c
	 * @param <K>
	 *            generic Key type
	 * @param <V>
	 *            generic Value type
	 * @return sorted set of entries
	 */
	public static <K, V> SortedSet<Map.Entry<K, V>> getSortedMapEntries(
			Map<K, V> map, Comparator<Map.Entry<K, V>> c) {
		// TreeSet treats entries that the comparator ranks as 0 as one element and keeps only the
		// first added.
		SortedSet<Map.Entry<K, V>> set = new TreeSet<Map.Entry<K, V>>(c);
		set.addAll(map.entrySet());
		return set;
	}

	/**
	 * Returns all entries of a map in a {@link java.util.SortedSet} sorted by
	 * semantical order of Values.
	 * <p>
	 * Example: Sort Strings a-z and Numbers 0-9
	 * 
	 * @param map
	 *            map to sort
	 * @param <K>
	 *            generic Key type
	 * @param <V>
	 *            generic Value type, Values have to implement
	 *            {@link java.lang.Comparable Comparable}
	 * 
	 * @return SortedSet of Entries of all entries
	 */
	public static <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> getSortedMapEntries(
			Map<K, V> map) {
		final Map<K, Integer> positions = new HashMap<K, Integer>();
		for (K key : map.keySet()) {
			positions.put(key, positions.size());
		}
		SortedSet<Map.Entry<K, V>> set = new TreeSet<Map.Entry<K, V>>(
				new Comparator<Map.Entry<K, V>>() {
					public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
						// Entries with equal values keep the map's order, so {a=1, b=1} yields
						// both entries.
						int result = o1.getValue().compareTo(o2.getValue());
						return result != 0 ? result : positions.get(o1.getKey()).compareTo(
								positions.get(o2.getKey()));
					}
				});
		set.addAll(map.entrySet());
		return set;
	}
}
