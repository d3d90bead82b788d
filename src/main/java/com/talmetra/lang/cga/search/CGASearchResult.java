/*
 * Collects the matches of a CGA search, keyed by workspace file, and acts as its own editor and
 * file match adapter so that the Search view can link matches to open editors and to files. Each
 * CGAMatch carries a one-line label built from the found node's text. getAllMatches flattens the
 * per-file matches for the flat list layout of the result page.
 */
package com.talmetra.lang.cga.search;

import com.esri.lang.cga.ast.CGANode;
import com.talmetra.lang.cga.ast.SignatureEx;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;
import org.eclipse.search.ui.text.Match;
import org.eclipse.ui.IEditorPart;

/**
 * Result of a CGASearchQuery: matches on workspace files (offset and length of the found node).
 */
public class CGASearchResult extends AbstractTextSearchResult implements IEditorMatchAdapter, IFileMatchAdapter {

	/** A match with the text of the found node, as shown in the Search view. */
	public static class CGAMatch extends Match {
		private final String label;

		/**
		 * The label keeps only the first line of the node's trimmed text, then appends the node's
		 * class name, so a node of class Foo whose text is "a\n  b" gives "a - Foo".
		 */
		CGAMatch(IFile file, int offset, int length, CGANode node) {
			super(file, offset, length);
			String text = node.toString().trim();
			int eol = text.indexOf('\n');
			label = (eol < 0 ? text : text.substring(0, eol).trim()) + " - " + node.getClass().getSimpleName();
		}

		public String getLabel() {
			return label;
		}
	}

	private final CGASearchQuery query;

	CGASearchResult(CGASearchQuery query) {
		this.query = query;
	}

	@Override
	public String getLabel() {
		// Singular only for a count of exactly one: 1 gives "... - 1 match", while 0 or 2 give
		// "matches".
		return query.getLabel() + " - " + getMatchCount() + (getMatchCount() == 1 ? " match" : " matches");
	}

	@Override
	public String getTooltip() {
		return getLabel();
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return SignatureEx.getImageDescriptor("template");
	}

	@Override
	public ISearchQuery getQuery() {
		return query;
	}

	@Override
	public IEditorMatchAdapter getEditorMatchAdapter() {
		return this;
	}

	@Override
	public IFileMatchAdapter getFileMatchAdapter() {
		return this;
	}

	@Override
	public boolean isShownInEditor(Match match, IEditorPart editor) {
		// The match element is the IFile given to CGAMatch, so it is compared with the file behind
		// the editor input; an input that does not adapt to a file yields null, and equals then
		// gives false.
		return match.getElement().equals(Adapters.adapt(editor.getEditorInput(), IFile.class));
	}

	@Override
	public Match[] computeContainedMatches(AbstractTextSearchResult result, IEditorPart editor) {
		IFile file = Adapters.adapt(editor.getEditorInput(), IFile.class);
		// An editor whose input is not a workspace file gets an empty array rather than null.
		return file == null ? new Match[0] : result.getMatches(file);
	}

	@Override
	public Match[] computeContainedMatches(AbstractTextSearchResult result, IFile file) {
		return result.getMatches(file);
	}

	@Override
	public IFile getFile(Object element) {
		// Any element that is not an IFile maps to null.
		return element instanceof IFile ? (IFile) element : null;
	}

	/** All matches of all files. */
	List<Match> getAllMatches() {
		// Files come in the order getElements gives, and each file's matches in the order
		// getMatches gives.
		List<Match> result = new ArrayList<Match>();
		for (Object element : getElements()) {
			for (Match m : getMatches(element))
				result.add(m);
		}
		return result;
	}
}
