/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

/**
 * A "size : ops" entry of a split, or a repeated group "{ ... }*" of entries.
 */
public class SplitNode extends AbstractSplitNode
{
	SplitNode()
	{
		super();
	}
}
