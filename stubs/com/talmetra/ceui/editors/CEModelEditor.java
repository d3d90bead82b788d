/*
 * Stand-in for the city-modelling application's scene editor, which is not served: this workbench has no scene editor
 * (the scene is the plain stand-in scene view), so no editor part is ever of this type and getCurrentCEEditor() finds none.
 */
package com.talmetra.ceui.editors;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

public abstract class CEModelEditor extends EditorPart {

	/** The active scene editor of the active window, null if there is none (always, in this workbench). */
	public static CEModelEditor getCurrentCEEditor() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		IEditorPart editor = page == null ? null : page.getActiveEditor();
		return editor instanceof CEModelEditor ? (CEModelEditor) editor : null;
	}
}
