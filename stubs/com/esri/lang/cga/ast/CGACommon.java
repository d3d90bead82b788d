/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

/**
 * Constants of the CGA language.
 */
public class CGACommon
{
	/** Characters that a rule file name must not contain. */
	public static final char[] INVALID_CHARS_IN_RULE_FILE_NAME = {'"', '\\', ':', '*', '?', '<', '>', '|', '#', '%', ' ', '\t'};

	/** Separator between a style name and a definition name. */
	public static final String STYLE_SEP = "$";

	private CGACommon() {}
}
