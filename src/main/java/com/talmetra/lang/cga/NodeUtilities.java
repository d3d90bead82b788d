package com.talmetra.lang.cga;

import com.esri.lang.cga.ast.CGACompilationUnit;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.Invocation;
import com.esri.lang.cga.ast.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.corebounce.ui.InputVerifiers;

/**
 * Walks and names the nodes of compiled CGA files.
 */
public class NodeUtilities {

	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
			"version", "import", "style", "extends", "attr", "const", "case", "else", "NIL", "true", "false", "with"));

	private NodeUtilities() {
	}

	/** The top-level node that holds node (node itself if it is top-level), null for null. */
	public static CGANode getRoot(CGANode node) {
		if (node == null)
			return null;
		// Stops at the child of the compilation unit, not at the unit itself; a node with no
		// parent at all is returned unchanged.
		while (node.getParentNode() != null && !(node.getParentNode() instanceof CGACompilationUnit))
			node = node.getParentNode();
		return node;
	}

	/** The top-level nodes of the environment's own file, in source order. */
	public static Iterable<CGANode> getLocalRootNodes(CGAEnvironment env) {
		CGACompilationUnit unit = env.getCompilationUnit();
		if (unit != null)
			return unit.getRootNodes();
		return Collections.emptyList();
	}

	/** All nodes of the environment's own file, children before their parents. */
	public static Iterable<CGANode> getLocalNodesInPostOrder(CGAFunctionEnvironment env) {
		List<CGANode> result = new ArrayList<CGANode>();
		for (CGANode root : getLocalRootNodes(env))
			addPostOrder(root, result);
		return result;
	}

	private static void addPostOrder(CGANode node, List<CGANode> result) {
		if (node == null)
			return;
		for (CGANode child : node.getChildNodes())
			addPostOrder(child, result);
		// Added after its subtree: a root r with children a and b gives a's subtree, b's subtree,
		// then r.
		result.add(node);
	}

	/** Accepts a valid CGA name that the style does not use yet (no definition, no builtin). */
	public static InputVerifiers.AbstractVerifier getUniqueNameVerifier(final Style style) {
		return new InputVerifiers.AbstractVerifier() {
			@Override
			public boolean isValid(String text) {
				errorMessage = checkName(text);
				// The style is searched only when checkName passed, so a malformed name or a
				// keyword reports that error rather than a clash.
				if (errorMessage == null && (style.getDeclaredRules().contains(text)
						|| style.getDeclaredFunctions().contains(text) || style.getBuiltins(Style.FUNCTIONS | Style.RULES).contains(text)))
					errorMessage = "'" + text + "' is already defined in style " + style.getName() + ".";
				return errorMessage == null;
			}
		};
	}

	/** Accepts a valid CGA name. */
	public static InputVerifiers.AbstractVerifier getNameVerifier(Style style) {
		return new InputVerifiers.AbstractVerifier() {
			@Override
			public boolean isValid(String text) {
				errorMessage = checkName(text);
				return errorMessage == null;
			}
		};
	}

	private static String checkName(String text) {
		if (text == null || text.isEmpty())
			return "Enter a name.";
		// Checked in this order: empty, then syntax, then keywords. "2x" fails the syntax check;
		// "case" passes it and is rejected as a keyword.
		if (!IDENTIFIER.matcher(text).matches())
			return "'" + text + "' is not a valid name: use letters, digits and '_', not starting with a digit.";
		if (KEYWORDS.contains(text))
			return "'" + text + "' is a CGA keyword.";
		return null;
	}

	/** The invocation's argument list as written ("(a, 2)"), "" without arguments. */
	public static String getParamsText(Invocation invocation) {
		CGANode[] params = invocation.getParams();
		// No arguments gives "", not "()", so an invocation reads "f" rather than "f()".
		if (params.length == 0)
			return "";
		StringBuilder result = new StringBuilder("(");
		for (int i = 0; i < params.length; i++) {
			if (i > 0)
				result.append(", ");
			// Each argument is written with its toString(). Two parameters give "(a, 2)".
			result.append(params[i]);
		}
		return result.append(')').toString();
	}
}
