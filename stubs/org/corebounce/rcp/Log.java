/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.rcp;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Logger of one owner class: writes to the Eclipse log of the owner's bundle, or to System.err outside OSGi.
 * {@link #severe(String, Throwable)} also shows an error dialog when a workbench runs
 * (suppressed by {@link ErrorDialog#AUTOMATED_MODE}).
 */
public final class Log {

	private final Class<?> owner;

	private Log(Class<?> owner) {
		this.owner = owner;
	}

	/**
	 * @param owner the logging object, or its class
	 */
	public static Log get(Object owner) {
		return new Log(owner instanceof Class ? (Class<?>) owner : owner.getClass());
	}

	public void severe(String message, Throwable t) {
		final IStatus status = log(IStatus.ERROR, message, t);
		if (PlatformUI.isWorkbenchRunning()) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(
					() -> ErrorDialog.openError(WorkbenchUtilities.getActiveShell(), "Error", message, status));
		}
	}

	public void severeNoDialog(Throwable t) {
		log(IStatus.ERROR, messageOf(t), t);
	}

	public void warning(Throwable t) {
		log(IStatus.WARNING, messageOf(t), t);
	}

	private static String messageOf(Throwable t) {
		return t.getMessage() != null ? t.getMessage() : t.toString();
	}

	private IStatus log(int severity, String message, Throwable t) {
		Bundle bundle = FrameworkUtil.getBundle(owner);
		IStatus status = new Status(severity, bundle != null ? bundle.getSymbolicName() : owner.getName(),
				owner.getName() + ": " + message, t);
		if (bundle != null && Platform.isRunning()) {
			Platform.getLog(bundle).log(status);
		} else {
			System.err.println((severity == IStatus.ERROR ? "SEVERE " : "WARNING ") + status.getMessage());
			if (t != null)
				t.printStackTrace();
		}
		return status;
	}
}
