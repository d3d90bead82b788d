/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.ui;

import java.util.Objects;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;

/**
 * SWT and JFace widget helpers.
 */
public final class SWTUtilities {

	private SWTUtilities() {
	}

	/**
	 * Sets the text of a (sub-)menu manager and, when its menu item exists already, the item's text.
	 */
	public static void setMenuMangerText(MenuManager manager, String text) {
		if (Objects.equals(manager.getMenuText(), text))
			return;
		manager.setMenuText(text);
		manager.update(IAction.TEXT);
	}
}
