/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.ICGABuildState;

/**
 * One written rule or function; its region is the header up to the name, its full region the whole
 * definition with its comments and annotations.
 */
public abstract class DefinitionInstance extends CGANode implements ITypedReferent
{
	public Definition definition;
	final String name;
	Style style;
	Signature signature;
	/** token index of "-->" or "=", -1 if missing */
	int arrow = -1;

	DefinitionInstance(String name)
	{
		super(null);
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Style getStyle()
	{
		return style;
	}

	@Override
	public Signature getSignature()
	{
		return signature;
	}

	/** The compiled file that holds this definition's text. */
	public ICGABuildState getReferringCGAFile()
	{
		return unit;
	}

	int getParamCount()
	{
		int n = 0;
		for(CGANode c : children)
		{
			if(c instanceof FormalParameter && c.children.isEmpty()) { n++; }
		}
		return n;
	}

	@Override
	public String getPrefix()
	{
		return "";
	}

	@Override
	public boolean isBuiltin()
	{
		return false;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
