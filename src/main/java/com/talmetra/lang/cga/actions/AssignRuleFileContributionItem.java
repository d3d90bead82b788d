/*
 * Builds the entries of an "assign rule file" submenu at the moment it is shown. The rule file
 * comes from a matching file selected in the view with site id "com.talmetra.ceui.navigator", or
 * else from the file of the active CGAEditor; the targets are the derivables in the current
 * model's selection. getContributionItems stores the model, rule file and derivables in fields
 * that the menu actions read only when they run, so each action works on the state from the latest
 * menu build. isVisible retitles the parent menu with the rule file name, and the Popup subclass
 * also hides itself unless both a rule file and a model selection exist.
 */
package com.talmetra.lang.cga.actions;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.RuleFile;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.commands.AssignRuleFileCommand;
import com.talmetra.cga.CERuleFile;
import com.talmetra.cga.CGAUtilities;
import com.talmetra.lang.cga.editor.CGAEditor;
import com.talmetra.lang.cga.editor.I18N;

import java.util.LinkedList;
import java.util.List;

import org.corebounce.editors.EditorUtilities;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.CompoundContributionItem;

/**
 * A menu contribution item to assign a rule file to the selected derivables.
 */
public class AssignRuleFileContributionItem extends CompoundContributionItem {

    /**
     * Caps the per-derivable entries; with 10 selected derivables the menu gets the "all selected"
     * entry, a separator, 7 single entries and a disabled "..." entry.
     */
    private static final int MAX_ITEMS = 7;

    private CEModel model;

    /**
     * Starts as an empty array, so it is not null before the first menu build.
     */
    IDerivable[] derivables = new IDerivable[0];

    CERuleFile ruleFile;

    /**
     * One shared action for the "all selected" entry; because it reads the fields when it runs, it
     * assigns to whatever getContributionItems stored last.
     */
    IAction assignToSelectionAction = new Action() {
        @Override
        public void run() {
            AssignRuleFileCommand.assignRuleFileAndStartRuleOrOpenStartRuleChooser(model, ruleFile, true, derivables);
        }
    };

    public AssignRuleFileContributionItem() {
        this(IDUtilities.id(AssignRuleFileContributionItem.class));
    }

    public AssignRuleFileContributionItem(String id) {
        super(id);
    }

    /**
     * Returns true only for a non-null model whose selection yields at least one derivable through
     * findDerivables.
     */
    static boolean hasModelSelection(CEModel model) {
        if (model == null) {
            return false;
        }

        boolean modelObjectsSelected = false;

        if (CGAUtilities.findDerivables(model.getSelectionProvider().getSelectedObjects()).length != 0) {
            modelObjectsSelected = true;
        }

        return modelObjectsSelected;
    }

    /**
     * Called each time the menu is filled, so the model, rule file and derivables are looked up
     * again on every build.
     */
    protected IContributionItem[] getContributionItems() {
        model = CEModelProvider.getDefault().getCurrentModel();

        // Reset first so that a rule file from an earlier build does not carry over when nothing
        // matches now.
        ruleFile = null;
        IWorkbenchPart part = WorkbenchUtilities.getActivePart();
        if (part != null && part.getSite().getId().equals("com.talmetra.ceui.navigator")) {
            for (Object obj : SelectionUtilities.elements(WorkbenchUtilities.getActivePart().getSite()
                    .getSelectionProvider().getSelection())) {
                // The loop does not stop at the first match, so with several rule files selected
                // the last one in selection order is used.
                if (obj instanceof IFile && TextUtilities.hasFileExtension((IFile) obj, RuleFile.CGA_VCGA_CGB_RPK_EXT)) {
                    ruleFile = CERuleFile.get((IFile) obj);
                }
            }
        } else if (WorkbenchUtilities.getActiveEditor() instanceof CGAEditor) {
            ruleFile = CERuleFile.get(EditorUtilities.getIFile(WorkbenchUtilities.getActiveEditor()));
        }

        List<IContributionItem> items = new LinkedList<IContributionItem>();

        if (ruleFile != null && hasModelSelection(model) && model != null) {
            derivables = CGAUtilities.findDerivables(model.getSelectionProvider().getSelectedObjects());
            // The "all selected" entry is only added for two or more derivables; a single
            // derivable is covered by its own entry.
            if (derivables.length > 1) {
                assignToSelectionAction.setText(I18N.ALL_SELECTED_derivables_length.value(derivables.length));
                items.add(new ActionContributionItem(assignToSelectionAction));
                items.add(new Separator());
            }
            for (int i = 0; i < Math.min(MAX_ITEMS, derivables.length); i++) {
                // Copies the loop index into a final local so the anonymous action can capture it;
                // the action then indexes the derivables field when it runs.
                final int idx = i;
                items.add(new ActionContributionItem(new Action(derivables[idx].toString()) {
                    @Override
                    public void run() {
                        AssignRuleFileCommand.assignRuleFileAndStartRuleOrOpenStartRuleChooser(model, ruleFile, true,
                                new IDerivable[] { derivables[idx] });
                    }
                }));
            }
            if (derivables.length > MAX_ITEMS) {
                IAction action = new Action("...") {
                };
                action.setEnabled(false);
                items.add(new ActionContributionItem(action));
            }
        } else {
            // A disabled entry that states the reason; a missing rule file is reported ahead of an
            // empty selection.
            IAction action = new Action(ruleFile == null ? I18N.NO_RULE_FILE.value() : I18N.EMPTY_SELECTION.value()) {
            };
            action.setEnabled(false);
            items.add(new ActionContributionItem(action));
        }

        return items.toArray(new IContributionItem[items.size()]);
    }

    @Override
    public boolean isVisible() {
        // Always returns true; its work is to title the parent menu with the rule file's name, or
        // with the plain label when there is none.
        CERuleFile ruleFile = getRuleFile();

        if (getParent() instanceof MenuManager) {
            SWTUtilities.setMenuMangerText((MenuManager) getParent(), ruleFile == null ? I18N.ASSIGN_TO.value()
                    : I18N.ASSIGN_ruleFile_getName_TO.value(ruleFile.getName()));
        }

        return true;
    }

    /**
     * Repeats the rule file lookup from getContributionItems without touching any fields, and
     * returns null when neither the navigator selection nor the active editor gives one.
     */
    static CERuleFile getRuleFile() {
        CERuleFile ruleFile = null;
        IWorkbenchPart part = WorkbenchUtilities.getActivePart();
        if (part != null && part.getSite().getId().equals("com.talmetra.ceui.navigator")) {
            for (Object obj : SelectionUtilities.elements(WorkbenchUtilities.getActivePart().getSite()
                    .getSelectionProvider().getSelection())) {
                if (obj instanceof IFile && TextUtilities.hasFileExtension((IFile) obj, RuleFile.CGA_VCGA_CGB_RPK_EXT)) {
                    ruleFile = CERuleFile.get((IFile) obj);
                }
            }
            return ruleFile;
        } else if (WorkbenchUtilities.getActiveEditor() instanceof CGAEditor) {
            ruleFile = CERuleFile.get(EditorUtilities.getIFile(WorkbenchUtilities.getActiveEditor()));

        }
        return ruleFile;
    }

    public static class Popup extends AssignRuleFileContributionItem {

        @Override
        public boolean isVisible() {
            // Called for its side effect of retitling the parent menu; its result is ignored.
            super.isVisible();

            // Stores the rule file in the inherited field before deciding on visibility.
            ruleFile = getRuleFile();
            if (ruleFile != null && hasModelSelection(CEModelProvider.getDefault().getCurrentModel())) {
                return true;
            } else {
                return false;
            }
        }
    }
}
