package com.talmetra.text.cga;

import com.esri.lang.cga.ICGAEnvironment;
import com.esri.lang.cga.ast.CGANode;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.editor.Activator;
import com.talmetra.text.cga.CGARefactoringUtils.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.io.XFile;
import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.PerformChangeOperation;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.text.edits.TextEditGroup;
import org.eclipse.text.undo.DocumentUndoManagerRegistry;
import org.eclipse.text.undo.IDocumentUndoManager;

/**
 * Text edits of rule files, collected per file and applied as one change.
 */
public class CGAChangeCollection {

	private final String title;

	/** true: files are saved after the change as refactorings do; false: open editors are left dirty. */
	private final boolean refactoring;

	private final Map<XFile, MultiTextEdit> edits = new LinkedHashMap<XFile, MultiTextEdit>();

	private final Map<XFile, String> labels = new HashMap<XFile, String>();

	/**
	 * @param title
	 *          name of the change (undo label)
	 * @param refactoring
	 *          true if the edited files are saved unless they were dirty (refactorings), false if the files that
	 *          are open in an editor are left dirty (direct edits)
	 */
	public CGAChangeCollection(String title, boolean refactoring) {
		this.title = title;
		this.refactoring = refactoring;
	}

	/** Inserts text into the environment's file. */
	public void add(CGAFunctionEnvironment env, int offset, Context before, String text, Context after) {
		getEdit(title, env).addChild(CGARefactoringUtils.insert(env.getDocument(), offset, before, text, after));
	}

	/** Replaces the node's text. */
	public void replace(CGANode node, Context before, String text, Context after) {
		getEdit(title, node).addChild(CGARefactoringUtils.replace(node, before, text, after));
	}

	/** Replaces the node's full text. */
	public void replaceFull(CGANode node, Context before, String text, Context after) {
		getEdit(title, node).addChild(CGARefactoringUtils.replaceFull(node, before, text, after));
	}

	/** The root edit of the environment's file. */
	public TextEdit getEdit(String label, ICGAEnvironment env) {
		return getEdit(label, env.getCompilationUnit().getFile());
	}

	/** The root edit of the file that holds the node's text. */
	public TextEdit getEdit(String label, CGANode node) {
		return getEdit(label, node.getReferringFile());
	}

	private MultiTextEdit getEdit(String label, XFile file) {
		labels.putIfAbsent(file, label);
		return edits.computeIfAbsent(file, f -> new MultiTextEdit());
	}

	/** The collected edits as one change of text file changes. */
	public Change getChanges() {
		CompositeChange result = new CompositeChange(title);
		for (Map.Entry<XFile, MultiTextEdit> entry : edits.entrySet()) {
			MultiTextEdit edit = entry.getValue();
			if (!edit.hasChildren())
				continue;
			IFile file = toFile(entry.getKey());
			TextFileChange change = new TextFileChange(file.getName(), file);
			change.setTextType(file.getFileExtension());
			change.setEdit(edit);
			change.addTextEditGroup(new TextEditGroup(labels.get(entry.getKey()), edit.getChildren()));
			if (!refactoring && getBuffer(file) != null)
				change.setSaveMode(TextFileChange.LEAVE_DIRTY);
			result.add(change);
		}
		return result;
	}

	/**
	 * Performs the collected edits on the files (through the documents of the editors they are open in) as one
	 * change, then forgets them.
	 * 
	 * @param monitor
	 *          progress monitor, null for none
	 * @param undoable
	 *          true to make the change one undo step, in the editors of the files and in the refactoring undo
	 *          history
	 */
	public void apply(IProgressMonitor monitor, boolean undoable) {
		if (edits.isEmpty())
			return;
		IProgressMonitor pm = monitor == null ? new NullProgressMonitor() : monitor;
		List<IDocumentUndoManager> undoManagers = new ArrayList<IDocumentUndoManager>();
		if (undoable)
			for (XFile file : edits.keySet()) {
				ITextFileBuffer buffer = getBuffer(toFile(file));
				IDocumentUndoManager undoManager = buffer == null ? null : DocumentUndoManagerRegistry.getDocumentUndoManager(buffer.getDocument());
				if (undoManager != null)
					undoManagers.add(undoManager);
			}
		Change change = getChanges();
		edits.clear();
		labels.clear();
		PerformChangeOperation operation = new PerformChangeOperation(change);
		if (undoable)
			operation.setUndoManager(RefactoringCore.getUndoManager(), title);
		for (IDocumentUndoManager undoManager : undoManagers)
			undoManager.beginCompoundChange();
		try {
			change.initializeValidationData(pm);
			ResourcesPlugin.getWorkspace().run(operation, pm);
			RefactoringStatus status = operation.getValidationStatus();
			if (status != null && status.hasFatalError())
				throw new CoreException(new Status(IStatus.ERROR, Activator.ID, status.getMessageMatchingSeverity(RefactoringStatus.FATAL)));
		} catch (CoreException e) {
			Activator.getDefault().log.severe(title, e);
		} finally {
			for (IDocumentUndoManager undoManager : undoManagers)
				undoManager.endCompoundChange();
			// a performed change is disposed by the operation
			if (!operation.changeExecuted())
				change.dispose();
		}
	}

	private static IFile toFile(XFile file) {
		return (IFile) XFile.getIResource(file);
	}

	/** The file's buffer if the file is open (in an editor), else null. */
	private static ITextFileBuffer getBuffer(IFile file) {
		return FileBuffers.getTextFileBufferManager().getTextFileBuffer(file.getFullPath(), LocationKind.IFILE);
	}
}
