/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.collections;

import java.util.Collection;

/**
 * Collection helpers.
 */
public final class CollectionUtilities {

	private CollectionUtilities() {
	}

	/**
	 * Adds all elements of {@code source} (none if null) to {@code target}.
	 */
	public static <T> void addAll(Collection<T> target, Collection<? extends T> source) {
		if (source != null)
			target.addAll(source);
	}
}
