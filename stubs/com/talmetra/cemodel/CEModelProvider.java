/*
 * Stand-in for the city-modelling application's scene model provider, which is not served:
 * plain working replacement of the members the editor calls.
 */
package com.talmetra.cemodel;

/**
 * Gives the current scene. This workbench has one plain scene of three lots, made on first use.
 */
public class CEModelProvider {

	private static final CEModelProvider DEFAULT = new CEModelProvider();

	private CEModel currentModel;

	public static CEModelProvider getDefault() {
		return DEFAULT;
	}

	public synchronized CEModel getCurrentModel() {
		if (currentModel == null) {
			currentModel = new CEModel("Lot 1", "Lot 2", "Lot 3");
		}
		return currentModel;
	}
}
