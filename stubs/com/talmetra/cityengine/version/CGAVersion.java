/*
 * Stand-in for the city-modelling application's CGA version table, which is not served:
 * plain working replacement of the members the editor calls.
 */
package com.talmetra.cityengine.version;

public class CGAVersion {

	/** Application release and the CGA language version it writes, newest first: [0][1] is the current CGA version. */
	public static final String[][] CGA_VERSIONS = {
		{ "2023.0", "2023.0" },
		{ "2022.1", "2022.1" },
		{ "2022.0", "2022.0" },
	};

	private CGAVersion() {
	}
}
