/*
 * Editor actions for CGA rule files that insert, extract or rename rule invocations, add rules,
 * functions and imports, and apply completion proposals. Each action reads the cursor's node,
 * style and function environment from a CGACursorContext. Most then ask for a name through a
 * CEInputDialog whose verifier checks it against the style. The action queues one or more text
 * edits in a CGAChangeCollection and applies them together as one titled change. Four actions skip
 * the dialog when the context reports a unit test, and small helpers build the text of
 * with-clauses, style prefixes and literal values.
 */
package com.talmetra.lang.cga.editor;

import com.esri.lang.cga.CGARegion;
import com.esri.lang.cga.ast.AbstractConditional;
import com.esri.lang.cga.ast.BoolLiteral;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.FloatLiteral;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.lang.cga.ast.Invocation;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.StrLiteral;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.ast.StyleDecl;
import com.talmetra.cemodel.CEInputDialog;
import com.talmetra.cemodel.CEInputDialog.Field;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.NodeUtilities;
import com.talmetra.lang.cga.ast.CGATemplates;
import com.talmetra.lang.cga.ast.SignatureEx;
import com.talmetra.lang.cga.parser.TreeUtilities;
import com.talmetra.text.cga.CGAChangeCollection;
import com.talmetra.text.cga.CGARefactoringUtils;
import com.talmetra.text.cga.CGARefactoringUtils.Context;
import com.talmetra.text.cga.CGARefactoringUtils.Position;

import java.util.Arrays;

import org.corebounce.editors.EditorUtilities;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.rcp.Log;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.InputVerifiers;
import org.corebounce.ui.Managed;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.WorkspaceFileDialog;
import org.corebounce.util.RegionUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * All actions are static and share only the log field; ReplaceAction is the one type that keeps
 * per-instance state.
 */
public class CGAModifications {
    
    /**
     * Logger taken from the plug-in activator; it reports failures while adding an import.
     */
    private static final Log log = Activator.getDefault().log;

    /**
     * Extracts the invocation under the cursor into a new rule. The invocation is replaced by a
     * call to the new rule with the same argument text, and a rule with the same parameter count
     * is declared that forwards to the originally invoked rule. The node at Position.NODE must be
     * an Invocation or the cast fails. Returns true whether or not the dialog is confirmed.
     */
    static public Boolean replaceInvocation(CGACursorContext context) {
        Invocation i = (Invocation) context.get (Position.NODE);
        Style style = context.getStyle();
        CGAFunctionEnvironment cga = context.getCGAEnvironment();
        
        // The verifier rejects names already used in the style, so the new rule cannot clash with
        // an existing one.
        InputVerifiers.AbstractVerifier v = NodeUtilities.getUniqueNameVerifier(style);

        
        CEInputDialog dialog = new CEInputDialog(WorkbenchUtilities.getActiveShell(), 
                I18N.INSERT_RULE.value(), I18N.RULE_NAME.value(), v);
        dialog.setInitialName  (style.makeUniqueCGAName("Rule"));
          // In unit tests the dialog is never opened and its name is read as it stands.
          if (context.isUnitTest() || dialog.open() == Dialog.OK) {
             CGAChangeCollection ms = new CGAChangeCollection(I18N.INSERT_RULE.value(), false);
             // The new signature takes as many parameters as the invocation passes, so the
             // replacement call and the new declaration agree in arity.
             Signature s = Signature.create(ITypedNode.CGAType.SHAPE, dialog.getName(), i.getParams().length);
             ms.replaceFull(i, Context.WHITESPACE, s.getName()+NodeUtilities.getParamsText(i),
                             Context.WHITESPACE);
             
             // The declaration goes where findInsertPosition places rules for this style, not at
             // the cursor. The right side appends the declaration text minus its first name-length
             // characters to the old rule name. When the declaration begins with the new name,
             // this copies its parameter part, so a two-argument call yields a rule that hands
             // both its parameters on to the old rule.
             ms.add(cga, CGARefactoringUtils.findInsertPosition(context.getDocument(), cga, style, Position.RULE, context.getPosition()), 
                             Context.NEWLINE, SignatureEx.get(s).toDeclarationString()+" --> "+i.getSignature().getName()+
                                SignatureEx.get(s).toDeclarationString().substring(s.getName().length()), 
                             Context.NEWLINE);
             // Both edits are queued before apply, so they take effect as a single change under
             // the insert-rule label.
             ms.apply(null, true);
          }
          return true;
  }

