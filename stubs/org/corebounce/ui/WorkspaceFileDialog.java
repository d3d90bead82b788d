/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.ui;

import java.util.Arrays;

import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Lets the user choose files of the workspace with given extensions in a tree of the open projects and folders.
 */
public class WorkspaceFileDialog extends ElementTreeSelectionDialog {

	/**
	 * @param style {@link SWT#SINGLE} for one file, {@link SWT#MULTI} for several
	 * @param root the workspace root, the tree's input
	 * @param initial container preselected (and revealed), may be null
	 * @param extensions the file extensions shown, without '.'
	 */
	public WorkspaceFileDialog(Shell shell, int style, String title, IWorkspaceRoot root, IContainer initial,
			final String[] extensions) {
		super(shell, new WorkbenchLabelProvider(), new WorkbenchContentProvider());
		setTitle(title);
		setMessage(title);
		setInput(root);
		setAllowMultiple((style & SWT.MULTI) != 0);
		setComparator(new ViewerComparator());
		addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parent, Object element) {
				if (element instanceof IProject)
					return ((IProject) element).isOpen();
				if (element instanceof IContainer)
					return true;
				return element instanceof IFile && TextUtilities.hasFileExtension((IFile) element, extensions);
			}
		});
		setValidator(selection -> selection.length > 0 && Arrays.stream(selection).allMatch(IFile.class::isInstance)
				? Status.OK_STATUS
				: new Status(IStatus.ERROR, PlatformUI.PLUGIN_ID, ""));
		if (initial != null)
			setInitialSelection(initial);
	}

	/**
	 * @return the (first) chosen file, null if none was chosen
	 */
	public Object getSingleResult() {
		return getFirstResult();
	}
}
