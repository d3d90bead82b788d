/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.caf;

/**
 * Texts shared by decorated controls.
 */
public final class ControlDecorations {

	/** Label of a button that opens a chooser for a field. */
	public static final String BROWSE = "Browse...";

	private ControlDecorations() {
	}
}
