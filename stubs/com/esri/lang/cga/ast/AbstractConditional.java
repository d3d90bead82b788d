/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * A conditional: its children are the cases (CaseLabel) and the Else.
 */
public abstract class AbstractConditional extends CGANode
{
	AbstractConditional()
	{
		super(null);
	}

	/** The "case" and "else" entries in source order. */
	public CGANode[] getCases()
	{
		List<CGANode> result = new ArrayList<>();
		for(CGANode c : children)
		{
			if(c instanceof CaseLabel || c instanceof Else) { result.add(c); }
		}
		return result.toArray(new CGANode[result.size()]);
	}
}
