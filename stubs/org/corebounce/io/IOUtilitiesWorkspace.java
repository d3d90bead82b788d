/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.io;

import java.nio.charset.Charset;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * Input/output helpers for workspace files.
 */
public final class IOUtilitiesWorkspace {

	private IOUtilitiesWorkspace() {
	}

	/**
	 * The charset of a workspace file; for a file that does not exist yet the one it inherits from its
	 * folder, project or the workspace;
	 * the platform's default when none can be read.
	 */
	public static Charset getCharset(IFile file) {
		try {
			return Charset.forName(file.getCharset(true));
		} catch (CoreException | IllegalArgumentException e) {
			return Charset.defaultCharset();
		}
	}
}
