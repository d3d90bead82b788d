/*
 * Shared helpers that build the workspace and drive the workbench UI from the display thread.
 * project() lazily creates and opens a "city" project with a rules folder, and file() writes rule
 * text into that folder. open() and openMain() put files in the CGA editor, and reset() closes
 * editors and deletes the project so each test starts from nothing. Because tests run on the
 * display thread, spin() and waitFor() pump events so the UI can catch up. answer() schedules a
 * timer that fills in the next modal dialog after the code that opens it blocks, and execute() and
 * isEnabled() go through the command and handler services.
 */
package com.talmetra.lang.cga.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.texteditor.ITextEditor;

import com.talmetra.lang.cga.editor.CGAEditor;

/** Test helper: a project with a rules folder, rule files in it, the CGA editor on them, commands and dialogs. */
final class Fixture {

	static IProject project() throws Exception {
		// Same project name that reset() deletes and that tests hard-code in paths such as
		// "/city/rules/main.cga".
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("city");
		if (!p.exists())
			p.create(null);
		// Opened on every call, since a project that already exists is not known to be open.
		p.open(null);
		IFolder rules = p.getFolder("rules");
		if (!rules.exists())
			rules.create(true, true, null);
		return p;
	}

	/** A file in the project's rules folder with this text. */
	static IFile file(String name, String text) throws Exception {
		// Goes through project() first, so it also creates the project and rules folder when they
		// are missing.
		IFile f = project().getFolder("rules").getFile(name);
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		// An existing file is overwritten in place rather than recreated, so tests can call this
		// repeatedly for the same name.
		if (f.exists())
			f.setContents(in, true, false, null);
		else
			f.create(in, true, null);
		return f;
	}

	/**
	 * A library with two rules, Facade and Window, that other files import under an alias.
	 */
	static final String LIB = "version \"2023.0\"\nFacade --> split(x) { 2 : Window | ~1 : NIL }*\nWindow --> NIL\n";

	/**
	 * Tests place the caret by markers in this text, such as "the lot", "Lot -->", "Roof -->" and
	 * "Facade", so editing it changes what those tests touch.
	 */
	static final String MAIN = "version \"2023.0\"\n"
			+ "import lib : \"lib.cga\"\n"
			+ "attr height = 10\n"
			+ "const floorHeight = 3\n"
			+ "storeys(h) = h / floorHeight\n"
			+ "// the lot\n"
			+ "Lot --> extrude(height) Mass\n"
			+ "Mass --> comp(f) { front : lib.Facade | side : Wall | top : Roof }\n"
			+ "Wall --> split(y) { ~floorHeight : Floor }*\n"
			+ "Floor --> case height > 5 : color(\"#ff0000\") Wall\n"
			+ "\telse : NIL\n"
			+ "Roof --> NIL\n";

	/** lib.cga and main.cga (which imports lib) in the rules folder; main.cga open in the CGA editor. */
	static CGAEditor openMain() throws Exception {
		file("lib.cga", LIB);
		return open(file("main.cga", MAIN));
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static CGAEditor open(IFile f) throws Exception {
		// The file has to open in the CGA editor, otherwise the cast fails.
		CGAEditor editor = (CGAEditor) IDE.openEditor(page(), f, true);
		// Lets the UI work queued by opening run before the caller touches the editor.
		spin();
		return editor;
	}

	/** Puts the caret just before the first occurrence of marker (after it if after is true). */
	static int caret(ITextEditor editor, String marker, boolean after) {
		String text = text(editor);
		// Offsets are into the document text: with marker "Tower --> " and after true, the caret
		// lands just past the trailing space. A marker not in the text makes indexOf give -1, so
		// callers must pass text that is present.
		int offset = text.indexOf(marker) + (after ? marker.length() : 0);
		editor.selectAndReveal(offset, 0);
		return offset;
	}

	static String text(ITextEditor editor) {
		// Reads the editor's document, which includes unsaved edits, unlike reading the file on
		// disk.
		return editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
	}

	static ISourceViewer viewer(ITextEditor editor) {
		// The cast relies on the editor answering this adapter with its source viewer.
		return (ISourceViewer) editor.getAdapter(org.eclipse.jface.text.ITextOperationTarget.class);
	}

	static void spin() {
		Display display = Display.getCurrent();
		// Handles queued events until none is left, without sleeping; Display.getCurrent() is only
		// non-null on the display thread, so callers must be on it.
		while (display.readAndDispatch()) {
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Ten-second limit; on timeout it returns normally, so callers find out only through their
		// own later checks.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			spin();
			// A short sleep between event-pump passes gives background jobs time to progress.
			Thread.sleep(20);
		}
	}

	static void execute(String commandId, String... parameters) throws Exception {
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		StringBuilder s = new StringBuilder(commandId);
		// Parameters alternate id and value: ("c", "p", "IMPORT") serializes to "c(p=IMPORT)"; an
		// odd count would read past the end of the array.
		for (int i = 0; i < parameters.length; i += 2)
			s.append(i == 0 ? "(" : ",").append(parameters[i]).append('=').append(parameters[i + 1]);
		if (parameters.length > 0)
			s.append(')');
		ParameterizedCommand command = commands.deserialize(s.toString());
		// The handler service's current state is the evaluation context used to decide enablement.
		command.getCommand().setEnabled(handlers.getCurrentState()); // as a menu does before it shows the command
		handlers.executeCommand(command, null);
	}

	static boolean isEnabled(String commandId) {
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		ParameterizedCommand c = ParameterizedCommand.generateCommand(commands.getCommand(commandId), null);
		// Same enablement refresh as in execute, so the answer reflects the current selection and
		// active editor.
		c.getCommand().setEnabled(handlers.getCurrentState());
		return c.getCommand().isEnabled();
	}

	/** Answers the next modal dialog with the given code, then presses its default button (OK, Finish). */
	static void answer(Consumer<Shell> answer) {
		Display display = Display.getCurrent();
		Shell main = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// Scheduled before the caller opens the dialog; the timer then fires from inside the
		// dialog's own event loop once it blocks.
		display.timerExec(200, new Runnable() {
			public void run() {
				Shell shell = display.getActiveShell();
				// Until some shell other than the workbench window is active, it polls again every
				// 100 ms, with no time limit.
				if (shell == null || shell == main) {
					display.timerExec(100, this);
					return;
				}
				answer.accept(shell);
				// Requires the dialog to have a default button; a Selection event on it runs its
				// listeners as a click would.
				shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	/** The controls of a kind in a dialog, in their order. */
	static <T extends Control> List<T> controls(Control c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The walk is preorder, so controls come parent first and then children in their order.
		visit(c, x -> {
			if (type.isInstance(x))
				found.add(type.cast(x));
		});
		return found;
	}

	static void visit(Control c, Consumer<Control> visitor) {
		visitor.accept(c);
		// Only composites have children; any other control ends the recursion.
		if (c instanceof org.eclipse.swt.widgets.Composite)
			for (Control child : ((org.eclipse.swt.widgets.Composite) c).getChildren())
				visit(child, visitor);
	}

	static void reset() throws Exception {
		// false discards unsaved editor changes without prompting.
		page().closeAllEditors(false);
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("city");
		// Forced delete with contents also removes the files from disk.
		if (p.exists())
			p.delete(true, true, null);
		// Lets close and delete notifications settle before the next test.
		spin();
	}
}
