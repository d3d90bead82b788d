/*
 * Stand-in for the city-modelling application's project folder enum, which is not served:
 * plain working replacement of the members the editor calls.
 */
package com.talmetra.cityengine.version;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * The standard folders of a project; toString() is the folder name.
 */
public enum CEFolder {
	RULES("rules");

	private final String name;

	CEFolder(String name) {
		this.name = name;
	}

	/**
	 * The folder in the project of the given resource, created (with its parents) if create is true and it does not exist.
	 * Null if the resource is in no project.
	 */
	public IContainer getFolder(IResource where, boolean create) {
		IProject project = where == null ? null : where.getProject();
		if (project == null) {
			return null;
		}
		IFolder folder = project.getFolder(name);
		if (create && !folder.exists() && project.isOpen()) {
			try {
				folder.create(true, true, null);
			} catch (CoreException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return folder;
	}

	@Override
	public String toString() {
		return name;
	}
}
