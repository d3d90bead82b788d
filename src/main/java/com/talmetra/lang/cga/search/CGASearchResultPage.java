/*
 * Shows CGA search results in the Search view in two layouts: a tree of files holding their
 * matches, or a flat table of every match prefixed by its file name. The content and label
 * providers are each built with a tree flag and read the page's current input, a CGASearchResult.
 * Opening a match opens its file in an editor and selects the match range through openAndSelect;
 * opening any other element goes to the base class handling.
 */
package com.talmetra.lang.cga.search;

import com.talmetra.lang.cga.editor.Activator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Search view page of CGA searches: the files with their matches as a tree, or all matches as a list.
 * Opening a match opens its file in the editor and selects it.
 */
public class CGASearchResultPage extends AbstractTextSearchViewPage {

	public CGASearchResultPage() {
		// Passing both flags lets the user switch between the tree and the flat layout.
		super(FLAG_LAYOUT_TREE | FLAG_LAYOUT_FLAT);
	}

	/** Files with their matches (tree) or all matches (list) of the page's input. */
	private class ContentProvider implements ITreeContentProvider, IStructuredContentProvider {
		private final boolean tree;

		ContentProvider(boolean tree) {
			this.tree = tree;
		}

		@Override
		public Object[] getElements(Object input) {
			if (!(input instanceof CGASearchResult))
				return new Object[0];
			// In tree mode the roots are the files (getElements); in flat mode the roots are all
			// matches from getAllMatches.
			return tree ? ((CGASearchResult) input).getElements() : ((CGASearchResult) input).getAllMatches().toArray();
		}

		@Override
		public Object[] getChildren(Object element) {
			// Children are read from the page's current input, not from the input passed to
			// getElements; with no input, or for a non-file element, the result is empty.
			return element instanceof IFile && getInput() != null ? getInput().getMatches(element) : new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			// A match's parent is its file, which lets the tree place a match under its file node;
			// files are roots and have no parent.
			return element instanceof Match ? ((Match) element).getElement() : null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Every file claims children without counting them; getChildren still returns an empty
			// array when there is no input.
			return element instanceof IFile;
		}
	}

	private class Labels extends LabelProvider {
		private final boolean tree;

		Labels(boolean tree) {
			this.tree = tree;
		}

		@Override
		public String getText(Object element) {
			if (element instanceof CGASearchResult.CGAMatch) {
				CGASearchResult.CGAMatch match = (CGASearchResult.CGAMatch) element;
				// The flat list has no file nodes, so the file name is prefixed, as in "a.cga: x -
				// Foo". The cast relies on each match element being an IFile, as CGAMatch's
				// constructor requires.
				return tree ? match.getLabel() : ((IFile) match.getElement()).getName() + ": " + match.getLabel();
			}
			if (element instanceof IFile) {
				int count = getInput() == null ? 0 : getInput().getMatchCount(element);
				// Shows the name, the parent folder path and the count, e.g. "a.cga - /proj/rules
				// (3 matches)"; with no input the count is 0.
				return ((IFile) element).getName() + " - " + ((IFile) element).getParent().getFullPath() + " (" + count
						+ (count == 1 ? " match)" : " matches)");
			}
			return super.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			// Files get the shared file icon; all other elements get the generic element icon.
			return PlatformUI.getWorkbench().getSharedImages().getImage(element instanceof IFile
					? ISharedImages.IMG_OBJ_FILE : ISharedImages.IMG_OBJ_ELEMENT);
		}
	}

	@Override
	protected void configureTreeViewer(TreeViewer viewer) {
		// Hash lookup finds viewer items by element equality, which IFile and Match objects
		// supply.
		viewer.setUseHashlookup(true);
		viewer.setContentProvider(new ContentProvider(true));
		viewer.setLabelProvider(new Labels(true));
	}

	@Override
	protected void configureTableViewer(TableViewer viewer) {
		viewer.setUseHashlookup(true);
		viewer.setContentProvider(new ContentProvider(false));
		viewer.setLabelProvider(new Labels(false));
	}

	@Override
	protected void elementsChanged(Object[] objects) {
		// Rebuilds the whole viewer from the current input instead of updating only the changed
		// objects.
		getViewer().refresh();
	}

	@Override
	protected void clear() {
		getViewer().refresh();
	}

	@Override
	protected void handleOpen(OpenEvent event) {
		Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
		if (element instanceof Match) {
			Match match = (Match) element;
			try {
				// Passes true so that the editor is activated. If the editor fails to open, a
				// PartInitException is logged as a warning and not shown to the user.
				showMatch(match, match.getOffset(), match.getLength(), true);
			} catch (PartInitException e) {
				Activator.getDefault().log.warning(e);
			}
		} else {
			super.handleOpen(event);
		}
	}

	@Override
	protected void showMatch(Match match, int offset, int length, boolean activate) throws PartInitException {
		// openAndSelect opens the file's editor on the site's page and selects length characters
		// starting at offset.
		openAndSelect(getSite().getPage(), (IFile) match.getElement(), offset, length, activate);
	}
}
