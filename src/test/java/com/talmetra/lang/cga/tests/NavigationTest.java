/*
 * Tests showing a definition, finding references and unused declarations, and renaming, across
 * rule files linked by imports. Commands are run through Fixture.execute with the caret placed by
 * a marker. Search results are collected by listening for the next finished search query and
 * turning its matches into "file: text" strings read from disk. Rename is tested end to end
 * through the command and its dialog. Its processor is also called directly to check name
 * validation and the refusal of files with syntax errors.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.search.ui.IQueryListener;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;

import com.esri.lang.cga.ast.IReferent;
import com.talmetra.lang.cga.editor.CGAEditor;
import com.talmetra.lang.cga.refactoring.CGARenameProcessor;
import com.talmetra.text.cga.CGARefactoringUtils;

/** Show definition, find references, find unused declarations, rename. */
public class NavigationTest {

	private static final String COMMANDS = "com.talmetra.lang.cga.commands.";

	@After
	public void tearDown() throws Exception {
		Fixture.reset();
	}

	/** Runs a search command and gives "file: matched text" of each match. */
	private static List<String> search(String command) throws Exception {
		// One-element array so the anonymous listener can hand the finished query back.
		ISearchQuery[] query = new ISearchQuery[1];
		IQueryListener listener = new IQueryListener() {
			public void queryFinished(ISearchQuery q) {
				query[0] = q;
			}

			public void queryAdded(ISearchQuery q) {
			}

			public void queryRemoved(ISearchQuery q) {
			}

			public void queryStarting(ISearchQuery q) {
			}
		};
		// Registered before the command runs, so a query that finishes quickly is not missed.
		NewSearchUI.addQueryListener(listener);
		Fixture.execute(COMMANDS + command);
		// If no query finishes within ten seconds, query[0] stays null and the next lines throw.
		Fixture.waitFor(() -> query[0] != null);
		NewSearchUI.removeQueryListener(listener);
		AbstractTextSearchResult result = (AbstractTextSearchResult) query[0].getSearchResult();
		List<String> found = new ArrayList<String>();
		for (Object element : result.getElements()) {
			IFile file = (IFile) element;
			// Match offsets are applied to the saved file text, which lines up with the editor
			// only when it has no unsaved changes.
			String text = new String(file.getContents().readAllBytes(), file.getCharset());
			for (Match m : result.getMatches(element))
				found.add(file.getName() + ": " + text.substring(m.getOffset(), m.getOffset() + m.getLength()));
		}
		return found;
	}

	@Test
	public void showDefinitionAcrossAnImport() throws Exception {
		CGAEditor editor = Fixture.openMain();
		// "Facade" occurs in main.cga only as lib.Facade, so the caret is on a reference into the
		// imported file.
		Fixture.caret(editor, "Facade", false);
		Fixture.execute(COMMANDS + "selectDefinition");
		ITextEditor active = (ITextEditor) Fixture.page().getActiveEditor();
		assertEquals("lib.cga", active.getEditorInput().getName());
		String selected = ((ITextSelection) active.getSelectionProvider().getSelection()).getText();
		assertTrue(selected, selected.startsWith("Facade -->"));

		// Show definition made lib.cga the active editor, so main.cga is activated again before
		// the next check.
		Fixture.page().activate(editor);
		Fixture.caret(editor, "extrude", true);
		// A built-in operation such as extrude has no definition in the files, so the command is
		// disabled there.
		assertFalse(Fixture.isEnabled(COMMANDS + "selectDefinition"));
	}

	@Test
	public void findReferencesInImportingFiles() throws Exception {
		Fixture.openMain();
		// A second importer with alias l references both Window and Facade, so the search must
		// pick out only the Facade reference.
		Fixture.file("other.cga", "version \"2023.0\"\nimport l : \"lib.cga\"\nA --> l.Window l.Facade\n");
		CGAEditor lib = Fixture.open(Fixture.project().getFile("rules/lib.cga"));
		// Caret just after "Facade" on its definition head in lib.cga.
		Fixture.caret(lib, "Facade", true);
		List<String> found = search("findReferences");
		assertTrue(found.toString(), found.contains("main.cga: lib.Facade") && found.contains("other.cga: l.Facade"));
		assertFalse(found.toString(), found.toString().contains("Window"));
	}

	@Test
	public void findUnusedDeclarations() throws Exception {
		// used is read by extrude and Mass is referenced by Lot, while spare and Old are never
		// referenced.
		CGAEditor editor = Fixture.open(Fixture.file("a.cga", "version \"2023.0\"\nattr used = 1\nconst spare = 2\nLot --> extrude(used) Mass\nMass --> NIL\nOld --> NIL\n"));
		Fixture.caret(editor, "Lot", false);
		String found = search("findUnusedDeclarations").toString();
		assertTrue(found, found.contains("spare") && found.contains("Old"));
		assertFalse(found, found.contains("used") || found.contains("Mass"));
	}

	@Test
	public void renameUpdatesReferencesInImportingFiles() throws Exception {
		Fixture.openMain();
		CGAEditor lib = Fixture.open(Fixture.project().getFile("rules/lib.cga"));
		Fixture.caret(lib, "Facade", true);
		Fixture.answer(shell -> Fixture.controls(shell, Text.class).get(0).setText("Front"));
		Fixture.execute(COMMANDS + "rename");
		// Lets the refactoring's edits reach the open document before it is read.
		Fixture.spin();
		assertTrue(Fixture.text(lib), Fixture.text(lib).contains("\nFront --> split(x)"));
		IFile main = Fixture.project().getFile("rules/main.cga");
		String text = new String(main.getContents().readAllBytes(), main.getCharset());
		// main.cga is not open, so the change is checked in the file on disk.
		assertTrue(text, text.contains("{ front : lib.Front | side"));
	}

	@Test
	public void renameChecksTheNewNameAndRefusesFilesWithErrors() throws Exception {
		CGAEditor editor = Fixture.openMain();
		Fixture.caret(editor, "Roof -->", false);
		// Built from the node under the caret, here the Roof rule head.
		CGARenameProcessor processor = new CGARenameProcessor((IReferent) editor.getCursorContext().get(CGARefactoringUtils.Position.NODE));
		// A name starting with a digit and a name already used by a rule in the file are fatal;
		// "Top" gives no error at all.
		assertTrue(processor.validateNewElementName("2Roof").hasFatalError());
		assertTrue(processor.validateNewElementName("Wall").hasFatalError());
		assertFalse(processor.validateNewElementName("Top").hasError());

		// The unclosed brace makes the file fail to parse.
		CGAEditor broken = Fixture.open(Fixture.file("broken.cga", "version \"2023.0\"\nA --> split(x) {\nB --> NIL\n"));
		Fixture.caret(broken, "B -->", false);
		// Initial conditions fail fatally for a file with syntax errors, even though the rule B
		// itself is well formed.
		RefactoringStatus status = new CGARenameProcessor((IReferent) broken.getCursorContext().get(CGARefactoringUtils.Position.NODE))
				.checkInitialConditions(new NullProgressMonitor());
		assertTrue(status.hasFatalError());
	}
}
