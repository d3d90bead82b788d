/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAEnvironment;

/**
 * An operation whose braces hold "selector : body" entries.
 */
public abstract class CombineSplit extends AbstractSplit
{
	CGAEnvironment.Selector selector;

	CombineSplit()
	{
		super();
	}

	/** The operation variant, which fixes the selectors allowed in the braces. */
	public CGAEnvironment.Selector getSelector()
	{
		return selector;
	}
}
