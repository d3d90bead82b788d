/*
 * Jumps from the cursor to a definition. getNode maps an import path literal to its Import, and a
 * style declaration to its Style. It keeps a reference only when neither the reference nor its
 * first referent is builtin. execute sends a Style to a declarations search in the search view.
 * For any other node it opens the editor for the node's defining file and selects the first
 * referent's full region.
 */
package com.talmetra.lang.cga.commands;

import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.IReferent;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Reference;
import com.esri.lang.cga.ast.StrLiteral;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.ast.StyleDecl;
import com.talmetra.lang.cga.search.CGASearchQuery;

import org.corebounce.util.IRegionXFile;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

public class SelectDefinitionCommand extends AbstractCgaCommand {

	public Object execute(ExecutionEvent event) {
		
		CGANode node = getNode();
		
		// pop-up search
		if (node instanceof Style) {
			NewSearchUI.runQueryInBackground(new CGASearchQuery(CGASearchQuery.Search.DECLARATIONS, (Style) node));
			return null;
		}
		
		// jump to definition
		if (node != null) {
			// getEditor(node) opens the file from the node's own getDefiningFile. It returns null
			// if opening fails, and then nothing is selected.
			IEditorPart editor = getEditor(node);
			if (editor != null && editor instanceof ITextEditor) {
				assert node instanceof Reference && !((Reference) node).isBuiltin();
				IReferent referent = ((Reference) node).getFirstReferent();
				if (referent != null) {
					// selectAndReveal takes an offset and a length. For example, start 120 and
					// length 15 select characters 120 to 134 and scroll them into view.
					IRegionXFile region = referent.getFullRegion();
					((ITextEditor) editor).selectAndReveal(region.getStart(), region.getLength());
				}
			}
		}
		
		return null;
	}
	
	@Override
	public boolean isEnabled() {
		// isEnabled uses the same getNode filter as execute, so the command is enabled exactly
		// when execute has a target.
		if (super.isEnabled() && getNode() != null) {
			return true;
		}
		return false;
	}
	
	private CGANode getNode() {
		CGANode node = getEditorNode();
		if (node instanceof StrLiteral && node.getParentNode() instanceof Import) {
			return node.getParentNode(); // select the Import definition
		} else if (node instanceof StyleDecl) {
			return ((StyleDecl) node).getStyle(); // select the Style definition
		} else if (node instanceof Reference && !((Reference) node).isBuiltin() && ((Reference) node).getFirstReferent() != null && !((Reference) node).getFirstReferent().isBuiltin()) {
			return node; // select the declaration, if not builtin
		}
		return null;
	}

}
