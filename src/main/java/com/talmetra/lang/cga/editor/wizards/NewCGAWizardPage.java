/*
 * Wizard page that collects a target folder and a file name for a new rule file, and decides
 * whether the wizard may finish. createControl builds the fields, prefills them from the wizard's
 * selection through initialize, and then validates once. Every edit in either text field reruns
 * dialogChanged, including text set by the browse dialog. dialogChanged tests the inputs in a
 * fixed order and reports the first problem through updateStatus. getContainerName and getFileName
 * expose the raw field text.
 */
package com.talmetra.lang.cga.editor.wizards;

import com.esri.lang.cga.ast.CGACommon;
import com.talmetra.ceui.utils.NewFileUtils;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CGABuildState;
import com.talmetra.lang.cga.editor.I18N;

import java.io.File;

import org.corebounce.caf.ControlDecorations;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.script.IScriptableWizard;
import org.corebounce.ui.WorkspaceContainerDialog;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The "New" wizard page allows setting the container for the new file as well
 * as the file name. The page will only accept a file name with the extension
 * that matches the expected one (cga).
 */

public class NewCGAWizardPage extends WizardPage { 

	private Text containerText;

	private Text fileText;

	/**
	 * Constructor for NewCGAWizardPage.
	 */
	public NewCGAWizardPage(ISelection selection) {
		super("wizardPage");
		setTitle(I18N.CGA_RULE_FILE.value());
		setDescription(I18N.THIS_WIZARD_CREATES_A_NEW_CGA_RULE_FILE_WITH_CGA_EXTENSION_THAT_CAN_BE_OPENED_BY_A_CGA_RULE_EDITOR.value());
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		// The grid has three columns: label, text field and browse button. The file-name row
		// leaves its third cell empty.
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 3;
		layout.verticalSpacing = 9;
		Label label = new Label(container, SWT.NULL);
		label.setText(I18N.CONTAINER.value());

		containerText = new Text(container, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		containerText.setLayoutData(gd);
		// Validation reruns on each change, so the message and the Finish state follow the current
		// text.
		containerText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		Button button = new Button(container, SWT.PUSH);
		button.setText(ControlDecorations.BROWSE);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowse();
			}
		});
		label = new Label(container, SWT.NULL);
		label.setText(I18N.FILE_NAME.value());

		fileText = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		fileText.setLayoutData(gd);
		fileText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		// Setting text in initialize already fires the modify listeners. The folder field may stay
		// empty, though, so dialogChanged is also called explicitly to set the first status.
		initialize();
		dialogChanged();
		setControl(container);
		fileText.forceFocus();
		// Selects the name without its four-character .cga suffix. For rule.cga the length is 8,
		// so characters 0 to 4 (rule) are selected, ready to be typed over.
		fileText.setSelection(0, fileText.getText().length()-4); // select filename
	}

	/**
	 * Initializes the container and file name fields from the current selection.
	 */

	private void initialize() {
		// A null result leaves the folder empty and gives the name its default.
		IPath preferredDefaultPath = NewFileUtils.getUniqueFileFromSelection((IScriptableWizard) getWizard(), CEFolder.RULES, "rule", ".cga", false);
		if (containerText.getText().isEmpty() && preferredDefaultPath != null) {
			// The folder is the suggested path minus its last segment, written in portable form.
			containerText.setText(preferredDefaultPath.removeLastSegments(1).toPortableString());
		}
		if (fileText.getText().isEmpty() && preferredDefaultPath != null && preferredDefaultPath.segmentCount() > 0) {
			fileText.setText(preferredDefaultPath.lastSegment());
		} else {
			// Fallback name, used when no suggestion is available.
			fileText.setText("rule.cga");
		}
	}

	/**
	 * Uses a workspace container selection dialog to choose the new value for
	 * the container field.
	 */

	void handleBrowse() {
		// The dialog opens at the folder currently typed.
		String answer = new WorkspaceContainerDialog(
				getShell(), 
				ResourcesPlugin.getWorkspace().getRoot(), 
				getIContainer(),
				false, 
				I18N.SELECT_RULES_FOLDER.value()).openAndGetResult(); 
			
		// A null answer leaves the field unchanged. Otherwise the new text triggers dialogChanged
		// through the modify listener.
		if (answer != null) {
			containerText.setText(answer);
		}
	}
	
	private IContainer getIContainer() {
		return WorkspaceResources.toIContainer(getContainerName(), true);
	}

	/**
	 * Each check returns on the first failure, so the order decides which message is shown. For
	 * example, an empty folder together with an empty name reports only the folder.
	 */
	void dialogChanged() {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource container = root.findMember(new Path(getContainerName()));
		String fileName = getFileName();
		if (NewFileUtils.numOpenProjects() == 0) {
			updateStatus(I18N.CREATE_A_PROJECT_BEFORE_CREATING_A_RULE_FILE.value());
			return;
		}	
		if (getContainerName().length() == 0) {
			updateStatus(I18N.PROJECT_FOLDER_MUST_BE_SPECIFIED.value());
			return;
		}
		// The mask admits only projects and folders, so a file or the workspace root fails here.
		// This check is what makes the IContainer cast below hold.
		if (container == null || (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0) {
			updateStatus(I18N.PROJECT_FOLDER_MUST_EXIST.value());
			return;
		}
		if (!container.isAccessible()) {
			updateStatus(I18N.PROJECT_FOLDER_MUST_BE_WRITABLE.value());
			return;
		}
		if (fileName.length() == 0) {
			updateStatus(I18N.FILE_NAME_MUST_BE_SPECIFIED.value());
			return;
		}
		if (!TextUtilities.isValidWorkspaceFilename(fileName)) {
			updateStatus(I18N.FILE_NAME_MUST_BE_VALID.value());
			return;
		}
		IFile file = ((IContainer)container).getFile(new Path(fileName));
		// Tests the file system rather than the workspace, so a file on disk that the workspace
		// has not picked up is still caught.
		if(file.getLocation().toFile().exists()) {
			updateStatus(I18N.FILE_ALREADY_EXISTS.value());
			return;
		}
		if (!TextUtilities.hasFileExtension(fileName, "cga")) {
			updateStatus(I18N.FILE_EXTENSION_MUST_BE_RuleFile_CGA_EXT.value("cga"));
			return;
		}
		String baseName = TextUtilities.getFileNameWithoutExtension(fileName);
		// Only the base name is scanned. The first forbidden character found becomes the message
		// argument.
		for (char c : CGACommon.INVALID_CHARS_IN_RULE_FILE_NAME) {
			if (baseName.indexOf(c) >= 0) {
				updateStatus(I18N.CHARACTER_NOT_ALLOWED_IN_RULE.value(c));
				return;
			}				
		}
		// Rejects the name when the file that CGABuildState reports as conflicting already exists
		// on disk. Both names go into the message.
		File conflictingFile = CGABuildState.getConflictingFile(file, false);
		if (conflictingFile.exists()) {
			updateStatus(I18N.RULE_FILE_MUST_NOT_COEXIST.value(fileName, conflictingFile.getName()));
			return;
		}
		// A folder outside the rules folder is allowed: this shows only an information message and
		// still completes the page. It is a substring test, so any path that contains that folder
		// name passes.
		if (!getContainerName().contains(CEFolder.RULES.toString())) {
			updateStatusInfo(I18N.RULES_SHOULD_BE_PLACED_IN_THE_PROJECT_RULES_FOLDER.value());
			return;
		}
		
		// All checks passed, so the error is cleared and completion is enabled.
		updateStatus(null);
	}

	private void updateStatus(String message) {
		// A non-null message is an error and blocks completion. Null clears the error and marks
		// the page complete.
		setErrorMessage(message);
		setPageComplete(message == null);
	}
	
	private void updateStatusInfo(String message) {
		setErrorMessage(null);
		setMessage(message, INFORMATION);
		setPageComplete(true);
	}

	public String getContainerName() {
		return containerText.getText();
	}

	public String getFileName() {
		return fileText.getText();
	}
}
