/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.ui;

import org.corebounce.rcp.Log;

/**
 * A runnable whose work may throw: a failure is logged instead of breaking the calling thread
 * (e.g. the display thread's event loop).
 */
public abstract class GuardedRunnable implements Runnable {

	@Override
	public final void run() {
		try {
			runGuarded();
		} catch (Throwable t) {
			Log.get(this).severeNoDialog(t);
		}
	}

	protected abstract void runGuarded() throws Exception;
}
