/*
 * Shows a CGA environment as an expandable tree in an Eclipse outline page for one editor. Viewer
 * setup, drag-and-drop and open events are handed to CGAInspector, and creating the control asks
 * the editor to update its model.
 */
package com.talmetra.lang.cga.editor;

import com.esri.lang.cga.ICGAEnvironment;
import com.talmetra.lang.cga.inspectors.CGAInspector;
import com.talmetra.text.cga.ICGAEditor;

import org.corebounce.ui.SelectionUtilities;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

public class CGAContentOutlinePage extends ContentOutlinePage implements DragSourceListener, IOpenListener {

	private ICGAEditor editor;

	public CGAContentOutlinePage(ICGAEditor editor) {
		this.editor = editor;
	}

	public void setOutline(ICGAEnvironment input) {
		setOutline(getTreeViewer(), input);
	}

	public void setOutline(TreeViewer viewer, ICGAEnvironment input) {
		if (viewer != null) {
			// The viewer is prepared, and this page added as open listener, only when the input
			// changes; otherwise only the expansion below runs.
			if (viewer.getInput() != input) {
				CGAInspector.prepareViewer(viewer, this, input);
				viewer.addOpenListener(this);
			}
			// Redraw is suspended while expanding two levels so the tree paints once, and finally
			// re-enables it even if expansion throws.
			try {
				viewer.getControl().setRedraw(false);
				viewer.expandToLevel(2);
			} finally {
				viewer.getControl().setRedraw(true);
			}
		}
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		// Runs after super.createControl, so the tree viewer already exists when the editor
		// updates its model.
		editor.updateModel();
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// multiple selections are not supported by the outline; clear them
		if (SelectionUtilities.getSize(event) > 1)
			setSelection(StructuredSelection.EMPTY);
		else
			super.selectionChanged(event);
	}

	public void dragFinished(DragSourceEvent event) {
		CGAInspector.dragFinished(getTreeViewer(), event);
	}

	public void dragSetData(DragSourceEvent event) {
		CGAInspector.dragSetData(getTreeViewer(), event);
	}

	public void dragStart(DragSourceEvent event) {
		CGAInspector.dragStart(getTreeViewer(), event);
	}

	/**
	 * Opening a node goes to CGAInspector with the editor rather than the viewer.
	 */
	public void open(OpenEvent event) {
		CGAInspector.open(editor, event);
	}
}
