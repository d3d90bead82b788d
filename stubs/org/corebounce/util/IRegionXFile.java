/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.util;

import org.corebounce.io.XFile;

/**
 * A text range (character offset and length) in a file.
 */
public interface IRegionXFile {

	int getStart();

	int getLength();

	XFile getFile();
}
