/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.util;

import org.corebounce.io.XFile;

/**
 * A text range in a file, with the (0-based) line it starts on.
 */
public class RegionXFile implements IRegionXFile {

	private final XFile file;
	private final int start;
	private final int line;
	private final int length;

	public RegionXFile(XFile file, int start, int line, int length) {
		this.file = file;
		this.start = start;
		this.line = line;
		this.length = length;
	}

	@Override
	public int getStart() {
		return start;
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public XFile getFile() {
		return file;
	}

	public int getLine() {
		return line;
	}

	@Override
	public String toString() {
		return file + ":" + (line + 1) + " [" + start + "+" + length + "]";
	}
}
