/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.ast.ITypedNode.CGAType;

import java.util.List;

/**
 * An operation or rule invocation in an operation sequence.
 */
public class Invocation extends Reference implements IInvocation
{
	int argc;
	Style style;

	Invocation()
	{
		super();
	}

	/** The arguments. */
	public CGANode[] getParams()
	{
		List<CGANode> args = children.subList(0, Math.min(argc, children.size()));
		return args.toArray(new CGANode[args.size()]);
	}

	/** The builtin's or the rule's signature; for an undefined rule one made from the invocation. */
	public Signature getSignature()
	{
		if(builtin != null) { return builtin; }
		if(referent instanceof DefinitionInstance) { return ((DefinitionInstance) referent).getSignature(); }
		return Signature.create(CGAType.SHAPE, name, argc);
	}

	/** The style the invocation is written in. */
	public Style getStyle()
	{
		return style;
	}

	/** Whether this invokes a rule (defined or a leaf) rather than a builtin operation. */
	public boolean isRule()
	{
		return builtin == null;
	}
}
