/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.ICGAEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;
import org.corebounce.io.XFile;
import org.corebounce.util.IRegionXFile;

/**
 * A node of a compiled rule file. Its region is the text of its tokens; its full region adds what
 * belongs to it beyond that (preceding comments and the body of definitions).
 */
public class CGANode implements ICGANode
{
	CGANode parent;
	final List<CGANode> children = new ArrayList<>();
	CGACompilationUnit unit;
	/** token indices of the region and of the full region */
	int start = -1, stop = -1, fullStart = -1, fullStop = -1;
	Tree tree;

	protected CGANode(Tree tree)
	{
		this.tree = tree;
	}

	/** The node's text, null if it has none. */
	public IRegionXFile getRegion()
	{
		return unit == null || start < 0 ? null : unit.region(start, stop);
	}

	/** The node's text with its comments (and, for definitions, the body). */
	public IRegionXFile getFullRegion()
	{
		return unit == null || start < 0 ? null
			: unit.region(fullStart < 0 ? start : fullStart, fullStop < 0 ? stop : fullStop);
	}

	public CGANode getParentNode()
	{
		return parent;
	}

	public CGANode[] getChildNodes()
	{
		return children.toArray(new CGANode[children.size()]);
	}

	/** The file that holds the node's text. */
	public XFile getReferringFile()
	{
		return unit == null ? null : unit.getFile();
	}

	/** The file that defines the node. */
	public XFile getDefiningFile()
	{
		return getReferringFile();
	}

	public Tree getTreeNode()
	{
		return tree;
	}

	/** The environment that compiled this node. */
	public ICGAEnvironment getCGAEnvironment()
	{
		return unit == null ? null : unit.env;
	}

	/** Builds the ANTLR tree of this node and its children. */
	void buildTree()
	{
		CommonTree t = new CommonTree(start >= 0 ? unit.getTokens().get(start) : null);
		t.setTokenStartIndex(start);
		t.setTokenStopIndex(Math.max(start, stop));
		for(CGANode c : children)
		{
			c.buildTree();
			t.addChild(c.tree);
		}
		tree = t;
	}

	void add(CGANode child)
	{
		child.parent = this;
		children.add(child);
	}

	/** The source text of the node. */
	@Override
	public String toString()
	{
		return unit == null || start < 0 ? getClass().getSimpleName() : unit.text(start, stop);
	}
}
