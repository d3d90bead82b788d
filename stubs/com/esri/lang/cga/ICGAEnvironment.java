/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga;

import com.esri.lang.cga.ast.Style;

import org.antlr.runtime.Token;
import org.corebounce.io.XFile;

/**
 * The environment a rule file is compiled in.
 */
public interface ICGAEnvironment
{
	Style[] getStyles();

	CGAProblems getProblems();

	ICGABuildState getCompilationUnit();

	/** The compiled file (this one or an imported one) that defines the given file's nodes, null if none. */
	ICGABuildState getBuildState(XFile definingFile);

	/** Token i of the compiled file, hidden tokens included. */
	Token getToken(int i);

	int getNumTokens();
}
