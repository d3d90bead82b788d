/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

/**
 * A parameter of a rule or function, or a local of its "with ( name := value )" list.
 */
public class FormalParameter extends CGANode implements IReferent
{
	final String name;

	FormalParameter(String name)
	{
		super(null);
		this.name = name;
	}

	public String getName()
	{
		return name;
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
