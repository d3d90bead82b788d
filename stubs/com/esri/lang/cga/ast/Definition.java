/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rule or function of one name and parameter count in a style, with its written instances. A
 * synthetic definition is one a style inherits from its base style.
 */
public class Definition extends CGANode
{
	final String name;
	final int paramCount;
	final Style style;
	final boolean synthetic;
	final List<DefinitionInstance> instances = new ArrayList<>();

	Definition(Style style, String name, int paramCount, boolean synthetic)
	{
		super(null);
		this.style = style;
		this.name = name;
		this.paramCount = paramCount;
		this.synthetic = synthetic;
	}

	public DefinitionInstance getAnyInstance()
	{
		return instances.isEmpty() ? null : instances.get(0);
	}

	public Iterable<DefinitionInstance> getInstances()
	{
		return Collections.unmodifiableList(instances);
	}

	/** Whether the definition is written in the file of its environment. */
	public boolean isLocal()
	{
		return !synthetic && getCGAEnvironment() != null && unit == getCGAEnvironment().getCompilationUnit();
	}

	public boolean isSynthetic()
	{
		return synthetic;
	}

	public String getName()
	{
		return name;
	}

	public int getParamCount()
	{
		return paramCount;
	}

	public Style getStyle()
	{
		return style;
	}

	boolean isRule()
	{
		return getAnyInstance() instanceof RuleInstance;
	}

	/** 8 rules, 1 functions, 2 attributes, 4 constants */
	int kind()
	{
		DefinitionInstance i = getAnyInstance();
		return i instanceof RuleInstance ? Style.RULES
			: ((FunctionInstance) i).isAttribute() ? Style.ATTRIBUTES
			: ((FunctionInstance) i).isConst() ? Style.CONSTANTS : Style.FUNCTIONS;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
