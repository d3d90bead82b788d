/*
 * Stand-in for the city-modelling application's new-file helpers, which are not served:
 * plain working replacement of the members the editor calls.
 */
package com.talmetra.ceui.utils;

import com.talmetra.cityengine.version.CEFolder;

import org.corebounce.script.IScriptableNewWizard;
import org.corebounce.script.IScriptableWizard;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class NewFileUtils {

	private NewFileUtils() {
	}

	/**
	 * A workspace path for a new file base + ext (e.g. "rule" ".cga") that does not exist yet ("rule.cga", "rule1.cga", ...):
	 * in the selected container if it lies in the project's folder, else in the folder of the selected resource's project
	 * (created if create is true; the project itself if the folder does not exist); without a selected resource, in the
	 * first open project. Null if there is no open project.
	 */
	public static IPath getUniqueFileFromSelection(IScriptableWizard wizard, CEFolder folder, String base, String ext, boolean create) {
		IResource selected = null;
		ISelection selection = wizard instanceof IScriptableNewWizard ? ((IScriptableNewWizard) wizard).getSelection() : null;
		if (selection instanceof IStructuredSelection) {
			for (Object o : ((IStructuredSelection) selection).toList()) {
				selected = Adapters.adapt(o, IResource.class);
				if (selected != null && selected.getProject() != null) {
					break;
				}
			}
		}
		IProject project = selected == null ? null : selected.getProject();
		if (project == null || !project.isOpen()) {
			project = null;
			for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (p.isOpen()) {
					project = p;
					break;
				}
			}
		}
		if (project == null) {
			return null;
		}
		IContainer folderContainer = folder.getFolder(project, create);
		IContainer container = folderContainer.exists() ? folderContainer : project;
		if (selected != null && selected.getType() != IResource.FILE && selected.getType() != IResource.ROOT
				&& folderContainer.getFullPath().isPrefixOf(selected.getFullPath()) && selected.exists()) {
			container = (IContainer) selected;
		} else if (selected != null && selected.getType() == IResource.FILE
				&& folderContainer.getFullPath().isPrefixOf(selected.getFullPath())) {
			container = selected.getParent();
		}
		String name = base + ext;
		for (int i = 1; container.getFile(IPath.fromPortableString(name)).exists(); i++) {
			name = base + i + ext;
		}
		return container.getFullPath().append(name);
	}

	/** The number of open projects in the workspace. */
	public static int numOpenProjects() {
		int n = 0;
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (p.isOpen()) {
				n++;
			}
		}
		return n;
	}
}
