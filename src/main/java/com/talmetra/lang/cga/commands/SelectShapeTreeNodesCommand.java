/*
 * Selects, in the current model's shape tree, the nodes that belong to the rule instances chosen
 * in a CGA editor. isEnabled turns the cursor context into a selection and requires that the
 * model's edited object is a derivation context whose rule file is the edited file, and that a
 * rule instance is selected. execute gathers the rule instances and hands them to the editor.
 */
package com.talmetra.lang.cga.commands;

import com.esri.lang.cga.ast.RuleInstance;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cga.UIDerivationContext;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;
import com.talmetra.lang.cga.editor.CGACursorContext;
import com.talmetra.lang.cga.editor.CGAEditor;
import com.talmetra.text.cga.CGARefactoringUtils;

import java.util.Set;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.editors.EditorUtilities;
import org.corebounce.ui.SelectionUtilities;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class SelectShapeTreeNodesCommand extends AbstractCgaCommand {

	@Override
	public boolean isEnabled() {
		CGACursorContext cursorContext = getEditorCursorContext();
		return hasModelHierarchyAndValidSelection(getEditor(), getSelection(cursorContext));
	}
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		CGACursorContext cursorContext = getEditorCursorContext();
		if (cursorContext.getEditor() instanceof CGAEditor) {
			// The set compares by identity, so a cursor node that also appears in the editor
			// selection is added only once as the same object.
			Set<RuleInstance> set =  new IdentityHashSet<RuleInstance>();
			if (cursorContext.get(CGARefactoringUtils.Position.NODE) instanceof RuleInstance) {
				set.add((RuleInstance) cursorContext.get(CGARefactoringUtils.Position.NODE));
			}
			// Rule instances in the editor selection are added alongside the cursor node, and
			// other selected elements are skipped.
			for (Object o : SelectionUtilities.elements(cursorContext.getEditor().getSite().getSelectionProvider().getSelection())) {
				if (o instanceof RuleInstance) {
					set.add((RuleInstance) o);
				}
			}
			((CGAEditor) cursorContext.getEditor()).selectShapeTreeNodesInModel(set);
		}
		
		return null;
	}
	
	/**
	 * Prefers the AST node under the cursor as a one-element selection, falls back to the editor's
	 * own selection when there is none, and returns null when there is no context.
	 */
	private static ISelection getSelection(CGACursorContext cEditorContext) {
		if (cEditorContext == null) {
			return null;
		} else if (cEditorContext.get(CGARefactoringUtils.Position.NODE) != null) {
			return new StructuredSelection(cEditorContext.get(CGARefactoringUtils.Position.NODE));
		} else {
			return cEditorContext.getEditor().getSelectionProvider().getSelection();
		}
	}
	
	private static boolean hasModelHierarchyAndValidSelection(CGAEditor editor, ISelection selection) {
		// Without an editor or a current model the command stays disabled, so the model lookups
		// below always have a model to work on.
		if (editor == null || CEModelProvider.getDefault().getCurrentModel() == null) {
			return false;
		}
		Object eObject = CEModelProvider.getDefault().getCurrentModel().getSelectionProvider().getEditObject();
		// Only a derivation context that has a derivable can enable the command; any other edit
		// object disables it.
		if (eObject instanceof UIDerivationContext) {
			IDerivable derivable = ((UIDerivationContext) eObject).getDerivable();
			if (derivable == null) {
				return false;
			}
			
			// verify the derivable's rule file is the edited file
			if (!CEProjectFolders.resolveFile(CEFolder.RULES, editor, derivable.getRuleBase(), false).equals(EditorUtilities.getResource(editor.getEditorInput()))) {
				return false;
			}
			
			// verify we have a rule selected
			for (Object item : SelectionUtilities.elements(selection)) {
				if (item instanceof RuleInstance) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	

}
