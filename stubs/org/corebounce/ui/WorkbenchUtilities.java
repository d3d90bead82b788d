/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * The workbench's active window, page, part, editor and shell; null where there is none
 * (no workbench running, no window, page or part).
 */
public final class WorkbenchUtilities {

	private WorkbenchUtilities() {
	}

	/**
	 * @return the active window, or (off the display thread, where the workbench knows none) its first window
	 */
	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		if (!PlatformUI.isWorkbenchRunning())
			return null;
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0)
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		return window;
	}

	private static IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		return window == null ? null : window.getActivePage();
	}

	public static IWorkbenchPart getActivePart() {
		IWorkbenchPage page = getActivePage();
		return page == null ? null : page.getActivePart();
	}

	public static IEditorPart getActiveEditor() {
		IWorkbenchPage page = getActivePage();
		return page == null ? null : page.getActiveEditor();
	}

	/**
	 * @return the shell of the active window, else the display's active shell
	 */
	public static Shell getActiveShell() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		if (window != null && window.getShell() != null)
			return window.getShell();
		Display display = Display.getCurrent();
		return display == null ? null : display.getActiveShell();
	}
}
