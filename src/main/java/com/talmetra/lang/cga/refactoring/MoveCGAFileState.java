/*
 * Holds the state shared by a refactoring participant that moves or renames a CGA file and
 * rewrites the import paths that point at it. A move is turned into rename arguments whose new
 * name is the destination path relative to the rules folder, so both cases share one code path.
 * checkConditions must run before createChange, because it fills the change collection that
 * createChange returns.
 */
package com.talmetra.lang.cga.refactoring;

import com.esri.lang.cga.ast.Import;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;
import com.talmetra.lang.cga.CGAEnvironment;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.editor.I18N;
import com.talmetra.text.cga.CGAChangeCollection;
import com.talmetra.text.cga.CGARefactoringUtils;

import java.util.Set;

import org.corebounce.io.XFile;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.MoveArguments;
import org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant;
import org.eclipse.ltk.core.refactoring.participants.RenameArguments;

public class MoveCGAFileState {

	String label;
	XFile source;
	RenameArguments renameArg;
	/**
	 * Stays null until checkConditions runs.
	 */
	CGAChangeCollection changes;
	
	public MoveCGAFileState(XFile source, String label, RenameArguments renameArg) {
		this.source = source;
		this.label = label;
		this.renameArg = renameArg;
	}
	
	public MoveCGAFileState(XFile resource, String label, MoveArguments arg) {
		this(resource, label, new RenameArguments(
				getNewName(arg, resource),
				arg.getUpdateReferences()));
	}
	
	/**
	 * Builds the rules-relative path of a file with the same name inside the destination, which
	 * must be a folder.
	 */
	private static String getNewName(MoveArguments arg, XFile source) {
		return CEProjectFolders.toString(
			CEFolder.RULES,
			XFile.getIResource(source),
			((IFolder) arg.getDestination()).getFile(source.getName()) );
	}

	/**
	 * Collects edits for the imports in all dependent files if "Update references" is true.
	 */
	public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
		RefactoringStatus status = new RefactoringStatus();
		try {
			// A fresh collection on each call discards any edits from an earlier check.
			this.changes = new CGAChangeCollection(getName(), true);
			if (renameArg.getUpdateReferences()) {
				Set<XFile> files = CGAGlobalBuildState.getDefault().getDependentFiles(source);
				for (XFile f : files)
					if (TextUtilities.hasFileExtension((IFile) XFile.getIResource(f), new String[] {"cga"})) {
						try {
							CGAEnvironment env = CGAGlobalBuildState.getDefault().getCGAEnvironment(f);
							for (Import imp : env.getLocalImports()) {
								// Only imports that resolve to the moved file are touched; their
								// path text, bounded by whitespace, becomes the new name in double
								// quotes.
								if (source.equals(imp.getFile())) {
									changes.getEdit(getName(), env).addChild(
										CGARefactoringUtils.replace(imp.getPath(), 
											CGARefactoringUtils.Context.WHITESPACE, 
											"\"" + renameArg.getNewName() + "\"", CGARefactoringUtils.Context.WHITESPACE));
								}
							}
						} catch (Throwable e) {
							// A failure in one file is recorded as a severe error, and scanning
							// goes on with the next file.
							CGARefactoringUtils.severe(status, e);
						}
					}
			}
			return status;
		}
		finally {
			pm.done();
		}
	}
	
	public Change createChange(RefactoringParticipant p, IProgressMonitor pm) throws CoreException, OperationCanceledException {
		try {
			pm.beginTask(I18N.CREATING_CHANGE_.value(), 1);
			// Returns the edits gathered by checkConditions.
			return changes.getChanges();
		} finally {
			pm.done();
		}
	}

	public String getName() {
		return label;
	}

}
