/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

import org.antlr.runtime.tree.CommonTree;

/**
 * A "style Name" or "style Name extends Base" statement; its tree has one child per name.
 */
public class StyleDecl extends CGANode implements IReferent
{
	final String name;
	Style style;
	/** token index of the base style name, -1 if none */
	int base = -1;

	StyleDecl(String name)
	{
		super(null);
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Style getStyle()
	{
		return style;
	}

	@Override
	void buildTree()
	{
		super.buildTree();
		CommonTree t = (CommonTree) tree;
		t.addChild(new CommonTree(unit.getTokens().get(stop)));
		if(base >= 0) { t.addChild(new CommonTree(unit.getTokens().get(base))); }
	}

	@Override
	public String getPrefix()
	{
		return "style ";
	}

	@Override
	public boolean isBuiltin()
	{
		return false;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
