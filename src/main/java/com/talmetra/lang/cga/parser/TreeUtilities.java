package com.talmetra.lang.cga.parser;

/**
 * Helpers for the parser's ANTLR trees.
 */
public final class TreeUtilities {

	private TreeUtilities() {
	}

	/**
	 * Marks a tree node that the parser made up without source text (e.g. an implicit style declaration).
	 * Tree classes implement it next to org.antlr.runtime.tree.Tree; code that edits the source skips such nodes.
	 */
	public interface Synthetic {
	}
}
