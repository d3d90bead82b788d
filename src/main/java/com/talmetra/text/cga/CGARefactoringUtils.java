package com.talmetra.text.cga;

import com.esri.cgapp.CGAScanner;
import com.esri.lang.cga.ICGAEnvironment;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.lang.cga.ast.ICGANode;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.RuleInstance;
import com.esri.lang.cga.ast.Style;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.editor.Activator;
import com.talmetra.lang.cga.editor.I18N;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.io.XFile;
import org.corebounce.util.IRegionXFile;
import org.corebounce.util.RegionUtilities;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;

/**
 * Text edits of rule files that fit into the surrounding text.
 */
public class CGARefactoringUtils {

	/**
	 * Places in a rule file: around the caret (PRE_NODE, NODE, POST_NODE) and where a new rule, import or
	 * function goes (RULE, IMPORT, FUNCTION).
	 */
	public enum Position {
		PRE_NODE, NODE, POST_NODE, RULE, IMPORT, FUNCTION
	}

	/**
	 * What separates an edited text from its neighbours: whitespace (tokens do not run together), a line
	 * break (the text fills whole lines) or a comma of a parameter list.
	 */
	public enum Context {
		WHITESPACE, NEWLINE, PARAMLIST
	}

	/** Replaces the node's text, leaving the text around it as it is. */
	public static TextEdit replace(ICGANode node, Context before, String text, Context after) {
		// The node must be a CGANode; its region must not be null.
		CGANode n = (CGANode) node;
		IRegionXFile region = n.getRegion();
		return edit(getDocument(n), region.getStart(), RegionUtilities.end(region), before, text, after, false);
	}

	/** Replaces the node's full text (with its comments), keeping the whitespace at both ends of it. */
	public static TextEdit replaceFull(ICGANode node, Context before, String text, Context after) {
		CGANode n = (CGANode) node;
		IRegionXFile region = n.getFullRegion();
		IDocument document = getDocument(n);
		int start = region.getStart();
		int end = RegionUtilities.end(region);
		// Trims whitespace inside the full region from both ends, so the edit keeps the blank
		// space around the node. The loops stop when start meets end.
		while (start < end && CGAScanner.isWhitespace(charAt(document, start)))
			start++;
		while (end > start && CGAScanner.isWhitespace(charAt(document, end - 1)))
			end--;
		return edit(document, start, end, before, text, after, false);
	}

	/** Inserts the text at the offset, separated from its neighbours as the contexts say. */
	public static TextEdit insert(IDocument document, int offset, Context before, String text, Context after) {
		// The true flag makes insertions also put spaces beside punctuation; replacements only
		// keep tokens apart.
		return edit(document, offset, offset, before, text, after, true);
	}

	/**
	 * Where a new definition of the given kind goes: IMPORT after the last import (or the version statement,
	 * or at the start), FUNCTION after the style's last attribute, constant or function of this file (or where
	 * an import goes), RULE after the style's rule at the caret (or at the end). The offset is the end of a line.
	 */
	public static int findInsertPosition(IDocument document, CGAFunctionEnvironment env, Style style, Position kind, int caretPos) {
		switch (kind) {
		case IMPORT:
			return importPosition(document, env);
		case FUNCTION:
			// The end of the style's last function instance in this file; it stays -1 while there
			// is none.
			int last = -1;
			for (IRegionXFile region : localRegions(env, style, FunctionInstance.class))
				last = Math.max(last, RegionUtilities.end(region));
			return last < 0 ? importPosition(document, env) : lineEnd(document, last);
		case RULE:
			// The first rule whose full region holds the caret, both ends included. A caret
			// outside every rule appends at the end of the document.
			for (IRegionXFile region : localRegions(env, style, RuleInstance.class))
				if (region.getStart() <= caretPos && caretPos <= RegionUtilities.end(region))
					return lineEnd(document, RegionUtilities.end(region));
			return document.getLength();
		default:
			throw new IllegalArgumentException(kind.name());
		}
	}

	/** A fatal status with the throwable's message, which goes to the log. */
	public static RefactoringStatus severe(Throwable t) {
		// A null throwable gives the generic error message and logs nothing.
		if (t == null)
			return RefactoringStatus.createFatalErrorStatus(I18N.ERROR.value());
		Activator.getDefault().log.severeNoDialog(t);
		// Falls back to toString for throwables without a message.
		return RefactoringStatus.createFatalErrorStatus(t.getMessage() == null ? t.toString() : t.getMessage());
	}

	/** Adds the fatal status of the throwable to the status. */
	public static RefactoringStatus severe(RefactoringStatus status, Throwable t) {
		status.merge(severe(t));
		return status;
	}

	private static int importPosition(IDocument document, CGAFunctionEnvironment env) {
		int last = -1;
		for (Import i : env.getLocalImports())
			if (i.getFullRegion() != null)
				last = Math.max(last, RegionUtilities.end(i.getFullRegion()));
		// With no imports, the position follows the version statement if it has text, and is 0
		// otherwise.
		if (last < 0 && env.getVersionRegion().getLength() > 0)
			last = RegionUtilities.end(env.getVersionRegion());
		return last < 0 ? 0 : lineEnd(document, last);
	}

