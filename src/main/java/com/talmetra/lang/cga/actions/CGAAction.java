/*
 * Base for workbench actions that act on one node of a CGA syntax tree chosen by the current
 * selection. On each selection change, getNode finds a CGANode in the selection, either as the
 * only element of a structured selection or as the first node under a text selection in the active
 * CGAEditor. The subclass's validate then turns that node into the typed value T, or returns null,
 * which disables the action. Running only reaches the subclass's run once init has supplied a
 * window and a node has been validated, and any Throwable it throws is logged as a warning.
 */
package com.talmetra.lang.cga.actions;

import com.esri.lang.cga.ast.CGANode;
import com.talmetra.lang.cga.editor.Activator;
import com.talmetra.lang.cga.editor.CGACursorContext;
import com.talmetra.lang.cga.editor.CGAEditor;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public abstract class CGAAction<T> extends Action implements IWorkbenchWindowActionDelegate {

    private static final Log log = Activator.getDefault().log;

    /**
     * Last node accepted by validate; a null node from a selection only disables the action and
     * leaves this value unchanged.
     */
    protected T node;

    /**
     * Set by init; while it is null, run does nothing.
     */
    protected IWorkbenchWindow wbWindow = null;

    /**
     * @param text
     * @param description
     */
    public CGAAction(String text, String description) {
        super();
        setText(text);
        setDescription(description);
        // Derives the command id from the runtime class, so each subclass gets its own id.
        setActionDefinitionId(IDUtilities.id(getClass()));
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
     */
    public void dispose() {
        // Nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
     */
    public final void init(IWorkbenchWindow wbWindow) {
        this.wbWindow = wbWindow;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run() {
        // The plain Action entry point is routed through the delegate method, with this action
        // passed as the action.
        run(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public final void run(IAction action) {
        // Throwables are caught and logged here, so a failing subclass never propagates an error
        // to the caller.
        try {
            if (node != null && wbWindow != null) {
                run(action, node, wbWindow);
            }
        } catch (Throwable e) {
            log.warning(e);
        }
    }

    protected abstract void run(IAction action, T node, IWorkbenchWindow wbWindow) throws Throwable;

    /**
     * @param selection
     */
    public static CGANode getNode(ISelection selection) {
        // Takes the structured path only when the selection has exactly one element and that
        // element is a CGANode.
        if (SelectionUtilities.getSize(selection) == 1 && SelectionUtilities.firstElement(selection, CGANode.class) != null) {
            return SelectionUtilities.firstElement(selection, CGANode.class);
        } else {
            IEditorPart editor = WorkbenchUtilities.getActiveEditor();
            if (selection instanceof TextSelection && editor instanceof CGAEditor) {
                TextSelection textSelection = ((TextSelection) selection);
                // Maps the text selection's offset and length to the first node in that range in
                // the editor's CGA environment.
                return CGACursorContext.getFirstNodeInRange(((CGAEditor) editor).getCGAEnvironment(),
                        textSelection.getOffset(), textSelection.getLength());
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the value the subclass works on, or null when the node is not one it handles.
     */
    protected abstract T validate(CGANode node);

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action .IAction, org.eclipse.jface.viewers.ISelection)
     */
    public final void selectionChanged(IAction action, ISelection selection) {
        // A null selection disables the action without looking for a node.
        if (selection == null) {
            action.setEnabled(false);
            return;
        }
        validateAction(action, getNode(selection));
    }

    /**
     * @param action
     * @param node
     */
    public void validateAction(IAction action, CGANode node) {
        // Enabled exactly when validate accepts the node.
        if (node != null) {
            this.node = validate(node);
            action.setEnabled(this.node != null);
        } else {
            action.setEnabled(false);
        }
    }

}
