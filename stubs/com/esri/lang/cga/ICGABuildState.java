/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga;

import org.corebounce.io.XFile;

/**
 * A compiled rule file.
 */
public interface ICGABuildState
{
	/** The file whose text was compiled. */
	XFile getFile();

	/** The file that defines the compiled definitions. */
	XFile getDefiningFile();

	/** The file name. */
	String getName();

	/** The length of the compiled text. */
	int getLength();
}
