/*
 * Tests content assist by creating files through Fixture, opening them in a CGAEditor and asking a
 * CGAContentAssistProcessor for proposals at chosen offsets. Assertions work on the proposals'
 * display strings, matched by prefix, and applying a proposal changes the editor text that later
 * assertions read back. tearDown resets Fixture after every test, so each test builds its own
 * files.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.junit.After;
import org.junit.Test;

import com.talmetra.lang.cga.editor.CGAContentAssistProcessor;
import com.talmetra.lang.cga.editor.CGAEditor;

/** Content assist by cursor context, and applying a proposal. */
public class AssistTest {

	@After
	public void tearDown() throws Exception {
		Fixture.reset();
	}

	private static ICompletionProposal[] proposals(CGAEditor editor, int offset) {
		// A fresh processor per call, so no proposal state carries over between offsets.
		return new CGAContentAssistProcessor(editor).computeCompletionProposals(Fixture.viewer(editor), offset);
	}

	private static List<String> names(CGAEditor editor, int offset) {
		List<String> names = new ArrayList<String>();
		for (ICompletionProposal p : proposals(editor, offset))
			names.add(p.getDisplayString());
		return names;
	}

	private static void apply(CGAEditor editor, int offset, String displayPrefix) {
		for (ICompletionProposal p : proposals(editor, offset))
			if (p.getDisplayString().startsWith(displayPrefix)) {
				((ICompletionProposalExtension2) p).apply(Fixture.viewer(editor), (char) 0, 0, offset);
				return;
			}
		// Reached only when no proposal matches; the message lists every display string at that
		// offset, computed a second time.
		throw new AssertionError("no proposal " + displayPrefix + " in " + names(editor, offset));
	}

	private static boolean any(List<String> names, String prefix) {
		for (String n : names)
			if (n.startsWith(prefix))
				return true;
		return false;
	}

	@Test
	public void operationsAndRulesAfterTheArrowAndApplying() throws Exception {
		Fixture.file("lib.cga", Fixture.LIB);
		// The text ends with "Tower --> ", so end is the offset just after the arrow and its
		// space.
		CGAEditor editor = Fixture.open(Fixture.file("main.cga", Fixture.MAIN + "Tower --> "));
		int end = Fixture.text(editor).length();
		List<String> names = names(editor, end);
		assertTrue(names.toString(), any(names, "extrude"));
		assertTrue(names.toString(), any(names, "Roof"));
		// Rules of lib.cga are expected with the "lib." prefix, alongside operations and local
		// rules.
		assertTrue(names.toString(), any(names, "lib.Facade"));
		apply(editor, end, "extrude");
		// Applying the extrude proposal inserts its call directly after the arrow and space,
		// opening parenthesis included.
		assertTrue(Fixture.text(editor), Fixture.text(editor).contains("Tower --> extrude("));
	}

	@Test
	public void versionOnlyWhenMissing() throws Exception {
		CGAEditor editor = Fixture.open(Fixture.file("empty.cga", ""));
		// In an empty file, offset 0 offers a version statement and applying it puts that
		// statement at the very start.
		apply(editor, 0, "version");
		assertTrue(Fixture.text(editor), Fixture.text(editor).startsWith("version \"2023.0\""));
		CGAEditor main = Fixture.openMain();
		// The main file gets no version proposal at the start of its Lot rule.
		assertTrue(!any(names(main, Fixture.text(main).indexOf("Lot -->")), "version"));
	}

	@Test
	public void splitNodesAndAxisValues() throws Exception {
		CGAEditor editor = Fixture.openMain();
		String text = Fixture.text(editor);
		// The offset falls just after the opening brace and space of split(y), where a proposal
		// containing "|" must appear.
		List<String> inBraces = names(editor, text.indexOf("split(y) { ") + "split(y) { ".length());
		assertTrue(inBraces.toString(), inBraces.toString().contains("|"));
		// The offset falls just inside the parentheses of split(, where axis values x and z are
		// expected.
		List<String> axes = names(editor, text.indexOf("split(y)") + "split(".length());
		assertTrue(axes.toString(), any(axes, "x") && any(axes, "z"));
		List<String> selectors = names(editor, text.indexOf("front :"));
		assertTrue(selectors.toString(), any(selectors, "selector : shape |"));
	}

	@Test
	public void annotationsAndFunctions() throws Exception {
		CGAEditor editor = Fixture.open(Fixture.file("a.cga", "version \"2023.0\"\n@\nattr w = 1\nf(x) = \n"));
		String text = Fixture.text(editor);
		List<String> annotations = names(editor, text.indexOf('@') + 1);
		assertTrue(annotations.toString(), !annotations.isEmpty());
		List<String> functions = names(editor, text.indexOf("f(x) = ") + "f(x) = ".length());
		assertTrue(functions.toString(), any(functions, "rand") || any(functions, "sin"));
		// After "f(x) = " an expression is expected, so functions such as rand or sin are offered
		// but the shape operation extrude is not.
		assertTrue(functions.toString(), !any(functions, "extrude"));
	}

	@Test
	public void nothingInAComment() throws Exception {
		CGAEditor editor = Fixture.openMain();
		// The offset of "the lot" lies in a comment, where no proposal at all is expected.
		assertEquals(0, proposals(editor, Fixture.text(editor).indexOf("the lot")).length);
	}
}