   /**
    * Renames one call site only: the invocation text is rewritten to the new name with its
    * argument text kept, and no declaration is added or changed. It uses the plain name verifier
    * rather than the unique-name one, so an existing rule name may be chosen, and there is no
    * unit-test bypass.
    */
   static public void replaceInvocation(Invocation i) {
       CEInputDialog dialog = new CEInputDialog(WorkbenchUtilities.getActiveShell(), 
               I18N.RENAME_RULE.value(), I18N.NEW_NAME.value(), 
               NodeUtilities.getNameVerifier(i.getStyle()));
       dialog.setInitialName(i.getSignature().getName());
       if (dialog.open() == Dialog.OK) {
           CGAChangeCollection ms = new CGAChangeCollection(I18N.RENAME_RULE.value(), false);
           Signature s = Signature.create(ITypedNode.CGAType.SHAPE, dialog.getName(), i.getParams().length);
           ms.replaceFull(i, Context.WHITESPACE, s.getName()+NodeUtilities.getParamsText(i), 
                   Context.WHITESPACE);
           ms.apply(null, true);
       }
   }
   
   /**
    * Builds the optional locals clause for a new declaration, giving each local a zero
    * initializer; a count of 2 yields " with ( x0 := 0 x1 := 0 )", while zero or a negative count
    * yields an empty string so no clause is written.
    */
   private static String getWithStatement(int localCount) {       
       if (localCount <= 0) return "";
       String result = " with (";
       for (int i = 0; i < localCount; ++i) {
           result += " x"+i+" := 0";
       }
       result += " )";
       return result;
   }
    
   /**
    * Inserts a call to a new rule at the cursor and declares that rule with the chosen numbers of
    * parameters and locals and a no-op shape as its body. Both edits go into one collection: the
    * call at the cursor and the declaration at the style's rule insert position. Always returns
    * true.
    */
   static public Boolean insertInvocation(CGACursorContext context) {
       CGAFunctionEnvironment cga = context.getCGAEnvironment();
       Style style = context.getStyle();
       InputVerifiers.AbstractVerifier v = NodeUtilities.getUniqueNameVerifier(style);
       
       CEInputDialog dialog = new CEInputDialog(WorkbenchUtilities.getActiveShell(), 
               I18N.INSERT_RULE.value(), I18N.RULE_NAME.value(), v, Field.PARAMCOUNT, 
               Field.LOCALCOUNT);
       
       dialog.setInitialName(style.makeUniqueCGAName("Rule"));
       if (   context.isUnitTest() || 
               dialog.open() == Dialog.OK) {             
           CGAChangeCollection ms = new CGAChangeCollection(I18N.INSERT_RULE.value(), false);
           Signature s = Signature.create(ITypedNode.CGAType.SHAPE, dialog.getName(), dialog.getParamCount());

           // The call text comes from toInvoactionString and is placed exactly at the cursor.
           ms.add(cga, context.getPosition(), Context.WHITESPACE, 
                   SignatureEx.get(s).toInvoactionString(), Context.WHITESPACE);
           
           ms.add(cga, CGARefactoringUtils.findInsertPosition(context.getDocument(), cga, style, Position.RULE, context.getPosition()), 
                           Context.NEWLINE, SignatureEx.get(s).toDeclarationString()+getWithStatement(dialog.getLocalCount())+" --> "+CGATemplates.getNOPShape(style), 
                           Context.NEWLINE);
           ms.apply(null, true);
       }
       return true;
   }
   
