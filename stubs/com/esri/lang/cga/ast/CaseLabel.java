/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

/**
 * One "case condition : body" (or "p% : body") of a conditional.
 */
public class CaseLabel extends CGANode
{
	CaseLabel()
	{
		super(null);
	}
}
