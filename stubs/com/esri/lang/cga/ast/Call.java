/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

/**
 * A function, attribute, constant or operator call in an expression.
 */
public class Call extends Reference
{
	Call()
	{
		super();
	}
}
