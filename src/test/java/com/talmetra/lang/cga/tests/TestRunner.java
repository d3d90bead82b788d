/*
 * Queues the JUnit run of AllTests on the display thread at workbench startup, prints each failure
 * and a pass and fail count, then stops the JVM.
 */
package com.talmetra.lang.cga.tests;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Startup hook of the test fragment (only `./run.sh test` installs it): runs AllTests on the display thread, then exits. */
public class TestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		// Keeps error dialogs from blocking the run while waiting for a user.
		ErrorDialog.AUTOMATED_MODE = true;
		Display display = PlatformUI.getWorkbench().getDisplay();
		// asyncExec moves the run onto the display thread, which the tests need for driving
		// widgets.
		display.asyncExec(() -> {
			Result result = new JUnitCore().run(AllTests.class);
			for (Failure f : result.getFailures()) {
				System.out.println("FAILED " + f.getTestHeader());
				System.out.println(f.getTrace());
			}
			int failed = result.getFailureCount();
			System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
			System.out.flush();
			// halt skips shutdown hooks and workbench close; exit code 0 only when at least one
			// test ran and none failed.
			Runtime.getRuntime().halt(failed == 0 && result.getRunCount() > 0 ? 0 : 1);
		});
	}
}
