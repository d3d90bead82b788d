package com.talmetra.lang.cga.editor.wizards;

import org.eclipse.ltk.core.refactoring.participants.CopyRefactoring;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;

/**
 * Copy refactoring wizard with no user input pages of its own; the dialog opens with only the
 * pages the base wizard supplies.
 */
public class CGACopyWizard extends RefactoringWizard {

	/**
	 * Creates a new copy refactoring wizard.
	 * 
	 * @param refactoring
	 *            the refactoring this wizard is managing
	 */
	public CGACopyWizard(CopyRefactoring refactoring) {
		// Dialog-based UI; the refactoring's name titles both the window and its pages.
		super(refactoring, DIALOG_BASED_USER_INTERFACE);
		setDefaultPageTitle(refactoring.getName());
		setWindowTitle(refactoring.getName());
	}

	/* non java-doc
	 * @see RefactoringWizard#addUserInputPages()
	 */
	protected void addUserInputPages() {
	}
}
