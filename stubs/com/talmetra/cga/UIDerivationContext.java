/*
 * Stand-in for the city-modelling application's derivation context of an edited shape, which is not served:
 * plain working replacement of the members the editor calls.
 */
package com.talmetra.cga;

import com.esri.prt.clients.ce.IDerivable;

/**
 * The shape being edited in the scene (the first selected one).
 */
public class UIDerivationContext {

	private final IDerivable derivable;

	public UIDerivationContext(IDerivable derivable) {
		this.derivable = derivable;
	}

	public IDerivable getDerivable() {
		return derivable;
	}
}
