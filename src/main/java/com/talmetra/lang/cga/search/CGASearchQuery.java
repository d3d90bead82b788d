/*
 * Runs one CGA search and fills a single CGASearchResult with matches for the Search view. Each
 * public constructor sets exactly one of referent, style or env, and run dispatches on whichever
 * is non-null: references of a declaration, declarations of a style, or unused local definitions
 * of a file. Every match goes through add, which turns a node into a file region and drops nodes
 * without a region or outside the workspace. The result object lives as long as the query and is
 * cleared at the start of each run, so reruns do not pile up old matches.
 */
package com.talmetra.lang.cga.search;

import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.IReferent;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.ast.StyleDecl;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.parser.TreeUtilities;

import org.corebounce.io.XFile;
import org.corebounce.util.IRegionXFile;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

/**
 * A search in CGA files whose matches go to the Search view: the references to a declaration, the declarations
 * of a style, or the declarations of a file that nothing refers to.
 */
public class CGASearchQuery implements ISearchQuery {

	public enum Search {
		REFERENCES, DECLARATIONS, UNUSED_DECLARATIONS
	}

	private final Search search;
	private final IReferent referent;
	private final Style style;
	private final CGAFunctionEnvironment env;
	/**
	 * Created once with this query as its owner; run empties and refills it rather than replacing
	 * it.
	 */
	private final CGASearchResult result = new CGASearchResult(this);

	public CGASearchQuery(Search search, IReferent referent) {
		this(search, referent, null, null);
	}

	public CGASearchQuery(Search search, Style style) {
		this(search, null, style, null);
	}

	public CGASearchQuery(Search search, CGAFunctionEnvironment env) {
		this(search, null, null, env);
	}

	private CGASearchQuery(Search search, IReferent referent, Style style, CGAFunctionEnvironment env) {
		this.search = search;
		this.referent = referent;
		this.style = style;
		this.env = env;
	}

	@Override
	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		// Clears matches from an earlier run, because canRerun lets the Search view call run again
		// on the same query.
		result.removeAll();
		if (referent != null)
			addReferences(referent, monitor);
		// The style path runs for any Search kind, so a REFERENCES query built from a Style still
		// lists its declarations.
		if (style != null)
			addDeclarations(style);
		// An env query only produces matches for UNUSED_DECLARATIONS; any other kind with an env
		// leaves the result empty.
		if (env != null && search == Search.UNUSED_DECLARATIONS)
			addUnusedDeclarations(monitor);
		return Status.OK_STATUS;
	}

	private void addReferences(IReferent declaration, IProgressMonitor monitor) {
		for (Object found : CGASearch.getDefault().findAllReferences(declaration, monitor)) {
			// A style among the references expands into its declarations; any other hit is a match
			// unless it is the searched declaration itself (identity check), so it never appears
			// among its own references.
			if (found instanceof Style)
				addDeclarations((Style) found);
			else if (found != declaration)
				add((CGANode) found);
		}
		// For DECLARATIONS the declaration itself is added after its references, provided it is a
		// CGANode with text.
		if (search == Search.DECLARATIONS && declaration instanceof CGANode)
			add((CGANode) declaration);
	}

	private void addDeclarations(Style declared) {
		for (StyleDecl decl : declared.getDeclarations()) {
			if (!(decl.getTreeNode() instanceof TreeUtilities.Synthetic))
				add(decl);
		}
	}

	/** Local definitions none of whose instances is referred to. */
	private void addUnusedDeclarations(IProgressMonitor monitor) {
		for (Style s : env.getStyles()) {
			for (Definition def : s.getDeclaredDefinitions(0, 0)) {
				// Only local, non-synthetic definitions are candidates; imported or generated ones
				// are never reported as unused.
				if (!def.isLocal() || def.isSynthetic())
					continue;
				boolean used = false;
				// A definition counts as used if any one of its instances has at least one
				// reference; the loop keeps querying the remaining instances after the first hit.
				for (DefinitionInstance instance : def.getInstances())
					used |= !CGASearch.getDefault().findAllReferences(instance, monitor).isEmpty();
				// When unused, every instance becomes a match; for example, a definition with two
				// unreferenced instances yields two matches.
				if (!used) {
					for (DefinitionInstance instance : def.getInstances())
						add(instance);
				}
			}
		}
	}

	private void add(CGANode node) {
		IRegionXFile region = node.getRegion();
		XFile file = node.getReferringFile();
		// A node with no referring file gets a null resource and is then dropped.
		IResource resource = file == null ? null : XFile.getIResource(file);
		// Nodes without a region, or whose resource is not a workspace IFile, are skipped silently
		// instead of producing a match.
		if (region != null && resource instanceof IFile)
			result.addMatch(new CGASearchResult.CGAMatch((IFile) resource, region.getStart(), region.getLength(), node));
	}

	@Override
	public String getLabel() {
		switch (search) {
			case DECLARATIONS:
				// Uses the style name when a style was given, otherwise the referent's string
				// form.
				return "CGA declarations of '" + (style != null ? style.getName() : referent) + "'";
			case UNUSED_DECLARATIONS:
				// Requires the env constructor; this label reads the env's compilation unit file.
				return "Unused CGA declarations in '" + env.getCompilationUnit().getFile().getName() + "'";
			// Covers REFERENCES.
			default:
				return "CGA references to '" + (style != null ? style.getName() : referent) + "'";
		}
	}

	@Override
	public boolean canRerun() {
		return true;
	}

	@Override
	public boolean canRunInBackground() {
		return true;
	}

	@Override
	public ISearchResult getSearchResult() {
		return result;
	}
}
