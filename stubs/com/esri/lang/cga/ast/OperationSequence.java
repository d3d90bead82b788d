/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

/**
 * A sequence of operations and rule invocations.
 */
public class OperationSequence extends CGANode
{
	OperationSequence()
	{
		super(null);
	}
}
