/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

/**
 * "true" or "false".
 */
public class BoolLiteral extends Literal
{
	final boolean value;

	BoolLiteral(boolean value)
	{
		super();
		this.value = value;
	}

	public boolean getValue()
	{
		return value;
	}
}
