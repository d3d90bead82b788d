/*
 * Renames a CGA declaration (an import, a style declaration or another referent) and, if asked,
 * every reference to it, as an Eclipse LTK rename processor. checkInitialConditions stops the
 * rename when the node's environment has errors. checkFinalConditions collects text edits in a
 * CGAChangeCollection: it rewrites the declaration, keeping its const/attr keyword, explicit style
 * and prefix, then rewrites each usage by a rule that depends on the node kind. createChange
 * returns what that collection built, so it needs checkFinalConditions to have run first. The new
 * name comes from the RenameArguments made by setNewName, or from the node's current name before
 * that.
 */
package com.talmetra.lang.cga.refactoring;

import static com.talmetra.text.cga.CGARefactoringUtils.replace;
import static com.talmetra.text.cga.CGARefactoringUtils.replaceFull;
import static com.talmetra.text.cga.CGARefactoringUtils.severe;

import com.esri.lang.cga.CGAProblem;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.lang.cga.ast.IReferent;
import com.esri.lang.cga.ast.ITypedReferent;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Reference;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.ast.StyleDecl;
import com.talmetra.lang.cga.NodeUtilities;
import com.talmetra.lang.cga.editor.I18N;
import com.talmetra.lang.cga.parser.TreeUtilities;
import com.talmetra.lang.cga.search.CGASearch;
import com.talmetra.text.cga.CGAChangeCollection;
import com.talmetra.text.cga.CGARefactoringUtils.Context;

import java.util.Collection;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.ui.InputVerifiers;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.ParticipantManager;
import org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant;
import org.eclipse.ltk.core.refactoring.participants.RenameArguments;
import org.eclipse.ltk.core.refactoring.participants.RenameProcessor;
import org.eclipse.ltk.core.refactoring.participants.SharableParticipants;

public class CGARenameProcessor extends RenameProcessor {

  /**
   * Null until setNewName is called; while null, getNewName gives the current name and
   * renameString uses the message without a target name.
   */
  RenameArguments renameArg;

  IReferent cgaNode;

  /**
   * Read directly by checkFinalConditions, but copied into renameArg only when setNewName runs, so
   * a later change here does not reach the participants' arguments.
   */
  private boolean updateReferences = true;

  /**
   * Set only by checkFinalConditions and read by createChange.
   */
  private CGAChangeCollection changes;

  public CGARenameProcessor(IReferent node) {
    this.cgaNode = node;
  }

  @Override
  public RefactoringStatus checkInitialConditions(IProgressMonitor pm) throws CoreException, OperationCanceledException {
    pm.done();
    try {
      // Any ERROR-level problem in the node's environment makes the rename fatal, naming the file
      // that refers to the node; an exception becomes a severe status through severe(e).
      if (cgaNode.getCGAEnvironment().getProblems().has(CGAProblem.ERROR))
        return RefactoringStatus.createFatalErrorStatus(I18N.FILE_cgaNode_getReferringFile_getName_CONTAINS_ERRORS.value(cgaNode.getReferringFile().getName()));
      return RefactoringStatus.create(Status.OK_STATUS);
    } catch (final Throwable e) {
      return severe(e);
    }
  }

