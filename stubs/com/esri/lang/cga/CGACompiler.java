/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga;

import com.esri.lang.cga.ast.CGACompilationUnit;
import com.esri.lang.cga.ast.CGAParser;

import org.corebounce.io.XFile;

/**
 * Compiles the text of a rule file into a compilation unit: tokens, nodes with regions and trees,
 * styles with their definitions, linked references and problems.
 */
public final class CGACompiler
{
	/**
	 * Finds the compilation unit of an imported file.
	 */
	public interface ImportResolver
	{
		/** The compiled file that the import path of importingFile names, null if not found. */
		CGACompilationUnit resolve(XFile importingFile, String path);
	}

	private CGACompiler() {}

	public static CGACompilationUnit compile(ICGAEnvironment env, XFile file, String text, ImportResolver resolver)
	{
		return CGAParser.compile(env, file, text, resolver);
	}
}
