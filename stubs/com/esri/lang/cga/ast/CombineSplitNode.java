/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAEnvironment;

/**
 * A "selector : body" entry of a comp, setback, shapeL/U/O or innerRectangle.
 */
public class CombineSplitNode extends AbstractSplitNode
{
	CombineSplitNode()
	{
		super();
	}

	/** The selector variant of the enclosing operation. */
	public CGAEnvironment.Selector getSelector()
	{
		return parent instanceof CombineSplit ? ((CombineSplit) parent).getSelector() : null;
	}
}