   /**
    * Applies a template completion proposal; other proposal kinds are ignored. When the node under
    * the cursor is a string, float or boolean literal, the proposal overwrites that node;
    * otherwise it is inserted, and the change title uses the replace or insert label to match.
    */
   static public void insertProposal(CGACursorContext context, 
           ICompletionProposal proposal) {
       if (proposal instanceof CGATemplateProposal) {
           Class type = context.getType(Position.NODE);
           boolean append = 
               type == StrLiteral.class || type == FloatLiteral.class || type == BoolLiteral.class;
           CGAChangeCollection ms = new CGAChangeCollection(
                   (append ? I18N.REPLACE_.value() : I18N.INSERT_.value()) + proposal.getDisplayString(), 
                   false);
           String proposalString = ((CGATemplateProposal)proposal).toInvocationString(context);
           int insertPosition = context.getPosition();
           // Conditional templates never overwrite a literal; they are placed at a case boundary
           // or after the enclosing definition.
           if (CGATemplates.isConditional(proposal.getDisplayString())) {
               append = false;
               AbstractConditional condNode = 
                   context.getConditional(Position.NODE);              
               if (condNode != null) {
                   // insert before the case containing the cursor, or before the first case
                   CGANode [] nodes = condNode.getCases();                   
                   // Reading the first case assumes the conditional has at least one case. The
                   // loop keeps the last case whose full region holds the cursor and targets the
                   // start of that case's own region, so the new case lands before it.
                   insertPosition = nodes[0].getRegion().getStart();
                   for (CGANode n : nodes) {
                       if (RegionUtilities.contains(n.getFullRegion(), 
                               context.getPosition()))
                           insertPosition = n.getRegion().getStart();
                   }
               }
               else {
                   // Outside a conditional, when the node's root is a definition instance, the
                   // template goes to the end of that definition's region in its referring file;
                   // otherwise the cursor position is kept.
                   Object root = NodeUtilities.getRoot(context.get(Position.NODE));
                   if (root instanceof DefinitionInstance)
                       insertPosition = RegionUtilities.end(new CGARegion(context.getCGAEnvironment(),
                               ((DefinitionInstance) root).getReferringCGAFile(), ((DefinitionInstance) root).definition.getTreeNode()));
               }
           }
           // A literal is swapped out by its region; anything else gets a pure insertion at
           // insertPosition.
           if (append)
            ms.replaceFull(context.get(Position.NODE), Context.WHITESPACE, 
                    proposalString, Context.WHITESPACE);
           else
               ms.add(context.getCGAEnvironment(), insertPosition, Context.WHITESPACE, 
                       proposalString, 
                       Context.WHITESPACE);
           ms.apply(null, true);
       }       
   }
   
   /**
    * Inserts the style's no-op shape text at the cursor as one change, without any dialog.
    */
   public static void insertNOPShape(CGACursorContext context) {
       CGAChangeCollection ms = 
           new CGAChangeCollection(I18N.INSERT_SHAPE.value(), false);
       ms.add(context.getCGAEnvironment(), context.getPosition(), Context.WHITESPACE, 
               CGATemplates.getNOPShape(context.getStyle()), Context.WHITESPACE);
       ms.apply(null, true);
   }
   
   /**
    * Overwrites the node under the cursor with the proposal's invocation text whatever the node's
    * type, unlike insertProposal, which only replaces literals.
    */
   public static void replaceWithProposal(CGACursorContext context, 
           ICompletionProposal proposal) {
       if (proposal instanceof CGATemplateProposal) {
           CGAChangeCollection ms = new CGAChangeCollection(
                   I18N.REPALCE_proposal_getDisplayString.value(proposal.getDisplayString()), false);
           String invocation = ((CGATemplateProposal)proposal).toInvocationString(context);
           ms.replaceFull(context.get(Position.NODE), Context.WHITESPACE, 
                   invocation, Context.WHITESPACE);
           ms.apply(null, true);
       }
   }
    
    /**
     * Lets the user pick a .cga file, starting in the rules folder of the editor's project, and
     * adds an import statement for it with an alias taken from the file name.
     */
    static public void addImport(CGACursorContext context) {
      CGAFunctionEnvironment cga = context.getCGAEnvironment();
      
      WorkspaceFileDialog dialog = new WorkspaceFileDialog(WorkbenchUtilities.getActiveShell(), 
              SWT.SINGLE, I18N.CHOOSE_RULE_FILE.value(), 
              WorkspaceResources.getWorkspaceRoot(),
              CEFolder.RULES.getFolder(EditorUtilities.getResource(context.editor), false), 
              new String [] {"cga"});
      if (   context.isUnitTest() || 
              dialog.open() == Dialog.OK) {
	      	  Object result = dialog.getSingleResult();
	          // Anything other than a file, such as a folder or no selection, leaves the document
	          // unchanged.
	          if (result instanceof IFile) {
	        	  try {
		              // The import path is the text CEProjectFolders gives for the chosen file
		              // against the rules folder and this editor.
		              String path = 
                      CEProjectFolders.toString(CEFolder.RULES, context.editor, (IResource) result);
		              CGAChangeCollection ms = new CGAChangeCollection(I18N.ADD_IMPORT.value(), false);            
	        	      // file name without the ".cga" extension
	        	      String uniqueName = context.getStyle().makeUniqueCGAName(
	        			      ((IResource) result).getName().substring(0,((IResource) result).getName().length()-4));
		             // The alias is made unique within the current style, so for facade.cga the
		             // base "facade" is used as is or altered if taken. Imports go to the import
		             // insert position of the Default style, whatever style the cursor is in.
		             ms.add(cga,
		                     CGARefactoringUtils.findInsertPosition(context.getDocument(), cga, 
                               cga.getStyle("Default"), Position.IMPORT, context.getPosition()),
		                             Context.NEWLINE, 
		                             "import "+uniqueName+" : "+"\""+path+"\"", 
		                             Context.NEWLINE);
		             ms.apply(null, true);
	        	  } catch (Exception e) {
                    // Any failure while building or applying the import is logged as a warning
                    // instead of propagating.
                    log.warning(e);
	        	  }
	          }            
      }
  }
    
