/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.ui;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * Lets the user choose a project or folder of the workspace.
 */
public class WorkspaceContainerDialog extends ContainerSelectionDialog {

	/**
	 * @param root the workspace root, preselected when there is no {@code initial} container
	 * @param initial container preselected, may be null
	 * @param allowNewContainerName whether the user may type the path of a container that does not exist yet
	 */
	public WorkspaceContainerDialog(Shell shell, IWorkspaceRoot root, IContainer initial, boolean allowNewContainerName,
			String message) {
		super(shell, initial != null ? initial : root, allowNewContainerName, message);
		showClosedProjects(false);
	}

	/**
	 * Opens the dialog.
	 * 
	 * @return the chosen container's workspace path ("/project/folder"), null if cancelled
	 */
	public String openAndGetResult() {
		if (open() != Window.OK)
			return null;
		Object[] result = getResult();
		return result == null || result.length == 0 ? null : result[0].toString();
	}
}
