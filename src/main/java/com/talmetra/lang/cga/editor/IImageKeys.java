/*
 * Defines the icon path constant for the delete image.
 */
package com.talmetra.lang.cga.editor;

public interface IImageKeys {
	
	public static final String DELETE = "/icons/delete.gif";
}
