/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.ui;

import java.util.Collections;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Selection helpers that accept any selection, null included.
 */
public final class SelectionUtilities {

	private SelectionUtilities() {
	}

	/**
	 * @return the number of selected elements: that of a structured selection, 1 for another non-empty selection
	 *         (e.g. a text range), 0 for null or an empty selection
	 */
	public static int getSize(ISelection selection) {
		if (selection == null || selection.isEmpty())
			return 0;
		return selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).size() : 1;
	}

	public static int getSize(SelectionChangedEvent event) {
		return getSize(event.getSelection());
	}

	/**
	 * @return the first element of a structured selection as (or adapted to) {@code cls}; null if there is none
	 *         or it is no {@code cls}
	 */
	public static <T> T firstElement(ISelection selection, Class<T> cls) {
		if (!(selection instanceof IStructuredSelection) || selection.isEmpty())
			return null;
		return Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), cls);
	}

	/**
	 * @return the elements of a structured selection; none for any other selection or null
	 */
	public static Iterable<?> elements(ISelection selection) {
		return selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).toList()
				: Collections.emptyList();
	}
}
