package com.talmetra.text.cga;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Re-compiles the text of a CGA editor when it is opened and after edits: the editor updates its model, its
 * outline and the problem annotations.
 */
public class CGAReconcilingStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension {

	private final ICGAEditor editor;

	private IDocument document;

	private IProgressMonitor monitor;

	public CGAReconcilingStrategy(ICGAEditor editor) {
		this.editor = editor;
	}

	@Override
	public void setDocument(IDocument document) {
		this.document = document;
	}

	@Override
	public void setProgressMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void initialReconcile() {
		reconcile();
	}

	@Override
	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
		reconcile();
	}

	@Override
	public void reconcile(IRegion partition) {
		reconcile();
	}

	/** Updates the editor's model unless reconciling was cancelled or the document is no longer the editor's. */
	private void reconcile() {
		IDocumentProvider provider = editor.getDocumentProvider();
		if ((monitor == null || !monitor.isCanceled()) && document != null && provider != null
				&& provider.getDocument(editor.getEditorInput()) == document)
			editor.updateModel();
	}
}
