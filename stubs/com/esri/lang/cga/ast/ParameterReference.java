/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

/**
 * A reference to a rule or function parameter.
 */
public class ParameterReference extends Reference
{
	ParameterReference()
	{
		super();
	}
}
