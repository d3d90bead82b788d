/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.caf;

/**
 * Internationalisation helpers.
 */
public final class I18Ncaf {

	private I18Ncaf() {
	}

	/**
	 * The text shown for a key that has no translation: the key between '!' marks (the Eclipse NLS convention),
	 * so that the missing translation is visible in the user interface.
	 */
	public static String flagText(String key) {
		return "!" + key + "!";
	}
}