    /**
     * Adds an empty rule to the current style at its rule insert position, without inserting any
     * call. The line gets a style prefix when getStyleString finds one is needed, and the rule
     * body is the style's no-op shape.
     */
    static public void addNewRule(CGACursorContext context) {
       CGAFunctionEnvironment cga = context.getCGAEnvironment();
       Style style = context.getStyle();
       InputVerifiers.AbstractVerifier v = NodeUtilities.getUniqueNameVerifier(style);
       CEInputDialog dialog = new CEInputDialog(WorkbenchUtilities.getActiveShell(), 
               I18N.ADD_RULE_TO_STYLE_style_getName.value(style.getName()), I18N.RULE_NAME.value(), v, 
               Field.PARAMCOUNT, Field.LOCALCOUNT);
       
       dialog.setInitialName(style.makeUniqueCGAName("Rule"));
       if (   context.isUnitTest() || 
               dialog.open() == Dialog.OK) {             
    	   CGAChangeCollection ms = new CGAChangeCollection(I18N.ADD_RULE.value(), false);
           Signature s = Signature.create(ITypedNode.CGAType.SHAPE, dialog.getName(), dialog.getParamCount());
           ms.add(cga, 
                   CGARefactoringUtils.findInsertPosition(context.getDocument(), cga, style, Position.RULE, context.getPosition()), 
                           Context.NEWLINE, 
                           getStyleString(context)+getLocationString(context)+SignatureEx.get(s).toDeclarationString()+
                           getWithStatement(dialog.getLocalCount())+
                           " --> "+CGATemplates.getNOPShape(style), 
                           Context.NEWLINE);
    	   ms.apply(null, true);
       }
    }
   
   /**
    * Adds a declaration made of the caller's keyword, the signature, an optional locals clause,
    * then " = " and the dialog's typed value as rendered by valueString. The caller chooses the
    * dialog fields, the type label and the keyword. The proposed name is "my" plus type, the value
    * starts as "0.0", and the dialog is opened even in unit tests.
    */
   static public void addFunction(CGACursorContext context, 
                   final String type, final String keyword, 
                   Field ... fields) {
       CGAFunctionEnvironment cga = 
           context.getCGAEnvironment();
       Style style = context.getStyle();
       InputVerifiers.AbstractVerifier v = NodeUtilities.getUniqueNameVerifier(style);
       
       CEInputDialog dialog = new CEInputDialog(WorkbenchUtilities.getActiveShell(), 
               I18N.ADD_type_TO_STYLE_style_getName.value(type, style.getName()), I18N.type_NAME.value(type), v,
               fields);
       dialog.setInitialName(style.makeUniqueCGAName("my"+type));
       dialog.setInitialValue("0.0");
       if (   dialog.open() == Dialog.OK) {
           CGAChangeCollection ms = 
               new CGAChangeCollection(dialog.getTitle(), false);
           int insertPos = CGARefactoringUtils.findInsertPosition(context.getDocument(), cga, 
                   style, Position.FUNCTION, context.getPosition());
           
           // The signature's type is UNKNOWN, where rules use SHAPE.
           Signature s = 
               Signature.create(ITypedNode.CGAType.UNKNOWN, dialog.getName(), dialog.getParamCount());
           ms.add(cga, insertPos, 
                   Context.NEWLINE, 
                   getStyleString(context)+getLocationString(context)+
                   keyword+
                   SignatureEx.get(s).toDeclarationString()+
                   getWithStatement(dialog.getLocalCount())+
                   " = "+valueString(dialog.getTypedValue()), 
                       Context.NEWLINE);
           ms.apply(null, true);
       }
   }   
    
