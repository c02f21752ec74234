package org.jalvivik.tools;

import java.util.HashMap;

/**
 * Small helpers used throughout the node.
 */
public final class Util {

	private Util() { }

	/**
	 * @throws IllegalArgumentException if <code>o</code> is <code>null</code>
	 */
	public static final void guardNotNull(final Object o) {
		if (o == null) {
			throw new IllegalArgumentException("Null argument");
		}
	}

	public static final <K, V> HashMap<K, V> makeHashMap() {
		return new HashMap<K, V>();
	}
}
