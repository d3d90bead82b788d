/*
 * Runs a background search for unused declarations, scoped to the CGA environment of the editor
 * cursor context that is current when the command runs.
 */
package com.talmetra.lang.cga.commands;

import com.talmetra.lang.cga.search.CGASearchQuery;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.search.ui.NewSearchUI;

public class FindUnusedDeclarationsCommand extends AbstractCgaCommand {
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		NewSearchUI.runQueryInBackground(new CGASearchQuery(CGASearchQuery.Search.UNUSED_DECLARATIONS, getEditorCursorContext().getCGAEnvironment()));
		return null;
	}
	
}
