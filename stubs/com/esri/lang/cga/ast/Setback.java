/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

/**
 * A setback operation "setback(d) { selector : ops | ... }".
 */
public class Setback extends CombineSplit
{
	Setback()
	{
		super();
	}
}
