/*
 * Stand-in for the city-modelling application's rule file handle, which is not served:
 * plain working replacement of the members the editor calls.
 */
package com.talmetra.cga;

import org.eclipse.core.resources.IFile;

/**
 * A rule file of the workspace, as assigned to shapes.
 */
public class CERuleFile {

	private final IFile file;

	private CERuleFile(IFile file) {
		this.file = file;
	}

	/** The rule file for a workspace file, null for null. */
	public static CERuleFile get(IFile file) {
		return file == null ? null : new CERuleFile(file);
	}

	public IFile getFile() {
		return file;
	}

	/** The file name, e.g. "rule.cga". */
	public String getName() {
		return file.getName();
	}

	/** The workspace path that shapes store as their rule base. */
	public String getPath() {
		return file.getFullPath().toString();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CERuleFile && ((CERuleFile) obj).file.equals(file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	@Override
	public String toString() {
		return getPath();
	}
}
