/*
 * Copies a CGA definition into the rule file at the editor cursor, as the copy processor of an
 * Eclipse refactoring. checkInitialConditions rejects the copy if the source or the target
 * environment has compile errors. checkFinalConditions builds a fresh change collection, picks a
 * Mode from the node type under the cursor and hands it to the subclass's collectChanges.
 * createChange then returns the collected edits. The protected helpers let subclasses add imports
 * with unique prefixes, edit nodes and pick clash-free definition names, and they all write into
 * the same change collection.
 */
package com.talmetra.lang.cga.refactoring;

import static com.talmetra.text.cga.CGARefactoringUtils.severe;

import com.esri.lang.cga.CGAProblem;
import com.esri.lang.cga.ICGABuildState;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Invocation;
import com.esri.lang.cga.ast.Style;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.editor.CGACursorContext;
import com.talmetra.lang.cga.editor.I18N;
import com.talmetra.text.cga.CGAChangeCollection;
import com.talmetra.text.cga.CGARefactoringUtils;
import com.talmetra.text.cga.CGARefactoringUtils.Context;
import com.talmetra.text.cga.CGARefactoringUtils.Position;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.io.XFile;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.CopyArguments;
import org.eclipse.ltk.core.refactoring.participants.CopyProcessor;
import org.eclipse.ltk.core.refactoring.participants.ParticipantManager;
import org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant;
import org.eclipse.ltk.core.refactoring.participants.SharableParticipants;

public abstract class AbstractCopyProcessor extends CopyProcessor {

  protected static enum Mode {
    REPLACE_DEFINTION, INSERT_DEFINITION, REPLACE_INVOCATION_WITH_CONTENT, REPLACE_INVOCATION_WITH_REF,

  }

  protected final Definition sourceNode;

  protected final CGACursorContext context;

  private final String action;

  protected final CGAFunctionEnvironment env;

  /**
   * Null until checkFinalConditions runs, so createChange and the edit helpers must only be called
   * after it.
   */
  private CGAChangeCollection changes;

  /**
   * Handed to the copy participants in loadParticipants; this class never assigns it, so it stays
   * null unless a subclass sets it.
   */
  protected CopyArguments copyArgs;

  public AbstractCopyProcessor(Definition sourceNode, CGACursorContext context, String action) {
    this.sourceNode = sourceNode;
    this.context = context;
    this.action = action;
    this.env = context.getCGAEnvironment();
  }

  @Override
  public RefactoringStatus checkInitialConditions(IProgressMonitor pm) throws CoreException, OperationCanceledException {
    // The monitor is closed at once, so the checks below report no progress.
    pm.done();
    // check for compile errors
    if (sourceNode.getCGAEnvironment().getProblems().has(CGAProblem.ERROR))
      return RefactoringStatus.createFatalErrorStatus(I18N.FILE_sourceNode_getReferringFile_getName_CONTAINS_ERRORS.value(sourceNode.getReferringFile().getName()));
    // The source environment is checked first, so when both files have errors only the source file
    // is named.
    if (context.getCGAEnvironment().getProblems().has(CGAProblem.ERROR))
      return RefactoringStatus.createFatalErrorStatus(I18N.FILE_context_getCGAEnvironment_getCompilationUnit_getName_CONTAINS_ERRORS.value(context
          .getCGAEnvironment().getCompilationUnit().getName()));
    return RefactoringStatus.create(Status.OK_STATUS);
  }

  @Override
  public RefactoringStatus checkFinalConditions(IProgressMonitor pm, CheckConditionsContext context) throws CoreException, OperationCanceledException {
    final RefactoringStatus result = new RefactoringStatus();
    try {
      // A new collection on each call keeps repeated condition checks from piling up edits.
      changes = new CGAChangeCollection(getProcessorName(), false);

      // No node under the cursor inserts a definition, a DefinitionInstance is replaced, and an
      // Invocation is turned into a reference. Any other node type collects nothing and still
      // returns an OK status.
      if (this.context.getType(Position.NODE) == null) {
        collectChanges(Mode.INSERT_DEFINITION, result, pm);
      } else if (DefinitionInstance.class.isAssignableFrom(this.context.getType(Position.NODE))) {
        collectChanges(Mode.REPLACE_DEFINTION, result, pm);
      } else if (Invocation.class.isAssignableFrom(this.context.getType(Position.NODE))) {
        collectChanges(Mode.REPLACE_INVOCATION_WITH_REF, result, pm);
      }
    } catch (final Throwable e) {
      severe(result, e);
      return result;
    } finally {
      pm.done();
    }
    return result;
  }

  /**
   * Subclasses add their problems to compileStatus and record their edits through the helpers
   * below.
   */
  protected abstract void collectChanges(Mode mode, RefactoringStatus compileStatus, IProgressMonitor pm) throws Throwable;

