/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

import org.corebounce.io.XFile;

/**
 * An "import prefix : "file.cga"" statement; its region is the prefix, its referent the imported file.
 */
public class Import extends Reference implements IReferent
{
	StrLiteral path;

	Import()
	{
		super();
	}

	/** The imported file, null if it could not be resolved. */
	public XFile getFile()
	{
		return referent instanceof CGACompilationUnit ? ((CGACompilationUnit) referent).getFile() : null;
	}

	/** The path string. */
	public StrLiteral getPath()
	{
		return path;
	}

	@Override
	public String toString()
	{
		return prefix;
	}
}
