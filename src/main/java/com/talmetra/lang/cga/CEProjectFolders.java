package com.talmetra.lang.cga;

import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.lang.cga.editor.CGAEditor;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;

/**
 * Paths of resources relative to the standard folders of their project (e.g. import paths in CGA files,
 * which are relative to the project's rules folder).
 */
public class CEProjectFolders {

	private CEProjectFolders() {
	}

	/**
	 * target's path as written in a CGA import of a file at where (a resource or an editor): relative to the folder of
	 * where's project if target lies in it ("sub/lib.cga"), else the workspace path ("/other/rules/lib.cga").
	 */
	public static String toString(CEFolder folder, IAdaptable where, IResource target) {
		IResource from = toResource(where);
		IContainer base = from == null ? null : folder.getFolder(from, false);
		IPath path = target.getFullPath();
		if (base != null && base.getFullPath().isPrefixOf(path))
			return path.makeRelativeTo(base.getFullPath()).toString();
		return path.toString();
	}

	/**
	 * The selection for a new-file wizard: the folder of the selected resource's project (of the scene editor's project
	 * without a selection), unless a resource in that folder is selected. create creates a missing folder.
	 */
	public static ISelection adjustSelection(CEFolder folder, CEModelEditor editor, IStructuredSelection selection, boolean create) {
		IResource selected = null;
		if (selection != null) {
			for (Object o : selection.toList()) {
				selected = Adapters.adapt(o, IResource.class);
				if (selected != null)
					break;
			}
		}
		if (selected == null && editor != null)
			selected = toResource(editor);
		if (selected == null || selected.getProject() == null)
			return selection == null ? StructuredSelection.EMPTY : selection;
		IContainer container = folder.getFolder(selected, create);
		if (container == null || !container.exists() || container.getFullPath().isPrefixOf(selected.getFullPath()))
			return new StructuredSelection(selected);
		return new StructuredSelection(container);
	}

	/**
	 * The resource of a derivable's rule file (its workspace path "/p/rules/x.cga", or a path relative to the folder of
	 * the editor's project), so that it can be compared with the editor's file. Without a rule file, the folder itself.
	 * create creates a missing folder.
	 */
	public static IResource resolveFile(CEFolder folder, CGAEditor editor, String ruleBase, boolean create) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource from = toResource(editor);
		IContainer base = from == null ? null : folder.getFolder(from, create);
		if (ruleBase == null || ruleBase.isEmpty())
			return base != null ? base : root;
		IPath path = new Path(ruleBase);
		if (!path.isAbsolute() && base != null)
			return base.getFile(path);
		path = path.makeAbsolute();
		if (path.segmentCount() >= 2)
			return root.getFile(path);
		return path.segmentCount() == 1 ? root.getProject(path.segment(0)) : root;
	}

	private static IResource toResource(IAdaptable where) {
		if (where instanceof IResource)
			return (IResource) where;
		if (where instanceof IEditorPart)
			return Adapters.adapt(((IEditorPart) where).getEditorInput(), IResource.class);
		return where == null ? null : Adapters.adapt(where, IResource.class);
	}
}
