/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.rcp;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.FrameworkUtil;

/**
 * Ids derived from classes.
 */
public final class IDUtilities {

	private IDUtilities() {
	}

	/**
	 * The id of a class: for a bundle activator (a plug-in class) the symbolic name of its bundle
	 * (outside OSGi its package, the plug-in id by convention), for any other class its full name
	 * (action definitions, contribution items, refactoring processors).
	 */
	public static String id(Class<?> cls) {
		if (BundleActivator.class.isAssignableFrom(cls)) {
			Bundle bundle = FrameworkUtil.getBundle(cls);
			return bundle != null ? bundle.getSymbolicName() : cls.getPackageName();
		}
		return cls.getName();
	}
}
