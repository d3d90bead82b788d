/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

/**
 * A selector name: a split axis, a comp type or the selector of a brace entry.
 */
public class SelectorStr extends CGANode
{
	SelectorStr()
	{
		super(null);
	}
}
