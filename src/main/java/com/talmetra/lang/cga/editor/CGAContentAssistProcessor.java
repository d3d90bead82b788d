/*
 * Supplies content-assist proposals for a CGA source editor. computeCompletionProposals builds a
 * function environment from the editor's file and the document's current text, wraps the caret in
 * a CGACursorContext and passes it to addCompletions. addCompletions finds the identifier prefix
 * before the caret and stores it in the context as the completion region. After an '@' it offers
 * annotations only; otherwise it runs the context's completion matchers. If no matcher handles the
 * position, it falls back to argument proposals drawn from style definitions and builtins, then to
 * filtered templates, split selectors and a version statement. The public static helpers take the
 * context and one shared list, append proposals to it and return a Boolean.
 */
package com.talmetra.lang.cga.editor;

import com.esri.cgapp.CGAScanner;
import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAEnvironment.Selector;
import com.esri.lang.cga.ICGAEnvironment;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.CombineSplitNode;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.FunctionCompSplit;
import com.esri.lang.cga.ast.InnerRectangle;
import com.esri.lang.cga.ast.Invocation;
import com.esri.lang.cga.ast.RuleCompSplit;
import com.esri.lang.cga.ast.Scatter;
import com.esri.lang.cga.ast.Setback;
import com.esri.lang.cga.ast.ShapeLUO;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.SplitAndSetbackPerimeter;
import com.esri.lang.cga.ast.Style;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.CGAFunctionEnvironment.TemplateSet;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.CGATemplateContextType;
import com.talmetra.lang.cga.NodeUtilities;
import com.talmetra.lang.cga.ast.CGATemplates;
import com.talmetra.text.cga.CGARefactoringUtils.Position;
import com.talmetra.text.cga.ICGAEditor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.editors.EditorUtilities;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;

public class CGAContentAssistProcessor implements IContentAssistProcessor {
	private static final Log log = Activator.getDefault().log;

	/**
	 * Shared template context type with id "CGA".
	 */
	public static final TemplateContextType CGA_CONTEXT_TYPE = new CGATemplateContextType("CGA");

	/**
	 * Empty array, so no typed character opens assist automatically; proposals appear only on an
	 * explicit request.
	 */
	private static final char[] AUTO_COMPLETE = new char[] {};

	/**
	 * Used to find the workspace file whose environment is built, and passed to each cursor
	 * context.
	 */
	ICGAEditor editor;

	public CGAContentAssistProcessor(ICGAEditor editor) {
		this.editor = editor;
	}

	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		List<ICompletionProposal> list = new ArrayList<ICompletionProposal>(2);

		try {
			// The environment is built from the live document text, not the saved file, so unsaved
			// edits are included.
			CGAFunctionEnvironment env = CGAGlobalBuildState.getDefault().getCGAEnvironment(
			        XFile.get(EditorUtilities.getIFile(editor)), viewer.getDocument().get());
			// With no environment the list stays empty and an empty array is returned.
			if (env != null) {
				CGACursorContext context = CGACursorContext.newForCaretPosition(editor, env, offset);
				addCompletions(context, list);
			}
		} catch (Throwable e) {
			// Any failure, including an Error, is only logged, and whatever proposals were
			// collected before it are still returned.
			log.warning(e);
		}

