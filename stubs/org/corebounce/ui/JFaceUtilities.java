/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.ui;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * JFace helpers.
 */
public final class JFaceUtilities {

	private JFaceUtilities() {
	}

	public static MenuManager newAutoDisposingMenuManager(Menu parent, String text, String id) {
		return newAutoDisposingMenuManager(parent, text, null, id);
	}

	/**
	 * A sub-menu manager for menus built on the fly: it is disposed (with its sub-menu, which SWT makes a child of
	 * the shell, not of the parent menu) when the parent menu is disposed.
	 * 
	 * @param image may be null
	 */
	public static MenuManager newAutoDisposingMenuManager(Menu parent, String text, ImageDescriptor image, String id) {
		return new AutoDisposingMenuManager(parent, text, image, id);
	}

	private static final class AutoDisposingMenuManager extends MenuManager implements Listener {

		private final Menu parent;

		AutoDisposingMenuManager(Menu parent, String text, ImageDescriptor image, String id) {
			super(text, image, id);
			this.parent = parent;
			parent.addListener(SWT.Dispose, this);
		}

		/**
		 * Fills the cascade item; once SWT disposes it (and with it the sub-menu), e.g. when a dynamic parent menu is
		 * refilled, the parent menu no longer keeps this manager.
		 */
		@Override
		public void fill(Menu menu, int index) {
			super.fill(menu, index);
			for (MenuItem item : menu.getItems()) {
				if (item.getMenu() != null && item.getMenu() == getMenu())
					item.addListener(SWT.Dispose, e -> {
						if (!parent.isDisposed())
							parent.removeListener(SWT.Dispose, this);
					});
			}
		}

		@Override
		public void handleEvent(Event event) {
			dispose();
		}

		@Override
		public void dispose() {
			if (!parent.isDisposed())
				parent.removeListener(SWT.Dispose, this);
			super.dispose();
		}
	}
}
