package com.talmetra.text.cga;

import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * A text editor of CGA rule files.
 */
public interface ICGAEditor extends ITextEditor {

	/** The scanner that colours the code (default) partition. */
	ITokenScanner getCGAScanner();

	/** Hover of the vertical ruler. */
	IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer);

	/** Hover of the text. */
	ITextHover getTextHover(ISourceViewer sourceViewer);

	/** Re-compiles the edited text, updates the outline and the problem annotations. */
	void updateModel();
}
