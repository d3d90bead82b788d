/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.ui;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * A selection listener that treats the default selection (double click, Enter) like a selection:
 * subclasses implement {@link #widgetSelected(SelectionEvent)} only.
 */
public abstract class DefaultSelectionListener implements SelectionListener {

	@Override
	public abstract void widgetSelected(SelectionEvent e);

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}
}