    /**
     * Contributes nothing to declarations; it always returns an empty string.
     */
    private static String getLocationString(CGACursorContext context) {
        return "";
    }

    // A style prefix is only needed if the current file does not already declare the style
    private static String getStyleString(CGACursorContext context) {
        String result = "";
        // The default style, and an environment with a single style, need no prefix.
        if (context.getStyle() == context.getCGAEnvironment().getDefaultStyle())
            return "";
        if (context.getCGAEnvironment().getStyles().length == 1)
            return "";
        // A declaration counts only if it comes from this compilation unit's file and is not a
        // synthetic tree node; the first such one makes the prefix unnecessary.
        for (StyleDecl decl : context.getStyle().getDeclarations()) 
        {
            if (decl.getDefiningFile().equals(context.getCGAEnvironment().getCompilationUnit().getFile()) 
                    && !(decl.getTreeNode() instanceof TreeUtilities.Synthetic))
                return result;
        }            
        // Otherwise the new declaration is preceded by a style line and a newline, e.g. "style
        // Night\n" for a style named Night.
        result = "style "+context.getStyle().getName()+"\n";
        return result;
    }

    /**
     * Turns a dialog value into source text: booleans and doubles use their Java text, NaN becomes
     * the expression ln(-1), strings are escaped and quoted, and arrays become bracketed lists
     * with ", " between elements. Any other type yields null.
     */
    private static String valueString(Object value) {
        if (value instanceof Boolean) return value.toString();
        else if (value instanceof Double) { 
            if (Double.isNaN(((Double)value).doubleValue()))
                return "ln(-1)";
            return value.toString();
        }
        else if (value instanceof String) return "\""+TextUtilities.escapeAsSourceString(value.toString())+"\"";
        else if (value instanceof boolean[]) return Arrays.toString((boolean[])value);
        else if (value instanceof double[]) {
            // Elements are rendered one by one through valueString, so NaN entries also become
            // ln(-1): {1.0, NaN} gives [1.0, ln(-1)]. The last element is written after the loop
            // so no trailing separator appears.
            double [] v = (double[]) value;
            StringBuilder b = new StringBuilder();
            b.append('[');
            for (int j = 0; j < v.length-1; ++j) { 
                b.append(valueString(v[j]));
                b.append(", ");
            }
            b.append(valueString(v[v.length-1]));
            b.append(']');
            return b.toString();
        }
        else if (value instanceof String[]) {
            // Same layout for strings, each element escaped and quoted, so {"a", "b"} gives ["a",
            // "b"].
            String [] v = (String[]) value;
            StringBuilder b = new StringBuilder();
            b.append('[');
            for (int j = 0; j < v.length-1; ++j) { 
                b.append(valueString(v[j]));
                b.append(", ");
            }
            b.append(valueString(v[v.length-1]));
            b.append(']');
            return b.toString();
        }
        else return null;
    }
    
    /**
     * Adds a push item with the given label to a menu; choosing it replaces the node's text with
     * the replacement. The MenuItem is wrapped in Managed before the listener is attached.
     */
    static void addReplaceItem(final CGANode node, 
            final String replacement, Menu attrMenu, String label) {
        Managed<MenuItem> item = new Managed(new MenuItem(attrMenu, SWT.PUSH));
        item.addSelectionListener(new ReplaceAction(node, replacement));
        item.get().setText(label);
    }
    
    /**
     * Selection listener holding the node and its replacement text as captured when the menu was
     * built.
     */
    static class ReplaceAction extends DefaultSelectionListener {
        private CGANode node;
        private String replacement;
        public ReplaceAction(CGANode node, String replacement) {
            this.node = node;
            this.replacement = replacement;
            }
        /**
         * Each selection builds and applies a new single-edit change, with PARAMLIST as the
         * context on both sides of the replacement.
         */
        public void widgetSelected(SelectionEvent e) {
            CGAChangeCollection changeCollection = 
                new CGAChangeCollection(I18N.REPLACE.value(), false);
            changeCollection.replace(node, Context.PARAMLIST, replacement, 
                    Context.PARAMLIST);                    
            changeCollection.apply(null, true);
        }
    }
}
