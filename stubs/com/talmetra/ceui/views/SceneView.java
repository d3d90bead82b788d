/*
 * Stand-in for the city-modelling application's scene and shape tree views, which are not served: a plain table of the
 * current scene's shapes with their rule file and start rule; selecting rows selects the shapes in the scene.
 */
package com.talmetra.ceui.views;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class SceneView extends ViewPart {

	public static final String ID = "com.talmetra.ceui.sceneView";

	private CEModel model;
	private TableViewer viewer;
	private boolean updating;

	/** Shows the scene's selection in the table. */
	private final ISelectionChangedListener modelSelectionListener = e -> inUI(
			() -> show(new StructuredSelection(model.getSelectionProvider().getSelectedObjects())));

	/** Shows changed assignments. */
	private final Runnable modelChangeListener = () -> inUI(() -> viewer.refresh());

	@Override
	public void createPartControl(Composite parent) {
		model = CEModelProvider.getDefault().getCurrentModel();
		viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		addColumn("Shape", 120, 0);
		addColumn("Rule File", 260, 1);
		addColumn("Start Rule", 120, 2);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setInput(model.getDerivables());
		show(new StructuredSelection(model.getSelectionProvider().getSelectedObjects()));
		viewer.addSelectionChangedListener(e -> {
			if (!updating) {
				model.getSelectionProvider().setSelectedObjects(((IStructuredSelection) e.getSelection()).toArray());
			}
		});
		model.getSelectionProvider().addSelectionChangedListener(modelSelectionListener);
		model.addChangeListener(modelChangeListener);
		getSite().setSelectionProvider(viewer);
	}

	private void addColumn(String title, int width, int index) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				IDerivable d = (IDerivable) element;
				String text = index == 0 ? d.getName() : index == 1 ? d.getRuleBase() : d.getStartRule();
				return text == null ? "" : text;
			}
		});
	}

	/** Runs the update now on the display thread, else later on it; not after the table is disposed. */
	private void inUI(Runnable update) {
		Display display = PlatformUI.getWorkbench().getDisplay();
		Runnable guarded = () -> {
			if (!viewer.getControl().isDisposed()) {
				update.run();
			}
		};
		if (Display.getCurrent() == display) {
			guarded.run();
		} else {
			display.asyncExec(guarded);
		}
	}

	private void show(IStructuredSelection selection) {
		updating = true;
		try {
			viewer.setSelection(selection, true);
		} finally {
			updating = false;
		}
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		if (model != null) {
			model.getSelectionProvider().removeSelectionChangedListener(modelSelectionListener);
			model.removeChangeListener(modelChangeListener);
		}
		super.dispose();
	}
}
