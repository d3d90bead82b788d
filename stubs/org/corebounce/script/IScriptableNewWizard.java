/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.script;

import org.eclipse.ui.INewWizard;

/**
 * A scriptable wizard of the workbench's "New" wizards ({@code init(IWorkbench, IStructuredSelection)} from INewWizard).
 */
public interface IScriptableNewWizard extends INewWizard, IScriptableWizard {
}
