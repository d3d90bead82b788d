/*
 * Static helpers that command handlers use to find the active CGA editor, its cursor context and
 * the syntax node under the cursor, and to open the editor for the file that defines a node. The
 * lookups chain: getEditorNode calls getEditorCursorContext, which calls getEditor. Each step
 * returns null when the step before it gave nothing, so subclasses only need one null check on the
 * final result.
 */
package com.talmetra.lang.cga.commands;

import com.esri.lang.cga.ast.CGANode;
import com.talmetra.lang.cga.editor.Activator;
import com.talmetra.lang.cga.editor.CGACursorContext;
import com.talmetra.lang.cga.editor.CGAEditor;
import com.talmetra.text.cga.CGARefactoringUtils;

import org.corebounce.editors.EditorUtilities;
import org.corebounce.io.XFile;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

public abstract class AbstractCgaCommand extends AbstractHandler {

	protected static CGANode getEditorNode() {
		CGACursorContext cursorContext = getEditorCursorContext();
		return cursorContext == null ? null : cursorContext.get(CGARefactoringUtils.Position.NODE);
	}
	
	protected static CGACursorContext getEditorCursorContext() {
		CGAEditor editor = getEditor();
		return editor == null ? null : editor.getCursorContext();
	}
	
	protected static CGAEditor getEditor() {
		try {
			// If the active editor is not a CGAEditor, the cast fails and the exception becomes
			// null, so callers treat that case as "no CGA editor". A null active editor casts to
			// null without throwing.
			return (CGAEditor)WorkbenchUtilities.getActiveEditor();
		} catch (ClassCastException e) {
			return null;
		}
	}
	
	protected static IEditorPart getEditor(CGANode p_node) {
		IWorkbenchWindow window = WorkbenchUtilities.getActiveWorkbenchWindow();
		try {
			// Opens the file returned by the node's getDefiningFile in the active page. A
			// PartInitException is logged and the method returns null.
			return EditorUtilities.openEditor(window.getActivePage(), (IFile) XFile.getIResource(p_node.getDefiningFile()), true);
		} catch (PartInitException e) {
			Activator.getDefault().log.severe(e.getMessage(), e);
		}
		return null;
	}
	
}
