/*
 * Provides the dialog for renaming a CGA element: the wizard fetches the CGARenameProcessor from
 * its RenameRefactoring and adds one input page bound to it. The page shows a name field and an
 * update-references checkbox, both filled from the processor's current values. Each name edit or
 * checkbox toggle asks the processor to validate the name, and the result decides whether the page
 * is complete. The field values are written back into the processor only when the user finishes or
 * moves to the next page.
 */
package com.talmetra.lang.cga.editor.wizards;

import com.talmetra.lang.cga.editor.I18N;
import com.talmetra.lang.cga.refactoring.CGARenameProcessor;

import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.Managed;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ltk.core.refactoring.participants.RenameRefactoring;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.ltk.ui.refactoring.UserInputWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CGARenameWizard extends RefactoringWizard {

	/**
	 * Creates a new rename refactoring wizard
	 * 
	 * @param refactoring
	 *            the refactoring this wizard is managing
	 */
	public CGARenameWizard(RenameRefactoring refactoring) {
		super(refactoring, DIALOG_BASED_USER_INTERFACE);
		setDefaultPageTitle(refactoring.getName());
		setWindowTitle(refactoring.getName());
	}

	/* non java-doc
	 * @see RefactoringWizard#addUserInputPages()
	 */
	@Override 
	protected void addUserInputPages() {
		// The processor comes from the refactoring's adapter rather than a field, so the page
		// works on the same processor that the refactoring runs.
		CGARenameProcessor refactoringProcessor = getRefactoring().getAdapter(
				CGARenameProcessor.class);
		addPage(new RenameResourceRefactoringConfigurationPage(refactoringProcessor));
	}

	//---- Input page -----------------------------------------------------------------

	private static class RenameResourceRefactoringConfigurationPage extends UserInputWizardPage {

		private final CGARenameProcessor refactoringProcessor;
		private final Managed<Text> nameUI = new Managed<Text>();
		private final Managed<Button> updateUI = new Managed<Button>();

		public RenameResourceRefactoringConfigurationPage(CGARenameProcessor refactoringProcessor) {
			super("RenameResourceRefactoringInputPage"); //$NON-NLS-1$
			this.refactoringProcessor = refactoringProcessor;
		}

		public void createControl(Composite parent) {
			Composite container = new Composite(parent, SWT.NONE);
			// Two columns: the label and the text field share the first row.
			container.setLayout(new GridLayout(2, false));
			container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			container.setFont(parent.getFont());

			// Create UI
			Label label = new Label(container, SWT.NONE);
			label.setText(I18N.NAME.value());
			label.setLayoutData(new GridData());
			
			nameUI.set(new Text(container, SWT.BORDER));
			nameUI.get().setText(refactoringProcessor.getNewName());
			nameUI.get().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			nameUI.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent event) {
					validatePage();
				}
			});
			// Selecting the whole prefilled name lets the first keystroke replace it.
			nameUI.get().selectAll();

			updateUI.set(new Button(container, SWT.CHECK));
			updateUI.get().setText(I18N.UPDATE_REFERENCES.value());
			// Spans both columns so the checkbox sits alone on the second row.
			updateUI.get().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
			updateUI.get().setSelection(refactoringProcessor.getUpdateReferences());
			updateUI.addSelectionListener(new DefaultSelectionListener() {
				public void widgetSelected(SelectionEvent event) { 
					validatePage();
				}
			});

			// done
			setPageComplete(false);
			// The page starts incomplete even when the prefilled name is valid, so Finish stays
			// disabled until the user edits the name or toggles the checkbox.
			setControl(container);
		}

		@Override
		public void setVisible(boolean visible) {
			if (visible) {
				// Focus is set each time the page is shown, so the selected name can be typed over
				// at once.
				nameUI.get().setFocus();
			}
			super.setVisible(visible);
		}

		protected final void validatePage() {
			String newName = nameUI.get().getText();
			// The processor's verdict alone decides completeness; the checkbox state plays no part
			// in it.
			setPageComplete(refactoringProcessor.validateNewElementName(newName)); 
		}

		@Override
		protected boolean performFinish() {
			// Copies the field values into the processor before the base class runs the
			// refactoring, so it uses the name the user typed.
			initializeRefactoring();
			storeSettings();
			return super.performFinish();
		}

		@Override
		public IWizardPage getNextPage() {
			// The same copy happens here, so any later page sees the current input.
			initializeRefactoring();
			storeSettings();
			return super.getNextPage();
		}

		private void storeSettings() {
		}

		private void initializeRefactoring() {
			refactoringProcessor.setNewName(nameUI.get().getText());
			refactoringProcessor.setUpdateReferences(updateUI.get().getSelection());
		}
	}
}
