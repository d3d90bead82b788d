/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.editors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

/**
 * Editor helpers: the workspace resource an editor edits, opening editors on files.
 */
public final class EditorUtilities {

	private EditorUtilities() {
	}

	/**
	 * @return the resource edited by the editor, null if none (or no editor)
	 */
	public static IResource getResource(IEditorPart editor) {
		return editor == null ? null : getResource(editor.getEditorInput());
	}

	/**
	 * @return the resource of an editor input (a file editor input or one that adapts to a resource), null if none
	 */
	public static IResource getResource(IEditorInput input) {
		if (input == null)
			return null;
		IFile file = Adapters.adapt(input, IFile.class);
		return file != null ? file : Adapters.adapt(input, IResource.class);
	}

	/**
	 * @return the file edited by the editor, null if it edits no workspace file
	 */
	public static IFile getIFile(IEditorPart editor) {
		IResource resource = getResource(editor);
		return resource instanceof IFile ? (IFile) resource : null;
	}

	/**
	 * Opens the file in its default editor (or brings the open one to the front).
	 */
	public static IEditorPart openEditor(IWorkbenchPage page, IFile file, boolean activate) throws PartInitException {
		return IDE.openEditor(page, file, activate);
	}
}
