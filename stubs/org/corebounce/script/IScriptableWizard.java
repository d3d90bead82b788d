/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.script;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.IWizard;

/**
 * A wizard that can also be driven without its pages (from a script): it tells which content it creates,
 * the selection it starts from, and what it created.
 */
public interface IScriptableWizard extends IWizard {

	/**
	 * @return whether the wizard creates content of the given MIME type
	 */
	boolean canHandle(String mimeType);

	/**
	 * @return the selection the wizard was started with
	 */
	ISelection getSelection();

	/**
	 * @return the file of the start selection, null if none
	 */
	IFile getSelectedFile();

	/**
	 * @return what the wizard created
	 */
	Collection<?> getResult();
}
