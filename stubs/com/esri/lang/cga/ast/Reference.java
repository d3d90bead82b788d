/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

import org.corebounce.io.XFile;

/**
 * A name in the source that refers to a declaration or a builtin.
 */
public class Reference extends CGANode
{
	/** import prefix with its dot ("p."), or "" */
	String prefix = "";
	String name;
	IReferent referent;
	Signature builtin;

	Reference()
	{
		super(null);
	}

	/** The text before the name, e.g. the import prefix "p.". */
	public String getPrefix()
	{
		return prefix;
	}

	public String getName()
	{
		return name;
	}

	public boolean isBuiltin()
	{
		return builtin != null;
	}

	/** The declaration this name refers to, null for builtins and unresolved names. */
	public IReferent getFirstReferent()
	{
		return referent;
	}

	/** The file that declares the referent (an imported file for a prefixed name). */
	@Override
	public XFile getDefiningFile()
	{
		return referent != null ? referent.getReferringFile() : super.getDefiningFile();
	}

	@Override
	public String toString()
	{
		return prefix + name;
	}
}
