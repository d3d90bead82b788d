/*
 * Stand-in for the city-modelling application's scene selection, which is not served:
 * plain working replacement of the members the editor calls.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cga.UIDerivationContext;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * The objects selected in the scene. The scene view sets it; listeners hear every change.
 */
public class CESelectionProvider implements ISelectionProvider {

	private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<ISelectionChangedListener>();

	private Object[] selected = new Object[0];

	/** The selected scene objects. */
	public synchronized Object[] getSelectedObjects() {
		return selected.clone();
	}

	/** Selects the given scene objects (none: empty selection) and tells the listeners. */
	public void setSelectedObjects(Object... objects) {
		synchronized (this) {
			selected = objects == null ? new Object[0] : objects.clone();
		}
		SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
		for (ISelectionChangedListener l : listeners) {
			l.selectionChanged(event);
		}
	}

	/** The derivation context of the first selected shape, null if no shape is selected. */
	public Object getEditObject() {
		for (Object o : getSelectedObjects()) {
			if (o instanceof IDerivable) {
				return new UIDerivationContext((IDerivable) o);
			}
		}
		return null;
	}

	@Override
	public ISelection getSelection() {
		return new StructuredSelection(getSelectedObjects());
	}

	@Override
	public void setSelection(ISelection selection) {
		setSelectedObjects(selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).toArray() : null);
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}
}
