/*
 * Renames the non-builtin declaration under the cursor, or replaces a rule invocation there.
 * getNode filters the cursor node down to these two cases. isEnabled combines the base handler
 * state with that filter, and execute runs getNode again to choose the branch.
 */
package com.talmetra.lang.cga.commands;

import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.IReferent;
import com.esri.lang.cga.ast.Invocation;
import com.talmetra.lang.cga.editor.CGAModifications;
import com.talmetra.lang.cga.editor.wizards.CGARenameWizard;
import com.talmetra.lang.cga.refactoring.CGARenameProcessor;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ltk.core.refactoring.participants.RenameRefactoring;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardOpenOperation;
import org.eclipse.ui.IWorkbenchWindow;

public class CgaRenameCommand extends AbstractCgaCommand {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		CGANode node = getNode();
		IWorkbenchWindow window = WorkbenchUtilities.getActiveWorkbenchWindow();
		
		if (node instanceof IReferent) {
			if (node != null && window != null) {
				// The CGA rename processor is wrapped in a standard LTK RenameRefactoring, then
				// shown through the CGA wizard on the active window's shell.
				RenameRefactoring fRefactoring = new RenameRefactoring(new CGARenameProcessor((IReferent) node));
				CGARenameWizard wizard = new CGARenameWizard(fRefactoring);
				try { 
					// An InterruptedException from the open operation is swallowed, so the command
					// returns null with nothing applied.
					new RefactoringWizardOpenOperation(wizard).run(window.getShell(), wizard.getDefaultPageTitle());
				} catch (InterruptedException _ignore) { 
					
				}
			}
		} else if (node instanceof Invocation) {
			// getNode lets an Invocation through only when isRule is true, so only rule
			// invocations reach this branch.
			CGAModifications.replaceInvocation((Invocation) node);
		}
		return null;
	}

	@Override
	public boolean isEnabled() {
		if (super.isEnabled() && getNode() != null) {
			return true;
		}
		return false;
	}
	
	private CGANode getNode() {
		CGANode node = getEditorNode();
		// Builtin referents return null here, which disables the command on them.
		if (node instanceof IReferent && !((IReferent) node).isBuiltin()) {
			return node;
		} else if (node instanceof Invocation && ((Invocation) node).isRule()) {
			return node;
		} 
		return null;
	}
	
}
