/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.ICGAEnvironment;

import org.corebounce.io.XFile;
import org.corebounce.util.IRegionXFile;

/**
 * A declaration that references refer to.
 */
public interface IReferent extends ICGANode
{
	ICGAEnvironment getCGAEnvironment();

	XFile getReferringFile();

	/** The text before the name in the node's region. */
	String getPrefix();

	boolean isBuiltin();

	IRegionXFile getFullRegion();
}
