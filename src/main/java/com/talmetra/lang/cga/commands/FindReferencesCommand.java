/*
 * Starts a background search for references to the declaration related to the cursor. getNode maps
 * the cursor node to an IReferent, and isEnabled turns the command off when it finds none.
 */
package com.talmetra.lang.cga.commands;

import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.IReferent;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Reference;
import com.esri.lang.cga.ast.StrLiteral;
import com.talmetra.lang.cga.search.CGASearchQuery;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.search.ui.NewSearchUI;

public class FindReferencesCommand extends AbstractCgaCommand {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		getNode();
		NewSearchUI.runQueryInBackground(new CGASearchQuery(CGASearchQuery.Search.REFERENCES, getNode()));
		return null;
	}

	@Override
	public boolean isEnabled() {
		if (super.isEnabled() && getNode() != null) {
			return true;
		}
		return false;
	}
	
	private static IReferent getNode() {
		CGANode node = getEditorNode();
		// A string literal inside an Import is the imported path, so the search targets the Import
		// itself.
		if (node instanceof StrLiteral && node.getParentNode() instanceof Import) {
			return (IReferent) node.getParentNode();
		} else if (node instanceof IReferent) {
			return (IReferent) node;
		} else if (node instanceof Reference && !((Reference) node).isBuiltin()) {
			// If a non-builtin reference has no first referent, the result is null and the command
			// is disabled.
			return ((Reference) node).getFirstReferent();
		}
		return null;
	}
}
