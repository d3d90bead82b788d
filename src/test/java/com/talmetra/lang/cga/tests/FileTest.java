/*
 * Exercises the new-rule-file wizard and the workspace move and rename refactorings on rule files,
 * all against the "city" project that Fixture builds on demand. The wizard test types into the
 * dialog's Text fields and checks the page's error and info messages after each edit. It then
 * finishes the wizard and checks the created file and the editor it opened. The refactoring test
 * builds LTK descriptors through their registered contributions, runs them with all condition
 * checks, then reads the importing files back from disk. tearDown resets the workspace after each
 * test, so each one starts from an empty project.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ltk.core.refactoring.CheckConditionsOperation;
import org.eclipse.ltk.core.refactoring.PerformRefactoringOperation;
import org.eclipse.ltk.core.refactoring.RefactoringContribution;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringDescriptor;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.resource.MoveResourcesDescriptor;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceDescriptor;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

import com.talmetra.lang.cga.editor.CGAEditor;
import com.talmetra.lang.cga.editor.wizards.NewCGAWizard;
import com.talmetra.lang.cga.editor.wizards.NewCGAWizardPage;

/** The new rule file wizard, and moving or renaming an imported rule file. */
public class FileTest {

	@After
	public void tearDown() throws Exception {
		// Closes editors without saving and deletes the project, so the next call to
		// Fixture.project() recreates it empty.
		Fixture.reset();
	}

	private static String contents(IFile file) throws Exception {
		// Reads the file as stored in the workspace, decoded with its own charset, not an editor's
		// document; this is how the tests check what a wizard or refactoring wrote to disk.
		return new String(file.getContents().readAllBytes(), file.getCharset());
	}

	@Test
	public void newRuleFileWizard() throws Exception {
		// lib.cga must already exist in rules so that typing "lib.cga" into the name field
		// triggers the duplicate check below.
		Fixture.file("lib.cga", Fixture.LIB);
		NewCGAWizard wizard = new NewCGAWizard();
		// The project as selection is what gives the page its default container, which the next
		// assertions expect to be the rules folder.
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(Fixture.project()));
		WizardDialog dialog = new WizardDialog(Fixture.page().getWorkbenchWindow().getShell(), wizard);
		// create() builds the page controls without opening the dialog modally, so the test keeps
		// running on the display thread and can type into the fields.
		dialog.create();
		NewCGAWizardPage page = (NewCGAWizardPage) wizard.getPages()[0];
		assertEquals("/city/rules", page.getContainerName());
		assertEquals("rule.cga", page.getFileName());
		assertNull(page.getErrorMessage());

		// Relies on the container field coming before the name field in the preorder walk of
		// Fixture.controls; a layout that reorders them would swap the two.
		List<Text> fields = Fixture.controls(dialog.getShell(), Text.class);
		Text container = fields.get(0), name = fields.get(1);
		name.setText("lib.cga");
		assertEquals("File already exists.", page.getErrorMessage());
		name.setText("lib.txt");
		assertEquals("File extension must be \"cga\".", page.getErrorMessage());
		name.setText("lib.cgb");
		// A file with the same base name and a .cgb extension makes "tower.cga" conflict, which
		// the next assertion checks only by the message prefix.
		Fixture.project().getFolder("rules").getFile("tower.cgb").create(new java.io.ByteArrayInputStream(new byte[0]), true, null);
		name.setText("tower.cga");
		assertTrue(page.getErrorMessage(), page.getErrorMessage().startsWith("Rule file tower.cga must not coexist"));
		// A container that does not exist in the workspace is rejected even though the file name
		// is valid.
		container.setText("/city/missing");
		assertEquals("Project folder must exist.", page.getErrorMessage());
		container.setText("/city");
		// The project root with a fresh name gives no error, only an informational message toward
		// the rules folder, so the page stays finishable.
		name.setText("tower2.cga");
		assertNull(page.getErrorMessage());
		assertEquals("Rules should be placed in the project's rules folder.", page.getMessage());

		container.setText("/city/rules");
		assertTrue(wizard.performFinish());
		dialog.close();
		// The editor may open after performFinish returns, so the test pumps events until it is
		// active; if the wait times out, the cast below fails instead.
		Fixture.waitFor(() -> Fixture.page().getActiveEditor() instanceof CGAEditor);
		IFile file = Fixture.project().getFile("rules/tower2.cga");
		assertEquals("version \"2023.0\"\n\n", contents(file));
		CGAEditor editor = (CGAEditor) Fixture.page().getActiveEditor();
		assertEquals("tower2.cga", editor.getEditorInput().getName());
		// The caret sits at the end of the new text, past the blank line: 16 characters for the
		// version line plus 2 newlines gives offset 18.
		assertEquals(contents(file).length(), editor.getTextWidget().getCaretOffset());
	}

	@Test
	public void movingAndRenamingRewritesImports() throws Exception {
		Fixture.file("lib.cga", Fixture.LIB);
		IFile main = Fixture.file("main.cga", Fixture.MAIN);
		// A second importer with a different alias, l, checks that the rewrite keeps each file's
		// own alias and changes only the path.
		IFile other = Fixture.file("other.cga", "version \"2023.0\"\nimport l : \"lib.cga\"\nA --> l.Window\n");
		IFolder sub = Fixture.project().getFolder("rules/sub");
		// The destination folder has to exist before the move runs.
		sub.create(true, true, null);

		MoveResourcesDescriptor move = (MoveResourcesDescriptor) descriptor(MoveResourcesDescriptor.ID);
		move.setResourcesToMove(new IResource[] { Fixture.project().getFile("rules/lib.cga") });
		move.setDestination(sub);
		// Without reference updating, the move would leave the import paths as they were and both
		// assertions below would fail.
		move.setUpdateReferences(true);
		perform(move);
		// Import paths are relative to the importing file's folder, so moving lib.cga one level
		// down turns "lib.cga" into "sub/lib.cga".
		assertTrue(contents(main), contents(main).contains("import lib : \"sub/lib.cga\""));
		assertTrue(contents(other), contents(other).contains("import l : \"sub/lib.cga\""));

		RenameResourceDescriptor rename = (RenameResourceDescriptor) descriptor(RenameResourceDescriptor.ID);
		// Targets the file at the location the move gave it, so this step depends on the move
		// having succeeded.
		rename.setResourcePath(sub.getFile("lib.cga").getFullPath());
		rename.setNewName("facades.cga");
		rename.setUpdateReferences(true);
		perform(rename);
		assertTrue(contents(main), contents(main).contains("import lib : \"sub/facades.cga\""));
		assertTrue(contents(other), contents(other).contains("import l : \"sub/facades.cga\""));
	}

	/**
	 * Descriptors come from the contribution registered under the refactoring id, and callers cast
	 * the result to the matching descriptor type.
	 */
	private static RefactoringDescriptor descriptor(String id) {
		RefactoringContribution contribution = RefactoringCore.getRefactoringContribution(id);
		return contribution.createDescriptor();
	}

	private static void perform(RefactoringDescriptor descriptor) throws Exception {
		// Collects problems from creating the refactoring; only the condition status after running
		// is asserted.
		RefactoringStatus status = new RefactoringStatus();
		PerformRefactoringOperation op = new PerformRefactoringOperation(descriptor.createRefactoring(status),
				CheckConditionsOperation.ALL_CONDITIONS);
		// Runs the condition checks and the change together; a fatal condition stops the change,
		// and the next assertion reports it with the status text as message.
		op.run(new NullProgressMonitor());
		assertTrue(op.getConditionStatus().toString(), !op.getConditionStatus().hasFatalError());
	}
}
