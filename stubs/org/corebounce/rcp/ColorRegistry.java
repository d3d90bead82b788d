/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.rcp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Shared SWT colours, one per RGB value (device-independent colours: need no display and no disposal).
 */
public final class ColorRegistry {

	private static final Map<RGB, Color> COLORS = new ConcurrentHashMap<>();

	private ColorRegistry() {
	}

	public static Color getSWTColor(RGB rgb) {
		return COLORS.computeIfAbsent(rgb, Color::new);
	}
}
