/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

/**
 * An entry of the braces of a split operation.
 */
public abstract class AbstractSplitNode extends CGANode
{
	AbstractSplitNode()
	{
		super(null);
	}
}
