/*
 * Stand-in for the maker's own utility library com.nali.lang, which no registry serves: it holds
 * only the member that this project calls.
 */
package com.nali.lang;

import java.util.HashSet;
import java.util.Set;

public final class CollectionUtils {
	private CollectionUtils() {
	}

	/**
	 * A HashSet sized to hold expectedSize entries without rehashing at the default load factor.
	 */
	public static <E> Set<E> newHashSet(int expectedSize) {
		return new HashSet<E>(Math.max(expectedSize * 4 / 3 + 1, 16));
	}
}
