/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Widget;

/**
 * Holder of a widget that may be set later; listeners are attached to the held widget whatever its class,
 * and closing disposes it.
 */
public class Managed<T extends Widget> implements AutoCloseable {

	private T widget;

	public Managed() {
	}

	public Managed(T widget) {
		this.widget = widget;
	}

	public T get() {
		return widget;
	}

	public void set(T widget) {
		this.widget = widget;
	}

	public void addSelectionListener(SelectionListener listener) {
		widget.addListener(SWT.Selection, e -> listener.widgetSelected(new SelectionEvent(e)));
		widget.addListener(SWT.DefaultSelection, e -> listener.widgetDefaultSelected(new SelectionEvent(e)));
	}

	public void addModifyListener(ModifyListener listener) {
		widget.addListener(SWT.Modify, e -> listener.modifyText(new ModifyEvent(e)));
	}

	@Override
	public void close() {
		if (widget != null && !widget.isDisposed())
			widget.dispose();
	}
}
