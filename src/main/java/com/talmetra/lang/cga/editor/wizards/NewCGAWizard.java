package com.talmetra.lang.cga.editor.wizards;

import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.cityengine.version.CGAVersion;
import com.talmetra.lang.cga.editor.Activator;
import com.talmetra.lang.cga.CEProjectFolders;
import com.talmetra.lang.cga.editor.CGAEditor;
import com.talmetra.lang.cga.editor.I18N;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;

import org.corebounce.io.IOUtilitiesWorkspace;
import org.corebounce.script.IScriptableNewWizard;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.SelectionUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * This wizard creates a new CGA rule file resource in the provided container.
 * If the container resource (a folder or a project) is selected in the workspace 
 * when the wizard is opened, it will accept it as the target
 * container. The new file is opened in the CGA editor.
 */

public class NewCGAWizard extends Wizard implements IScriptableNewWizard { 
	
	private NewCGAWizardPage page;
	private ISelection selection;

	/**
	 * Constructor for NewCGAWizard.
	 */
	public NewCGAWizard() {
		super();
		setNeedsProgressMonitor(true);
	}
	
	/**
	 * Adding the page to the wizard.
	 */

	public void addPages() {
		page = new NewCGAWizardPage(selection);
		addPage(page);
	}

	/**
	 * This method is called when 'Finish' button is pressed in
	 * the wizard. We will create an operation and run it
	 * using wizard as execution context.
	 */
	public boolean performFinish() {
		final String containerName = page.getContainerName();
		final String fileName = page.getFileName();
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					doFinish(containerName, fileName, monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), I18N.ERROR.value(), realException.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * The worker method. It will find the container, create the
	 * file if missing or just replace its contents, and open
	 * the editor on the newly created file.
	 */

	public static IFile doFinish(
		String containerName,
		String fileName,
		IProgressMonitor monitor)
		throws CoreException {
		// create the file
		monitor.beginTask(I18N.CREATING_fileName.value(fileName), 2);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(new Path(containerName));
		if (resource == null || !resource.exists() || !(resource instanceof IContainer)) {
			throwCoreException(I18N.PROJECT_FOLDER_containerName_DOES_NOT_EXIST.value(containerName));
		}
		IContainer container = (IContainer) resource;
		final IFile file = container.getFile(new Path(fileName));
		try {
			InputStream stream = openContentStream(fileName, IOUtilitiesWorkspace.getCharset(file));
			if (file.exists()) {
				file.setContents(stream, true, true, monitor);
			} else {
				file.create(stream, true, monitor);
			}
			stream.close();
		} catch (IOException e) {
		}
		monitor.worked(1);
		monitor.setTaskName(I18N.OPENING_FILE_FOR_EDITING_.value());
		
		ExecDomain.SWT.schedule(new GuardedRunnable() {
			public void runGuarded() throws PartInitException {
				IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				final CGAEditor cgaEditor = (CGAEditor) IDE.openEditor(workbenchPage, file, true);
				StyledText styledText = cgaEditor.getTextWidget();
				styledText.setCaretOffset(styledText.getCharCount());
			}
		}, Exec.ASYNC);		

		monitor.worked(1);
		
		return file;
	}

	/**
	 * We will initialize file contents with the CGA version header.
	 */

	private static InputStream openContentStream(String fileName, Charset charset) {
		String contents =
			"version \"" + CGAVersion.CGA_VERSIONS[0][1] + "\"" + "\n\n";
		return new ByteArrayInputStream(contents.getBytes(charset));
	}

	private static void throwCoreException(String message) throws CoreException {
		IStatus status =
			new Status(IStatus.ERROR, Activator.ID, IStatus.OK, message, null);
		throw new CoreException(status);
	}

	/**
	 * We will accept the selection in the workbench to see if
	 * we can initialize from it.
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = CEProjectFolders.adjustSelection(CEFolder.RULES, CEModelEditor.getCurrentCEEditor(), selection, false);		
	}

	@Override
	public boolean canHandle(String mimeType) {
		return mimeType.equals("text/x-cga");
	}

	@Override
	public ISelection getSelection() {
		return selection;
	}

	@Override
	public IFile getSelectedFile() {
		return SelectionUtilities.firstElement(getSelection(), IFile.class);
	}

	@Override
	public Collection<?> getResult() {
		return Collections.emptySet();
	}
		
}
