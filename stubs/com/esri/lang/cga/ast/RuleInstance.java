/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

/**
 * A rule "Name(params) --> body".
 */
public class RuleInstance extends DefinitionInstance
{
	RuleInstance(String name)
	{
		super(name);
	}
}
