/*
 * Stand-in for the city-modelling application's rule file helper, which is not served:
 * plain working replacement of the members the editor calls.
 */
package com.esri.prt.clients.ce;

import java.util.Locale;

import org.corebounce.io.XFile;

public class RuleFile {

	/** Extensions of rule files: CGA source, CGA view source, compiled CGA, rule package. */
	public static final String[] CGA_VCGA_CGB_RPK_EXT = { "cga", "vcga", "cgb", "rpk" };

	private RuleFile() {
	}

	/** True if the file is a CGA source file (extension "cga"). */
	public static boolean isCGAFile(XFile file) {
		return file != null && file.getName().toLowerCase(Locale.ROOT).endsWith(".cga");
	}
}
