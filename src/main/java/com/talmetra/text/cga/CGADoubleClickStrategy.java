/*
 * Expands the double-click position to the whole identifier around it, scanning left and right
 * while CGAScanner.isIdPart accepts the characters.
 */
package com.talmetra.text.cga;

import com.esri.cgapp.CGAScanner;
import com.talmetra.lang.cga.editor.Activator;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;

/**
 * Selects the CGA identifier under the caret.
 */
public class CGADoubleClickStrategy implements ITextDoubleClickStrategy {

	@Override
	public void doubleClicked(ITextViewer viewer) {
		IDocument document = viewer.getDocument();
		// Only the selection start is used; the length of the current selection is ignored.
		int offset = viewer.getSelectedRange().x;
		try {
			int start = offset;
			int end = offset;
			while (start > 0 && CGAScanner.isIdPart(document.getChar(start - 1)))
				start--;
			while (end < document.getLength() && CGAScanner.isIdPart(document.getChar(end)))
				end++;
			// When no identifier character lies on either side, start equals end and the selection
			// is left as it was.
			if (end > start)
				viewer.setSelectedRange(start, end - start);
		} catch (BadLocationException e) {
			// The failure is logged, and the selection is left unchanged.
			Activator.getDefault().log.warning(e);
		}
	}
}