  @Override
  public RefactoringStatus checkFinalConditions(IProgressMonitor pm, CheckConditionsContext context) throws CoreException, OperationCanceledException {
    final RefactoringStatus result = new RefactoringStatus();
    try {
      // Rebuilt on every call, so edits collected by an earlier check are dropped.
      changes = new CGAChangeCollection(renameString(), true);

      // Text written before the new name at the declaration; for a const FunctionInstance it
      // becomes "const " + explicit style + prefix, while an import gets only the bare new name.
      String declstr = "";
      if (!(cgaNode instanceof Import)) {
        if (cgaNode instanceof FunctionInstance) {
          final FunctionInstance def = (FunctionInstance) cgaNode;
          if (def.isConst()) {
            declstr += "const ";
          } else if (def.isAttribute()) {
            declstr += "attr ";
          }
        }
        declstr += CGASearch.getExplictStyle(cgaNode) + cgaNode.getPrefix();
      }
      // The declaration is edited whether or not references are updated.
      changes.getEdit(renameString(), cgaNode.getCGAEnvironment()).addChild(
          replace(cgaNode, Context.WHITESPACE, declstr + getNewName(), Context.WHITESPACE));

      if (updateReferences) {
        final Collection<Reference> usages = CGASearch.getDefault().findAllReferences(cgaNode, pm);
        if (cgaNode instanceof Import) {
          for (final Reference aReference : usages) {
            // The search can return the node itself, which already got its edit above.
            if (aReference == cgaNode)
              continue;
            // The prefix is cut off the reference text and the new name put in front: with text
            // "a.x", prefix "a." (length 2) and new name "b", this gives "b.x".
            final String replacement = getNewName() + '.' + aReference.toString().substring(aReference.getPrefix().length());
            // this is definately a reference
            changes.getEdit(renameString(), aReference)
                .addChild(replace(aReference, Context.WHITESPACE, replacement, Context.WHITESPACE));
          }
        } else if (cgaNode instanceof StyleDecl) {
          for (final Reference aReference : usages) {
            if (aReference == cgaNode)
              continue;

            // Qualified form for plain usages: new style name, STYLE_SEP, then the reference's
            // prefix and text.
            final String orgname = getNewName() + CGACommon.STYLE_SEP + aReference.getPrefix() + aReference.toString();
            // A Style among the usages has its declarations rewritten to "style <its name> extends
            // <new name>".
            if ((Object) aReference instanceof Style) {
              final String replacement = "style " + aReference.toString() + " extends " + getNewName();

              for (final StyleDecl astyle : ((Style) (Object) aReference).getDeclarations()) {
                // Only declarations whose tree node has more than one child are rewritten; others
                // are left as they are.
                if (astyle.getTreeNode().getChildCount() > 1) {
                  changes.getEdit(renameString(), astyle).addChild(
                      replaceFull(astyle, Context.WHITESPACE, replacement, Context.WHITESPACE));
                }
              }
            } else {
              // replace with old whitespace
              changes.getEdit(renameString(), aReference).addChild(
                  replaceFull(aReference, Context.WHITESPACE, orgname, Context.WHITESPACE));
            }
          }

          // Definitions of the renamed style that carry an explicit style qualifier get it
          // replaced by the new name; synthetic definitions and unqualified ones are skipped.
          for (final Definition def : ((StyleDecl) cgaNode).getStyle().getDeclaredDefinitions(0, 0)) {
            if (!def.isSynthetic() && CGASearch.getExplictStyle(def).length() > 0) {
              final String replacement = getNewName() + CGACommon.STYLE_SEP + def.getName();
              changes.getEdit(renameString(), def).addChild(
                  replace(def, Context.WHITESPACE, replacement, Context.WHITESPACE));
            }
          }

        } else {
          // update all other definition cgaNode with their style name
          for (final Reference aReference : usages) {
            // Synthetic tree nodes have no source text to edit.
            if (aReference.getTreeNode() instanceof TreeUtilities.Synthetic)
              continue;
            // Unlike the import and style branches, this edit is grouped under the reference's
            // environment rather than the reference itself.
            changes.getEdit(renameString(), aReference.getCGAEnvironment())
                .addChild(replace(aReference, Context.WHITESPACE, CGASearch.getExplictStyle(aReference) + aReference.getPrefix() + getNewName(), Context.WHITESPACE));
          }
        }

      }
    } catch (final Throwable e) {
      // Any failure, the reference search included, ends up in the returned status instead of
      // being thrown, and changes may then hold only part of the edits.
      severe(result, e);
      return result;
    } finally {
      pm.done();
    }
    return result;
  }

  public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
    try {
      pm.beginTask(I18N.CREATING_CHANGE_.value(), 1);
      // changes exists only after checkFinalConditions, so LTK must run the final check before
      // asking for the change.
      return changes.getChanges();
    } finally {
      pm.done();
    }
  }

  public Object[] getElements() {
    throw new UnsupportedOperationException();
  }

  public String getIdentifier() {
    return IDUtilities.id(getClass());
  }

  public boolean isApplicable() throws CoreException {
    return false;
  }

  @Override
  public RefactoringParticipant[] loadParticipants(RefactoringStatus status, SharableParticipants shared) throws CoreException {
    // Participants get the node as the renamed element, the current renameArg (null before
    // setNewName), and a single nature id.
    return ParticipantManager.loadRenameParticipants(status, this, cgaNode, renameArg, null,
        new String[] { "com.talmetra.cityengine" }, shared);
  }

  /**
   * Names are checked with the unique-name verifier of the environment's first style; an
   * environment with no styles gives a severe status without an exception.
   */
  public RefactoringStatus validateNewElementName(String newName) {
    try {
      final Style[] styles = cgaNode.getCGAEnvironment().getStyles();
      if (styles.length == 0)
        return severe(null);
      final InputVerifiers.AbstractVerifier verifier = NodeUtilities.getUniqueNameVerifier(styles[0]);

      if (verifier.isValid(newName))
        return RefactoringStatus.create(Status.OK_STATUS);
      return RefactoringStatus.createFatalErrorStatus(verifier.getErrorMessage());
    } catch (final Throwable e) {
      return severe(e);
    }
  }

  @Override
  public String getProcessorName() {
    return renameString();
  }

  String renameString() {
    // The label names the target only once renameArg exists.
    return renameArg == null ? I18N.RENAMING_cgaNode.value(cgaNode) : I18N.RENAMING_cgaNode_TO_getNewName.value(cgaNode, getNewName());
  }

  /**
   * Without RenameArguments the current name is returned: the prefix for an import, the name for a
   * style declaration, the signature name for a typed referent, otherwise toString.
   */
  public String getNewName() {
    if (renameArg != null)
      return renameArg.getNewName();
    if (cgaNode instanceof Import)
      return ((Import) cgaNode).getPrefix();
    if (cgaNode instanceof StyleDecl)
      return ((StyleDecl) cgaNode).getName();
    if (cgaNode instanceof ITypedReferent)
        return ((ITypedReferent) cgaNode).getSignature().getName();
    return cgaNode.toString();
  }

  public void setNewName(String newName) {
    // A new RenameArguments is made on each call and captures updateReferences as it is at this
    // moment.
    renameArg = new RenameArguments(newName, updateReferences);
  }

  public RefactoringStatus setDefintionName(String name) {
    return new RefactoringStatus();
  }

  public void setUpdateReferences(boolean update) {
    updateReferences = update;
  }

  public boolean getUpdateReferences() {
    return updateReferences;
  }
}