	/** Full regions of the instances of the kind that the style declares in the env's own file. */
	private static List<IRegionXFile> localRegions(CGAFunctionEnvironment env, Style style, Class<? extends DefinitionInstance> kind) {
		List<IRegionXFile> result = new ArrayList<IRegionXFile>();
		XFile file = env.getCompilationUnit().getFile();
		// A null style means all styles of the environment.
		for (Style s : style == null ? env.getStyles() : new Style[] { style })
			for (Definition def : s.getDeclaredDefinitions(0, 0))
				if (def.isLocal() && !def.isSynthetic())
					for (DefinitionInstance instance : def.getInstances())
						if (kind.isInstance(instance) && file.equals(instance.getReferringFile()) && instance.getFullRegion() != null)
							result.add(instance.getFullRegion());
		return result;
	}

	private static int lineEnd(IDocument document, int offset) {
		try {
			// The offset is clamped to the length because getLineInformationOfOffset throws past
			// the end; an offset equal to the length is allowed.
			IRegion line = document.getLineInformationOfOffset(Math.min(offset, document.getLength()));
			return line.getOffset() + line.getLength();
		} catch (BadLocationException e) {
			return Math.min(offset, document.getLength());
		}
	}

	/** The text of the node's file that the node's regions index, null if unknown. */
	private static IDocument getDocument(CGANode node) {
		XFile file = node.getReferringFile();
		ICGAEnvironment env = node.getCGAEnvironment();
		// The environment's own document serves nodes from its file. Nodes from other files use
		// the global environment of their file, and null if there is none.
		if (env instanceof CGAFunctionEnvironment && file.equals(env.getCompilationUnit().getFile()))
			return ((CGAFunctionEnvironment) env).getDocument();
		CGAFunctionEnvironment global = CGAGlobalBuildState.getDefault().getCGAEnvironment(file);
		return global != null ? global.getDocument() : null;
	}

	/** The character at the offset, 0 outside the document. */
	private static char charAt(IDocument document, int offset) {
		try {
			// 0 stands for "no character". It is also what a NUL in the text gives.
			return document != null && offset >= 0 && offset < document.getLength() ? document.getChar(offset) : 0;
		} catch (BadLocationException e) {
			return 0;
		}
	}

	/** The first non-whitespace character from the offset in the direction, 0 if none. */
	private static char nonWhitespace(IDocument document, int offset, int direction) {
		char c = charAt(document, offset);
		// Stops at either end of the document, because charAt then returns 0.
		while (c != 0 && CGAScanner.isWhitespace(c)) {
			offset += direction;
			c = charAt(document, offset);
		}
		return c;
	}

	private static TextEdit edit(IDocument document, int start, int end, Context before, String text, Context after, boolean insert) {
		// The leading separator looks at the character just before start, the trailing one at the
		// character at end. Both are the characters just outside the replaced range.
		String newText = separator(document, before, start - 1, text, true, insert) + text
				+ separator(document, after, end, text, false, insert);
		// An empty range gives an InsertEdit; a non-empty range gives a ReplaceEdit.
		return start == end ? new InsertEdit(start, newText) : new ReplaceEdit(start, end - start, newText);
	}

	/**
	 * What goes between the text and the neighbouring character at the offset: "leading" is the side before
	 * the text. Replacements only keep tokens apart; insertions also get a space beside other tokens.
	 */
	private static String separator(IDocument document, Context context, int offset, String text, boolean leading, boolean insert) {
		char neighbour = charAt(document, offset);
		char own = text.isEmpty() ? 0 : text.charAt(leading ? 0 : text.length() - 1);
		// No separator at either end of the document, or for empty text.
		if (neighbour == 0 || own == 0)
			return "";
		switch (context) {
		case NEWLINE:
			// No delimiter when either side already is a line break; otherwise the document's
			// default delimiter goes in.
			if (neighbour == '\n' || neighbour == '\r' || own == '\n' || own == '\r')
				return "";
			return TextUtilities.getDefaultLineDelimiter(document);
		case PARAMLIST:
			char c = nonWhitespace(document, offset, leading ? -1 : 1);
			// Skips whitespace to the nearest token. No comma goes beside an existing comma, at
			// the document's end, or next to the list's own bracket. Inserting "b" after "(" gives
			// "b", and after "a" gives ", b".
			if (c == 0 || own == ',' || c == ',' || c == (leading ? '(' : ')'))
				return "";
			return ", ";
		default:
			// Whitespace on either side already separates the tokens.
			if (CGAScanner.isWhitespace(neighbour) || CGAScanner.isWhitespace(own))
				return "";
			// Two identifier characters would run into one token: "a" followed by "b" becomes "a
			// b".
			if (CGAScanner.isIdPart(neighbour) && CGAScanner.isIdPart(own))
				return " ";
			if (!insert)
				return "";
			// For insertions, no space goes just inside an opening bracket or before a closing
			// bracket or comma. Inserting "x" after "f(" gives "f(x", and inserting it before ")"
			// gives "x)".
			String open = "([{", close = ")]},";
			if (leading)
				return open.indexOf(neighbour) >= 0 || close.indexOf(own) >= 0 ? "" : " ";
			return close.indexOf(neighbour) >= 0 || open.indexOf(own) >= 0 ? "" : " ";
		}
	}
}
