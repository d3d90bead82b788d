/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

/**
 * A function "name(params) = value", an "attr name = value" or a "const name = value".
 */
public class FunctionInstance extends DefinitionInstance
{
	static final int FUNCTION = 0, ATTRIBUTE = 1, CONSTANT = 2;

	final int kind;

	FunctionInstance(String name, int kind)
	{
		super(name);
		this.kind = kind;
	}

	public boolean isConst()
	{
		return kind == CONSTANT;
	}

	public boolean isAttribute()
	{
		return kind == ATTRIBUTE;
	}
}
