/*
 * Lets an Eclipse rename refactoring handle CGA rule files. When the renamed element is an IFile
 * that RuleFile recognises as CGA, initialize builds a MoveCGAFileState, and the condition check,
 * change creation and name all delegate to it. Those methods depend on initialize having stored
 * that state first.
 */
package com.talmetra.lang.cga.refactoring;

import com.esri.prt.clients.ce.RuleFile;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;
import com.talmetra.lang.cga.editor.I18N;

import org.corebounce.io.XFile;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameArguments;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

public class RenameCGAFileParticipant extends RenameParticipant {

	/**
	 * Set only by initialize, and stays null when the element is rejected.
	 */
	private MoveCGAFileState state;
	
	@Override
	public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
		return state.checkConditions(pm, context);
	}
	
	@Override
	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		return state.createChange(this, pm);
	}
	
	@Override
	public String getName() {
		return state.getName();
	}

	@Override
	protected boolean initialize(Object element) {
		if (element instanceof IFile && RuleFile.isCGAFile(XFile.get((IFile)element))) {
			// The new name is resolved in the old file's parent folder, so a rename never moves
			// the file elsewhere. CEProjectFolders.toString receives the rules folder, the old
			// file and that sibling file, and its result replaces the plain new name in the
			// RenameArguments given to the state.
			this.state = new MoveCGAFileState(
					XFile.get((IFile)element),
					I18N.RENAMING_TextUtilities_toString_element
						.value(TextUtilities.toString(element)),
					new RenameArguments(CEProjectFolders.toString(CEFolder.RULES, (IFile) element,
						((IFile) element).getParent().getFile(new Path(getArguments().getNewName()))), getArguments().getUpdateReferences()));
			return true;
		} else {
			// Returning false makes LTK drop this participant for anything that is not a CGA file.
			return false;
		}
	}

}