  @Override
  public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
    try {
      pm.beginTask(I18N.CREATING_CHANGE.value(), 1);
      return changes.getChanges();
    } finally {
      pm.done();
    }
  }

  @Override
  public Object[] getElements() {
    // NOT IMPLEMENTED
    throw new UnsupportedOperationException();
  }

  @Override
  public String getIdentifier() {
    // The id comes from the runtime class, so each subclass gets its own identifier.
    return IDUtilities.id(getClass());
  }

  @Override
  public String getProcessorName() {
    // For example, action "Copy" and definition "foo" give "Copy foo". The same text also names
    // the change collection.
    return action + ' ' + sourceNode.getName();
  }

  @Override
  public boolean isApplicable() throws CoreException {
    // NOT IMPLEMENTED
    return false;
  }

  @Override
  public RefactoringParticipant[] loadParticipants(RefactoringStatus status, SharableParticipants shared) throws CoreException {
    return ParticipantManager.loadCopyParticipants(status, this, sourceNode, copyArgs, null,
        new String[] { "com.talmetra.cityengine" }, shared);
  }

  /**
   * Returns the import prefix for each of the given files, reusing existing
   * imports and adding new imports with generated unique prefixes otherwise.
   * 
   * @param fromFiles the files to reference
   * @return the prefixes including the trailing '.', or "" for the current file
   */
  protected String[] getImportPrefixes(XFile... fromFiles) {

    // Holds every prefix already taken, so a generated prefix cannot clash with one.
    Set<String> prefixes = new HashSet<>();

    String[] fromPrefixes = new String[fromFiles.length];

    // create a list of all prefixNames used
    List<Import> imports = env.getLocalImports();
    // An existing import of the file supplies its prefix plus a dot; if several imports point at
    // the same file, the last one wins.
    for (int r = 0; r < fromFiles.length; ++r) {
      for (final Import in : imports) {
        if (((ICGABuildState) in.getFirstReferent()).getFile().equals(fromFiles[r])) {
          fromPrefixes[r] = in.getPrefix() + '.';
          prefixes.add(in.getPrefix());
        }
      }

      // The compilation unit's own file needs no prefix, and this overrides any import match found
      // above.
      if (env.getCompilationUnit().getFile().equals(fromFiles[r])) {
        fromPrefixes[r] = "";
      }
    }

    // find the offset where new imports are inserted
    int offset = env.getCompilationUnit().getLength();
    // The offset starts at the document length. With no imports, new ones go before the earliest
    // local definition; otherwise they go before the first existing import.
    if (imports.isEmpty()) {
      for (final Style decl : env.getStyles()) {
        for (final Definition aDef : decl.getDeclaredDefinitions(0, 0)) {
          if (aDef.isLocal()) {
            offset = Math.min(offset, aDef.getRegion().getStart());
          }
        }
      }
    } else
      for (final Import anImport : imports) {
        // All existing prefixes are reserved, not only those that matched a requested file.
        prefixes.add(anImport.getPrefix());
        offset = Math.min(offset, anImport.getFullRegion().getStart());
      }
    for (int r = 0; r < fromFiles.length; ++r) {
      // For example, "Building.cga" has its extension stripped and is lowercased to "building",
      // made into a CGA name, and then made unique against the taken prefixes.
      if (fromPrefixes[r] == null) {
        // make unique name and add to prefixNames
        fromPrefixes[r] = TextUtilities.makeUniqueByNumber(Style.makeCGAname(TextUtilities.stripFileExtension(fromFiles[r].getName()).toLowerCase(), false),
            prefixes, true);
        // Inserts a line of the form import building:"<path>", with the path built from the
        // current file and the target file within the rules folder, and a newline before and
        // after.
        changes.getEdit(
            I18N.ADDING_IMPORT_FOR_imports_i_getName.value(fromFiles[r].getName()), env).addChild(
                CGARefactoringUtils.insert(env.getDocument(), offset, Context.NEWLINE,
                    "import " + fromPrefixes[r] + ":\"" + CEProjectFolders.toString(CEFolder.RULES, XFile.getIResource(env.getCompilationUnit().getFile()), XFile.getIResource(fromFiles[r])) + "\"",
                    Context.NEWLINE));
        // The dot is added only after the import text is built, because the statement needs the
        // bare prefix.
        fromPrefixes[r] = fromPrefixes[r] + '.';

        // Later entries for the same file reuse this prefix, so each file is imported only once.
        for (int i = r + 1; i < fromFiles.length; ++i) {
          if (fromPrefixes[i] == null && fromFiles[i].equals(fromFiles[r]))
            fromPrefixes[i] = fromPrefixes[r];
        }
      }
    }
    return fromPrefixes;
  }

  /**
   * These delegates write into the shared change collection and need checkFinalConditions to have
   * created it.
   */
  protected void replace(CGANode node, Context before, String text, Context after) {
    changes.replace(node, before, text, after);
  }

  protected void replaceFull(CGANode node, Context before, String text, Context after) {
    changes.replaceFull(node, before, text, after);
  }

  protected void add(int offset, Context before, String text, Context after) {
    changes.add(env, offset, before, text, after);
  }

  /**
   * Only a local definition with the same name and the same parameter count is a clash. For
   * example, with foo/1 and foo0/1 present, the result is "foo1".
   */
  protected String getUniqueDefName(String name, int paramCount) {
    String uniquename = name;
    int next = 0;
    boolean found = true;
    // rescan until no local definition with the same name and arity exists
    while (found) {
      found = false;
      for (final Style decl : env.getStyles()) {
        for (final Definition aDef : decl.getDeclaredDefinitions(0, 0)) {
          if (aDef.isLocal() && aDef.getName().equals(uniquename) && aDef.getParamCount() == paramCount) {
            // replace
            uniquename = name + next++;
            found = true;
            // After each rename the scan starts over from the first style, because an earlier
            // definition may match the new candidate.
            break;
          }
        }
        if (found)
          break;
      }
    }
    return uniquename;
  }

}