		return list.toArray(new ICompletionProposal[list.size()]);
	}

	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		// Context information is not supported; the validator and its activation characters are
		// null as well.
		return null;
	}

	public char[] getCompletionProposalAutoActivationCharacters() {
		return AUTO_COMPLETE;
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

	public String getErrorMessage() {
		return null;
	}

	/**
	 * Offers a fixed set of 29 templates for the invocation under the caret: split variants, comp
	 * split, scatter, setback and shape selectors built from the node, then six set templates
	 * built from the node's environment. The NODE position must hold an Invocation, otherwise the
	 * cast throws. Always returns true.
	 */
	public static Boolean replaceInvocation(CGACursorContext ctx, List<ICompletionProposal> completions) {
		final Invocation node = (Invocation) ctx.get(Position.NODE);
		final ICGAEnvironment env = node.getCGAEnvironment();

		completions.add(new CGATemplateProposal(CGATemplates.split(node), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.split2(node), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.splitAndSetbackPerimeter(node, Selector.SPLIT_SETB_1), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.splitAndSetbackPerimeter(node, Selector.SPLIT_SETB_2), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.splitSurface(node), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.compSplit(node), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.scatter3(node), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.scatter5(node), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.setback(node, Selector.SETBACK_F), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.setback(node, Selector.SETBACK_FF), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.setback(node, Selector.SETBACK_P), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.setback(node, Selector.SETBACK_PF), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.setback(node, Selector.SETBACK_AREA_F), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.setback(node, Selector.SETBACK_AREA_FF), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.setback(node, Selector.SETBACK_AREA_FP), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.setback(node, Selector.SETBACK_AREA_FPF), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.setback(node, Selector.SETBACK_AREA_FPP), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.setback(node, Selector.SETBACK_AREA_FPPF), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.setback(node, Selector.SETBACK_PER_EDGE), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.setback(node, Selector.SHAPEL), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.setback(node, Selector.SHAPEU), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.setback(node, Selector.SHAPEO), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.setback(node, Selector.INNERRECTANGLE), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.set(env, Selector.SET_B), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.set(env, Selector.SET_F), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.set(env, Selector.SET_S), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.set(env, Selector.SET_BA), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.set(env, Selector.SET_FA), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.set(env, Selector.SET_SA), ctx));

		return true;
	}

	/**
	 * Claims the position without adding anything, so the caller sees a handled, empty result.
	 */
	public static Boolean none(CGACursorContext ctx, List<ICompletionProposal> completions) {
		return true;
	}

	/**
	 * The two case/else templates come first, followed by every operation and rule template, with
	 * no prefix filtering.
	 */
	public static Boolean insertOperation(CGACursorContext ctx, List<ICompletionProposal> completions) {
		insertCaseElse(ctx, completions);
		for (Template t : ctx.getCGAEnvironment().getTemplates(TemplateSet.OPERATIONS_AND_RULES)) {
			completions.add(new CGATemplateProposal(t, ctx));
		}
		return true;
	}

	/**
	 * Same as insertOperation, but with the function template set instead.
	 */
	public static Boolean insertFunction(CGACursorContext ctx, List<ICompletionProposal> completions) {
		insertCaseElse(ctx, completions);
		for (Template t : ctx.getCGAEnvironment().getTemplates(TemplateSet.FUNCTIONS)) {
			completions.add(new CGATemplateProposal(t, ctx));
		}
		return true;
	}

	/**
	 * Maps split-like nodes to their selector. RuleCompSplit, Scatter and InnerRectangle have
	 * fixed selectors, while the other handled kinds report their own. Any other node, including
	 * null, yields null.
	 */
	private static Selector getSelector(CGANode ancestor) {
		if (ancestor instanceof RuleCompSplit)
			return CGAEnvironment.Selector.COMP;
		if (ancestor instanceof FunctionCompSplit)
			return ((FunctionCompSplit) ancestor).getSelector();
		if (ancestor instanceof SplitAndSetbackPerimeter) {
			return ((SplitAndSetbackPerimeter) ancestor).getSelector();
		}
		if (ancestor instanceof Setback)
			return ((Setback) ancestor).getSelector();
		if (ancestor instanceof Scatter)
			return CGAEnvironment.Selector.SCATTER;
		if (ancestor instanceof ShapeLUO)
			return ((ShapeLUO) ancestor).getSelector();
		if (ancestor instanceof InnerRectangle)
			return CGAEnvironment.Selector.INNERRECTANGLE;
		if (ancestor instanceof CombineSplitNode) {
			return ((CombineSplitNode) ancestor).getSelector();
		}
		return null;
	}

	private static CGAEnvironment.Selector getSelector(CGACursorContext ctx) {
		// The parent of the caret node is tried first, so an enclosing split wins over the node
		// itself. The result may still be null, and that null is passed on to the templates.
		CGAEnvironment.Selector sel = getSelector(ctx.getParent(Position.NODE));
		if (sel == null)
			sel = getSelector(ctx.get(Position.NODE));
		return sel;
	}

	public static Boolean insertCaseElse(CGACursorContext ctx, List<ICompletionProposal> completions) {
		// Both templates are built from the context's style and type, so the inserted text matches
		// where the caret is.
		completions.add(new CGATemplateProposal(CGATemplates.casePElseTemplate(ctx.getStyle(), ctx.getType()), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.caseElseTemplate(ctx.getStyle(), ctx.getType()), ctx));
		return true;
	}

	public static Boolean insertCase(CGACursorContext ctx, List<ICompletionProposal> completions) {
		completions.add(new CGATemplateProposal(CGATemplates.caseTemplate(ctx.getStyle(), ctx.getType()), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.caseElseTemplate(ctx.getStyle(), ctx.getType()), ctx));
		addTemplateSetProposals(ctx, completions);
		return true;
	}

	/**
	 * Adds every template of the context's current template set without checking the prefix.
	 */
	private static void addTemplateSetProposals(CGACursorContext ctx, List<ICompletionProposal> completions) {
		for (Template t : ctx.getCGAEnvironment().getTemplates(ctx.getTemplateSet())) {
			completions.add(new CGATemplateProposal(t, ctx));
		}
	}

	public static Boolean insertPCase(CGACursorContext ctx, List<ICompletionProposal> completions) {
		completions.add(new CGATemplateProposal(CGATemplates.casePTemplate(ctx.getStyle(), ctx.getType()), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.casePElseTemplate(ctx.getStyle(), ctx.getType()), ctx));
		addTemplateSetProposals(ctx, completions);
		return true;
	}

	/**
	 * Returns null when the environment is not the talmetra CGAEnvironment or no selector's name
	 * equals context.op. Otherwise it returns TRUE, even if no name matched.
	 */
	public static Boolean insertSplitSel(CGACursorContext context, List<ICompletionProposal> completions) {
		Boolean inserted = null;
		// The text already typed inside this region is used as the filter, and each proposal
		// replaces it.
		Region region = new Region(context.getCompletionOffset(), context.getCompletionLength());
		String matchstr = "";
		try {
			matchstr = context.getDocument().get(region.getOffset(), region.getLength());
		}
		catch (BadLocationException e) {
		}

		if (context.env instanceof com.talmetra.lang.cga.CGAEnvironment) {
			for (Selector sel : Selector.valuesro()) {
				if (sel.name().equals(context.op)) {
					for (String name : context.env.getSelectors(sel)) {
						// For example, with "ba" typed only names starting with "ba" are proposed.
						if (name.startsWith(matchstr)) {
							completions.add(new CGATemplateProposal(CGATemplates.newTemplate(context.env,
							        sel.getName(context.getCGAEnvironment()), name), context, region));
						}
					}
					inserted = Boolean.TRUE;
				}
			}
		}
		return inserted;
	}

	public static Boolean insertBarCombineSplitNode(CGACursorContext ctx, List<ICompletionProposal> completions) {
		// The selector comes from the enclosing split node, or from the caret node itself.
		CGAEnvironment.Selector sel = getSelector(ctx);
		int start = findBar(ctx);

		// The region runs from a preceding '|' to the caret, so the template replaces the bar
		// already typed plus any whitespace. For example, in "A |  " with the caret at 5, findBar
		// returns 2 and the region is (2, 3).
		Region region = new Region(start, ctx.getCaretPosition() - start);
		completions.add(new CGATemplateProposal(CGATemplates.combineSplitNode(ctx.getStyle(), sel, false), ctx, region));
		completions.add(new CGATemplateProposal(CGATemplates.combineSplitNodeCombine(ctx.getStyle(), sel, false), ctx,
		        region));
		addTemplateSetProposals(ctx, completions);
		return true;
	}

	public static Boolean insertCombineSplitNodeBar(CGACursorContext ctx, List<ICompletionProposal> completions) {
		CGAEnvironment.Selector sel = getSelector(ctx);
		// The true flag is passed here, where the insertBar… variants pass false together with the
		// bar-replacing region.
		completions.add(new CGATemplateProposal(CGATemplates.combineSplitNode(ctx.getStyle(), sel, true), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.combineSplitNodeCombine(ctx.getStyle(), sel, true), ctx));
		return true;
	}

	public static Boolean insertSplitNodeBar(CGACursorContext ctx, List<ICompletionProposal> completions) {
		completions.add(new CGATemplateProposal(CGATemplates.splitNode(ctx.getStyle(), true), ctx));
		completions.add(new CGATemplateProposal(CGATemplates.repSplitNode(ctx.getStyle(), true), ctx));
		addTemplateSetProposals(ctx, completions);
		return true;
	}

	public static Boolean insertBarSplitNode(CGACursorContext ctx, List<ICompletionProposal> completions) {
		int start = findBar(ctx);

		Region region = new Region(start, ctx.getCaretPosition() - start);
		completions.add(new CGATemplateProposal(CGATemplates.splitNode(ctx.getStyle(), false), ctx, region));
		completions.add(new CGATemplateProposal(CGATemplates.repSplitNode(ctx.getStyle(), false), ctx, region));
		addTemplateSetProposals(ctx, completions);
		return true;
	}

	/**
	 * Walks back from the caret over whitespace. If the first other character is '|', its offset
	 * is returned; otherwise the caret offset is returned.
	 */
	private static int findBar(CGACursorContext ctx) {
		int start = ctx.getCaretPosition();
		try {
			while (true) {
				start--;
				if (start < 0)
					break;
				char c = ctx.getDocument().getChar(start);

				if (!CGAScanner.isWhitespace(c)) {
					if (c != '|') {
						start = ctx.getCaretPosition();
					}
					break;
				}
			}
		}
		catch (BadLocationException e) {
		}
		return start;
	}

	public static Boolean insertCaseOperation(CGACursorContext ctx, List<ICompletionProposal> completions) {
		completions.add(new CGATemplateProposal(CGATemplates.caseTemplate(ctx.getStyle(), ctx.getType()), ctx));
		return true;
	}

	public static List<ICompletionProposal> addSnippets(CGACursorContext ctx, List<ICompletionProposal> completions) {
		// Snippets are looked up by the context id of the current template set.
		for (Template t : CGATemplates.getSnippets(ctx.getTemplateSet().getContextId())) {
			completions.add(new CGATemplateProposal(t, ctx));
		}
		return completions;
	}

	public static List<ICompletionProposal> addBuiltinCompletions(CGACursorContext ctx,
	        List<ICompletionProposal> completions) {
		// Only builtins: the lexical flag given to the matchers is false.
		return addCompletions(ctx, completions, true, false);
	}

	public static List<ICompletionProposal> addUserCompletions(CGACursorContext ctx,
	        List<ICompletionProposal> completions) {
		// Only lexical proposals: builtins is false, which also turns off the argument proposals
		// below.
		return addCompletions(ctx, completions, false, true);
	}

	public static List<ICompletionProposal> addCompletions(CGACursorContext ctx, List<ICompletionProposal> completions) {
		return addCompletions(ctx, completions, true, true);
	}

	/**
	 * Main entry point. It sets the context's completion region as a side effect and returns the
	 * same list it was given. The builtins and lexical flags go to the matchers, and builtins also
	 * gates argument proposals.
	 */
	public static List<ICompletionProposal> addCompletions(CGACursorContext ctx, List<ICompletionProposal> completions,
	        boolean builtins, boolean lexical) {
		CGAFunctionEnvironment env = ctx.getCGAEnvironment();
		// Empty region at the caret, kept only if the prefix scan below fails.
		Region region = new Region(ctx.getCaretPosition(), 0);
		String prefix = "";
		int end = ctx.getCaretPosition();
		int start = end;
		IDocument doc = ctx.getDocument();
		try {
			// Scans back over identifier characters and steps forward past the first character
			// that is not one. For "split(ab" with the caret at 8, the scan stops at '(' at 5,
			// start becomes 6, the prefix is "ab" and the region is (6, 2).
			while (--start >= 0) {
				if (!CGAScanner.isIdPart(doc.getChar(start))) {
					start++;
					break;
				}
			}
			// If the scan runs off the start of the document, start is -1 and is clamped to 0.
			start = Math.max(0, start);
			prefix = doc.get(start, end - start);
			region = new Region(end - prefix.length(), prefix.length());
			ctx.setCompletionRegion(region);

			// A prefix directly after '@' gets annotation proposals only, and the matchers are
			// skipped.
			if (region.getOffset() > 0 && doc.getChar(region.getOffset() - 1) == '@') {
				CollectionUtilities.addAll(completions, getAnnotations(ctx, prefix));
				return completions;
			}
		}
		catch (Throwable e) {
		}

		Object matched;
		if (skipMatcher())
			matched = null;
		else
			matched = ctx.match(prefix, CGACursorContextMatcher.COMPLETION_MATCHERS, completions, builtins, lexical);
		// The inner test returns as soon as a matcher produced a result, so the code below runs
		// only when nothing matched and the caret node has a region.
		if (matched == null || ctx.op != null) {
			if (matched != null || ctx.getRegion(Position.NODE) == null) {
				return completions;
			}

			try {
				// Argument proposals apply only when the caret is inside an operation's argument
				// list, where paramPos is at least 0.
				if (ctx.op != null && ctx.paramPos >= 0) {
					// find end of arguments
					try {
						int i = end;
						while ((",:(){}[]\n |:+-*/&".indexOf(doc.getChar(i))) == -1) {
							i++;
						}
						start = ((i - end) > 64) ? 0 : 0;
					}
					catch (Exception e) {
					}

					// Earlier proposals are discarded here, so argument proposals replace anything
					// the matchers added.
					if (!ctx.getTemplateSet().isSpecial() && builtins) {
						completions.clear();
						// The start offset is passed in a one-element array so countArgs can move
						// it. If it does not end on ')', s becomes -1, the argument count is
						// treated as unknown and every overload long enough is accepted.
						int[] argStart = new int[] { ctx.opStart };
						int s = ctx.countArgs(argStart, ctx.getCaretPosition() + 80);
						if (ctx.getDocument().getChar(argStart[0]) != ')') {
							s = -1;
						}
						for (Style style : env.getStyles()) {
							// User definitions with the operation's name are taken from all
							// styles. Overloads with too few parameters for the caret's position,
							// or with a different count when s is known, are skipped.
							for (Definition def : style.getDeclaredDefinitions(ctx.op).values()) {
								for (DefinitionInstance inst : def.getInstances()) {
									if (ctx.paramPos >= inst.getSignature().getParamCount())
										continue;
									if (s < 0 || s == inst.getSignature().getParamCount())
										replaceArgument(ctx, inst.getSignature(), prefix, completions, s < 0);
								}
							}
						}
						// Builtins are filtered the same way and must also have the same name as
						// the operation.
						for (Signature signature : env.getBuiltins()) {
							if (ctx.paramPos >= signature.getParamCount())
								continue;
							if ((s < 0 || s == signature.getParamCount()) && signature.getName().equals(ctx.op)) {
								replaceArgument(ctx, signature, prefix, completions, s < 0);
							}
						}
					}
				}
			}
			catch (Throwable e) {
			}

			if (completions.isEmpty()) {
				// Names listed in SPECIAL get split selector names; any other operation gets
				// templates.
				if (!SPECIAL.contains(ctx.op)) {
					try {
						// Walks back over whitespace before the completion point. A preceding
						// "-->" or '=' means a rule body is expected, so the case/else templates
						// are offered too.
						start = ctx.getCompletionOffset() - 1;
						while (--start >= 3 && CGAScanner.isWhitespace(doc.getChar(start))) {
						}
						if ("-->".equals(doc.get(start - 2, 3))) {
							insertCaseElse(ctx, completions);
						}
						else {
							if ('=' == doc.getChar(start)) {
								insertCaseElse(ctx, completions);
							}
						}
					}
					catch (Throwable e) {
					}

					// Only templates whose names start with the prefix are offered, and each
					// replaces the prefix region.
					for (Template t : env.getTemplates(ctx.getTemplateSet())) {
						if (t.getName().startsWith(prefix)) {
							completions.add(new CGATemplateProposal(t, ctx, region));
						}
					}
				}
				else {
					insertSplitSel(ctx, completions);
				}
			}

			if (ctx.getTemplateSet() == CGAFunctionEnvironment.TemplateSet.DEFINITIONS) {
				// offer a version statement only if the version is missing
				if (env.getVersionRegion().getLength() == 0) {
					// The insert limit is the start of the earliest local root node, or the
					// document length when there are none. A version statement is offered only
					// when the caret is at or before that point.
					int versionInsert = env.getDocument().getLength();
					for (CGANode n : NodeUtilities.getLocalRootNodes(env)) {
						if (n != null) {
							versionInsert = Math.min(versionInsert, n.getRegion().getStart());
						}
					}

					// we can insert a version statement
					if (ctx.getCaretPosition() <= versionInsert) {
						completions.add(new CGATemplateProposal(com.talmetra.lang.cga.CGAEnvironment.getVersionTemplate(),
						        ctx, region));
					}

					return completions;
				}
			}
		}
		return completions;
	}

	/** Switch to bypass the cursor context matchers. */
	private static boolean skipMatcher() {
		return false;
	}

	/**
	 * Adds proposals for one argument of the given signature. When wholeArg is set and the
	 * signature is a rule or operation, it also offers complete calls: for a two-parameter foo, a
	 * template "foo(${a}, ${b})" qualifies by its "foo(" start and two '$' characters. Such a
	 * template overwrites everything from the operation name to the end of its argument list, and
	 * the context's completion region is moved to match.
	 */
	private static void replaceArgument(CGACursorContext ctx, Signature signature, String prefix,
	        List<ICompletionProposal> completions, boolean wholeArg) {
		if (wholeArg && signature.isRuleOrOperation()) {
			String call = signature.getName() + '(';
			for (Template t : ctx.env.getTemplates(TemplateSet.OPERATIONS_AND_RULES)) {
				if (t.getPattern().startsWith(call)
				        && TextUtilities.count(t.getPattern(), '$') == signature.getParamCount()) {
					Region overwriteRegion = new Region(ctx.opStart, ctx.findArgListEnd(ctx.opStart + ctx.op.length())
					        - ctx.opStart);
					completions.add(new CGATemplateProposal(t, ctx, overwriteRegion));
					ctx.setCompletionRegion(overwriteRegion);
				}
			}
		}
		// A parameter with constraints offers those literal values, filtered by prefix. Otherwise
		// the templates for the parameter's type are offered, filtered by name.
		Set<String> cons = signature.getParamConstraints(ctx.paramPos);
		if (cons == null || cons.isEmpty()) {
			for (Template t : ctx.env.getTemplates(signature.getParamType(ctx.paramPos))) {
				if (t.getName().startsWith(prefix)) {
					completions.add(new CGATemplateProposal(t, ctx));
				}
			}
		}
		else {
			for (String txt : cons) {
				if (txt.startsWith(prefix)) {
					completions.add(new CGATemplateProposal(CGATemplates.newTemplate(ctx.env, signature.getName(), txt),
					        ctx));
				}
			}
		}
	}

	private static List<ICompletionProposal> getAnnotations(CGACursorContext ctx, String prefix) {
		List<ICompletionProposal> completions = new ArrayList<ICompletionProposal>();
		for (Template t : CGATemplates.annotations()) {
			// A template must pass its own context test for the "CGA" context and also start with
			// the typed prefix.
			if (t.matches(prefix, "CGA") && t.getName().startsWith(prefix)) {
				completions.add(new CGATemplateProposal(t, ctx));
			}
		}
		return completions;
	}

	/**
	 * Holds the names of the cursor context's special selectors, so they can be compared directly
	 * with the string in ctx.op.
	 */
	private static final Set<String> SPECIAL = new HashSet<String>() {
		{
            for (Selector sel : CGACursorContext.SPECIAL) {
				add(sel.name());
			}
		}
	};
}
