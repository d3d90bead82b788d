/*
 * Stand-in for the city-modelling application's derivable shape interface, which is not served:
 * plain working replacement of the members the editor and the stand-in scene call.
 */
package com.esri.prt.clients.ce;

/**
 * A shape of the scene that a rule file derives.
 * toString() is the label used in menus.
 */
public interface IDerivable {

	/** The shape's name. */
	String getName();

	/**
	 * The assigned rule file as its workspace path (IFile.getFullPath().toString(), e.g. "/project/rules/rule.cga"),
	 * null if no rule file is assigned.
	 */
	String getRuleBase();

	/** The start rule's name, null if none. */
	String getStartRule();
}
