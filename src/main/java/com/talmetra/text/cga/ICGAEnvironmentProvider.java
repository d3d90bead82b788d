package com.talmetra.text.cga;

import com.esri.lang.cga.ICGAEnvironment;

import org.eclipse.core.resources.IProject;

/**
 * Gives the CGA environment of an edited rule file.
 */
public interface ICGAEnvironmentProvider {

	/** The environment the rule file was compiled in, null if none. */
	ICGAEnvironment getCGAEnvironment();

	/** The project of the rule file. */
	IProject getProject();
}
