/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

/**
 * A number.
 */
public class FloatLiteral extends Literal
{
	final double value;

	FloatLiteral(double value)
	{
		super();
		this.value = value;
	}

	public double getValue()
	{
		return value;
	}
}
