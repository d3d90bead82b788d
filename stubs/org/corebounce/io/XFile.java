/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.io;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * A file of the workspace as a value: equal when the full workspace paths are equal.
 */
public final class XFile {

	private final IPath fullPath;

	private XFile(IPath fullPath) {
		this.fullPath = fullPath;
	}

	/**
	 * @return the value of the file, null for null
	 */
	public static XFile get(IFile file) {
		return file == null ? null : new XFile(file.getFullPath());
	}

	/**
	 * @return the workspace file (a handle, which may not exist), null for null
	 */
	public static IResource getIResource(XFile file) {
		return file == null ? null : ResourcesPlugin.getWorkspace().getRoot().getFile(file.fullPath);
	}

	public String getName() {
		return fullPath.lastSegment();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XFile && ((XFile) obj).fullPath.equals(fullPath);
	}

	@Override
	public int hashCode() {
		return fullPath.hashCode();
	}

	@Override
	public String toString() {
		return fullPath.toString();
	}
}
