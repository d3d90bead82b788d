/*
 * Stand-in for the city-modelling application's CGA utilities, which is not served:
 * plain working replacement of the members the editor calls.
 */
package com.talmetra.cga;

import com.esri.prt.clients.ce.IDerivable;

import java.util.LinkedHashSet;
import java.util.Set;

public class CGAUtilities {

	private CGAUtilities() {
	}

	/**
	 * The shapes among the given scene objects (shapes or derivation contexts), each once, in order.
	 */
	public static IDerivable[] findDerivables(Object[] objects) {
		Set<IDerivable> result = new LinkedHashSet<IDerivable>();
		if (objects != null) {
			for (Object o : objects) {
				if (o instanceof IDerivable) {
					result.add((IDerivable) o);
				} else if (o instanceof UIDerivationContext && ((UIDerivationContext) o).getDerivable() != null) {
					result.add(((UIDerivationContext) o).getDerivable());
				}
			}
		}
		return result.toArray(new IDerivable[result.size()]);
	}
}
