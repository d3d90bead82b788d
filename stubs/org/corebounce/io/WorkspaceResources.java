/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.io;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Access to the workspace's resources.
 */
public final class WorkspaceResources {

	private WorkspaceResources() {
	}

	public static IWorkspaceRoot getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	/**
	 * The container of a workspace path ("/project/folder").
	 * 
	 * @param nearestExisting true: the deepest existing container on the path (the root at worst);
	 *            false: the container handle of the path, which may not exist
	 */
	public static IContainer toIContainer(String path, boolean nearestExisting) {
		IWorkspaceRoot root = getWorkspaceRoot();
		IPath p = Path.forPosix(path == null ? "" : path.trim()).makeAbsolute();
		if (nearestExisting) {
			for (; p.segmentCount() > 0; p = p.removeLastSegments(1)) {
				if (root.findMember(p) instanceof IContainer)
					return (IContainer) root.findMember(p);
			}
			return root;
		}
		if (p.segmentCount() == 0)
			return root;
		return p.segmentCount() == 1 ? root.getProject(p.segment(0)) : root.getFolder(p);
	}
}
