/*
 * Tests the CGA editor on files opened through Fixture: syntax colours against the preference
 * store, error annotations added and removed by the reconciler, double-click selection, comment
 * toggling, text hovers and the outline page. Fixture.reset runs after every test, so each one
 * starts from fresh files and editors. Changes made asynchronously, such as reconciling, are
 * awaited with Fixture.waitFor before asserting.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.After;
import org.junit.Test;

import com.talmetra.lang.cga.editor.Activator;
import com.talmetra.lang.cga.editor.CGAContentOutlinePage;
import com.talmetra.lang.cga.editor.CGAEditor;
import com.talmetra.text.cga.CGADoubleClickStrategy;

/** Editing (colours, reconciling, double-click, comments, hovers) and the outline. */
public class EditorTest {

	@After
	public void tearDown() throws Exception {
		Fixture.reset();
	}

	@Test
	public void colouredWithThePreferenceColours() throws Exception {
		CGAEditor editor = Fixture.openMain();
		int offset = Fixture.text(editor).indexOf("attr");
		// Takes the style range at the first character of "attr", which must carry the keyword
		// colour stored under CGA_KEYWORD_COLOR.
		StyleRange range = editor.getTextWidget().getStyleRangeAtOffset(offset);
		assertNotNull(range);
		assertEquals(PreferenceConverter.getColor(Activator.getDefault().getPreferenceStore(), "CGA_KEYWORD_COLOR"),
				range.foreground.getRGB());
	}

	@Test
	public void reconcilerMarksAndClearsSyntaxErrors() throws Exception {
		CGAEditor editor = Fixture.openMain();
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		IAnnotationModel model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
		int roof = document.get().indexOf("Roof --> NIL");
		// Inserts an unclosed split block as a whole line before "Roof --> NIL", which must yield
		// at least one error annotation.
		document.replace(roof, 0, "Bad --> split(x) {\n");
		// Reconciling runs in the background, so the test polls until an error annotation appears.
		Fixture.waitFor(() -> errors(model) > 0);
		assertTrue(errors(model) > 0);
		// Deletes exactly the inserted text, same offset and same length, restoring the file so
		// that all error annotations go away.
		document.replace(roof, "Bad --> split(x) {\n".length(), "");
		Fixture.waitFor(() -> errors(model) == 0);
		assertEquals(0, errors(model));
	}

	private static int errors(IAnnotationModel model) {
		int n = 0;
		for (Iterator<Annotation> i = model.getAnnotationIterator(); i.hasNext();)
			if (i.next().getType().endsWith(".error"))
				n++;
		return n;
	}

	@Test
	public void doubleClickSelectsTheIdentifier() throws Exception {
		CGAEditor editor = Fixture.openMain();
		ISourceViewer viewer = Fixture.viewer(editor);
		// Three characters into "floorHeight" puts the caret inside the identifier, not at its
		// edge.
		int offset = Fixture.caret(editor, "floorHeight :", false) + 3;
		viewer.setSelectedRange(offset, 0);
		// The strategy is invoked directly on the viewer without a mouse event, and must widen the
		// empty selection to the whole identifier.
		new CGADoubleClickStrategy().doubleClicked(viewer);
		ITextSelection selection = (ITextSelection) viewer.getSelectionProvider().getSelection();
		assertEquals("floorHeight", selection.getText());
	}

	@Test
	public void toggleCommentAndHovers() throws Exception {
		CGAEditor editor = Fixture.openMain();
		ISourceViewer viewer = Fixture.viewer(editor);
		Fixture.caret(editor, "Roof -->", false);
		editor.getAction("ToggleComment").run();
		// The first toggle prefixes the Roof line with "# ", and the second removes it again.
		assertTrue(Fixture.text(editor).contains("\n# Roof -->"));
		editor.getAction("ToggleComment").run();
		assertTrue(Fixture.text(editor).contains("\nRoof -->"));
		int use = Fixture.text(editor).indexOf("Mass\n");
		// Hovering over the four characters of "Mass" where a newline follows must show text
		// containing its rule definition "Mass -->".
		String hover = editor.getTextHover(viewer).getHoverInfo(viewer, new Region(use, 4));
		assertTrue(hover, hover.contains("Mass -->"));
	}

	@Test
	public void outlineListsTheFileAndOpensItsElements() throws Exception {
		CGAEditor editor = Fixture.openMain();
		Fixture.page().showView(IPageLayout.ID_OUTLINE);
		Fixture.page().activate(editor);
		// Spins the event loop so that the outline view and its tree are built before they are
		// read.
		Fixture.spin();
		CGAContentOutlinePage outline = (CGAContentOutlinePage) editor.getAdapter(IContentOutlinePage.class);
		Tree tree = (Tree) outline.getControl();
		List<String> labels = new ArrayList<String>();
		collect(tree.getItems(), labels);
		String all = labels.toString();
		for (String name : new String[] { "lib", "height", "floorHeight", "storeys", "Lot", "Roof" })
			assertTrue(all, all.contains(name));

		// getTreeViewer is not public on ContentOutlinePage, so reflection is used to get the
		// viewer an OpenEvent needs.
		Method m = org.eclipse.ui.views.contentoutline.ContentOutlinePage.class.getDeclaredMethod("getTreeViewer");
		m.setAccessible(true);
		TreeViewer viewer = (TreeViewer) m.invoke(outline);
		Object roof = find(tree.getItems(), "Roof").getData();
		// Opening the Roof element must select text in the editor that starts with "Roof".
		outline.open(new OpenEvent(viewer, new StructuredSelection(roof)));
		ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
		assertTrue(selection.getText(), selection.getText().startsWith("Roof"));
	}

	private static void collect(TreeItem[] items, List<String> labels) {
		for (TreeItem item : items) {
			labels.add(item.getText());
			// Expands each item before descending, so that the tree viewer has created that item's
			// children and nested labels get collected too.
			item.setExpanded(true);
			collect(item.getItems(), labels);
		}
	}

	/**
	 * Searches depth first and returns the first item whose label starts with the given text, null
	 * if none does.
	 */
	private static TreeItem find(TreeItem[] items, String label) {
		for (TreeItem item : items) {
			if (item.getText().startsWith(label))
				return item;
			TreeItem found = find(item.getItems(), label);
			if (found != null)
				return found;
		}
		return null;
	}
}
