package com.talmetra.lang.cga;

import com.esri.lang.cga.ast.CGACompilationUnit;
import com.esri.lang.cga.ast.Import;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.editor.CGAEditor;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.corebounce.io.XFile;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.Document;

/**
 * The latest compiled environment of every rule file, from the editor's text or from the workspace file.
 */
public class CGAGlobalBuildState
{
	private static final CGAGlobalBuildState DEFAULT = new CGAGlobalBuildState();

	/** Modification stamp of environments compiled from editor text. */
	private static final long EDITOR_TEXT = Long.MIN_VALUE;

	private static final class Entry
	{
		final CGAFunctionEnvironment env;
		final long stamp;

		Entry(CGAFunctionEnvironment env, long stamp)
		{
			this.env = env;
			this.stamp = stamp;
		}
	}

	private final Map<XFile, Entry> envs = new HashMap<>();

	/** Files being compiled, to break import cycles. */
	private final Set<XFile> compiling = new HashSet<>();

	private CGAGlobalBuildState()
	{
		// a rule file that is changed, added or removed in the workspace is compiled anew on its next use
		ResourcesPlugin.getWorkspace().addResourceChangeListener(event -> {
			try
			{
				event.getDelta().accept(d -> {
					if(d.getResource() instanceof IFile && (d.getKind() != IResourceDelta.CHANGED || (d.getFlags() & IResourceDelta.CONTENT) != 0))
					{
						forget(XFile.get((IFile) d.getResource()));
					}
					return true;
				});
			}
			catch(CoreException e)
			{
				throw new IllegalStateException(e.getMessage(), e);
			}
		}, IResourceChangeEvent.POST_CHANGE);
	}

	private synchronized void forget(XFile file)
	{
		envs.remove(file);
	}

	public static CGAGlobalBuildState getDefault()
	{
		return DEFAULT;
	}

	/** Compiles the file from the given (editor) text; it becomes the file's latest environment. */
	public synchronized CGAFunctionEnvironment getCGAEnvironment(XFile file, String text)
	{
		return compile(file, text, EDITOR_TEXT);
	}

	/** The file's latest environment; compiled from the workspace file if there is none or it changed since. */
	public synchronized CGAFunctionEnvironment getCGAEnvironment(XFile file)
	{
		Entry e = envs.get(file);
		IResource r = XFile.getIResource(file);
		if(e != null && (e.stamp == EDITOR_TEXT || r == null || e.stamp == r.getModificationStamp()))
		{
			return e.env;
		}
		if(!(r instanceof IFile) || !r.exists())
		{
			return null;
		}
		try(InputStream in = ((IFile) r).getContents(true))
		{
			return compile(file, new String(in.readAllBytes(), ((IFile) r).getCharset()), r.getModificationStamp());
		}
		catch(Exception ex)
		{
			throw new IllegalStateException("cannot read " + file, ex);
		}
	}

	private CGAFunctionEnvironment compile(XFile file, String text, long stamp)
	{
		boolean outer = compiling.add(file);
		try
		{
			Document document = new Document(text);
			CGAEditor.setupDocument(document);
			CGAFunctionEnvironment env = new CGAFunctionEnvironment(file, document, this::resolve);
			if(file != null) { envs.put(file, new Entry(env, stamp)); }
			return env;
		}
		finally
		{
			if(outer) { compiling.remove(file); }
		}
	}

	/**
	 * The compiled file that an import path names: relative to the project's rules folder, else to the
	 * importing file's folder; null if there is none or it is being compiled (an import cycle).
	 */
	private CGACompilationUnit resolve(XFile importingFile, String path)
	{
		IResource importing = XFile.getIResource(importingFile);
		if(importing == null || path.isEmpty()) { return null; }
		IContainer rules = CEFolder.RULES.getFolder(importing, false);
		for(IContainer folder : new IContainer[] {rules, importing.getParent()})
		{
			if(folder == null || !folder.exists()) { continue; }
			IFile f = folder.getFile(new Path(path));
			if(f.exists())
			{
				XFile x = XFile.get(f);
				if(compiling.contains(x)) { return null; }
				CGAFunctionEnvironment env = getCGAEnvironment(x);
				return env == null ? null : env.getCompilationUnit();
			}
		}
		return null;
	}

	/** The rule files of the workspace that import the given file. */
	public synchronized Set<XFile> getDependentFiles(XFile file)
	{
		Set<IFile> files = new LinkedHashSet<>();
		try
		{
			ResourcesPlugin.getWorkspace().getRoot().accept(r -> {
				if(r instanceof IFile && "cga".equals(r.getFileExtension())) { files.add((IFile) r); }
				return true;
			});
		}
		catch(CoreException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		Set<XFile> result = new LinkedHashSet<>();
		for(IFile f : files)
		{
			XFile x = XFile.get(f);
			CGAFunctionEnvironment env = getCGAEnvironment(x);
			if(env == null) { continue; }
			for(Import i : env.getLocalImports())
			{
				if(file.equals(i.getFile())) { result.add(x); }
			}
		}
		return result;
	}
}
