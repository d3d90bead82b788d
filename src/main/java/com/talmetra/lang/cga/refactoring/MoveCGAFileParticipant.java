/*
 * Takes part in LTK moves of CGA rule files into folders by handing condition checks, change
 * creation and naming to a MoveCGAFileState. initialize builds that state only for a CGA file
 * moved into a folder and returns true only then, so the other methods rely on it having accepted
 * the element.
 */
package com.talmetra.lang.cga.refactoring;

import com.esri.prt.clients.ce.RuleFile;
import com.talmetra.lang.cga.editor.I18N;

import org.corebounce.io.XFile;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.MoveParticipant;

public class MoveCGAFileParticipant extends MoveParticipant {

  /**
   * Null until initialize accepts an element.
   */
  private MoveCGAFileState state;

  public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
    return state.checkConditions(pm, context);
  }

  public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
    return state.createChange(this, pm);
  }

  public String getName() {
    return state.getName();
  }

  @Override
  protected boolean initialize(Object element) {
    // The participant declines unless the destination is a folder, the element is a workspace
    // file, and RuleFile recognises that file as CGA.
    if (!(getArguments().getDestination() instanceof IFolder))
      return false;
    if (!(element instanceof IFile))
      return false;
    if (!RuleFile.isCGAFile(XFile.get((IFile) element)))
      return false;
    // The state gets the file, a "moving" label made from the element's text, and the move
    // arguments holding the destination.
    state = new MoveCGAFileState(XFile.get((IFile) element), I18N.MOVING_TextUtilities_toString_element.value(TextUtilities.toString(element)),
        getArguments());
    return true;

  }

}
