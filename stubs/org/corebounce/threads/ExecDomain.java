/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.threads;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Threads that tasks run on.
 */
public enum ExecDomain {

	/** The SWT display (user interface) thread. */
	SWT;

	/**
	 * Runs the task in this domain; {@link Exec#SYNC} on the display thread itself runs it at once.
	 */
	public void schedule(Runnable task, Exec exec) {
		Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
		if (exec == Exec.ASYNC)
			display.asyncExec(task);
		else if (display.getThread() == Thread.currentThread())
			task.run();
		else
			display.syncExec(task);
	}
}
