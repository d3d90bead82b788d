/*
 * Builds the CGA editor's context menu afresh each time it is shown. When the active editor is a
 * CGAEditor whose environment has a "Default" style, it records a selection derived from the
 * cursor context. Unless the selected node is a formal parameter, definition instance or style
 * declaration, it then adds a user rule submenu (or a plain Add Rule item), a builtin operation
 * submenu sorted by relevance and then by name, an optional Add Shape item and a separator.
 * Proposals are nested into submenus by splitting each proposal's menu path on commas. Every entry
 * takes the next slot from menuIdx, and oversized icons are scaled down at the end.
 */
package com.talmetra.lang.cga.editor;

import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.FormalParameter;
import com.esri.lang.cga.ast.StyleDecl;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.actions.CGAAction;
import com.talmetra.lang.cga.ast.SignatureEx;
import com.talmetra.text.cga.CGARefactoringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.JFaceUtilities;
import org.corebounce.ui.Managed;
import org.corebounce.ui.PathToTree;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.ClassUtilities;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.menus.CommandContributionItem;

/**
 * Also serves as the comparator for builtin proposals, so an instance sorts the list it is about
 * to show.
 */
public class CGAMenu extends ContributionItem implements Comparator<ICompletionProposal> {

  /**
   * Errors while building the menu or running an item are logged here without opening a dialog.
   */
  static final Log log = Activator.getDefault().log;
  
  final static Map<String, CommandContributionItem> id2cmd = new HashMap<String, CommandContributionItem>();

  final static Map<Class<? extends Action>, Action> cls2action = new HashMap<Class<? extends Action>, Action>();
  
  /**
   * Replaced on each menu build that passes the Default-style check. Being static, it is shared by
   * every CGAMenu instance.
   */
  private static ISelection lastSelection = StructuredSelection.EMPTY;
  
  /**
   * Icons taller or wider than this, in pixels, are rescaled to this square size.
   */
  private static int ICON_SIZE = 16;

  public static final String MENU_ID = "com.talmetra.lang.cga.menu";

  private static final String BUILTIN_MENU_ID = MENU_ID + ".builtin";
  
  private static final String USER_MENU_ID = MENU_ID + ".user";
  
  private static final String SNIPPET_MENU_ID = MENU_ID + ".snippet";
  
  /**
   * Splits each menu path on commas into nested submenus. Each new submenu is added to its parent
   * and gets an id from the builtin prefix plus size() at the moment it is created.
   */
  private PathToTree<CGACursorContext, Menu, MenuManager, ICompletionProposal> builtinPath2menu = new PathToTree<CGACursorContext, Menu, MenuManager, ICompletionProposal>(',') {
    
    @Override
    protected MenuManager newContainer(Menu parent, MenuManager parentContainer, String segment) {
      MenuManager result = JFaceUtilities.newAutoDisposingMenuManager(parent, segment, MENU_ID + ".builtin." + size());
      parentContainer.add(result);
      return result;
    }

    @Override
    protected void addItem(final CGACursorContext ctx, final ICompletionProposal item, MenuManager container, String segment) {
      // A leaf path segment becomes an action that inserts the proposal at the cursor context
      // given to reset.
      container.add(new CGAProposalAction(item, ctx));
    }
  };
  
  private PathToTree<CGACursorContext, Menu, MenuManager, ICompletionProposal> userPath2menu = new PathToTree<CGACursorContext, Menu, MenuManager, ICompletionProposal>(',') {
    
    @Override
    protected MenuManager newContainer(Menu parent, MenuManager parentContainer, String segment) {
      // Same as the builtin tree, but new submenu ids use the user prefix.
      MenuManager result = JFaceUtilities.newAutoDisposingMenuManager(parent, segment, USER_MENU_ID + "." + size());
      parentContainer.add(result);
      return result;
    }

    @Override
    protected void addItem(final CGACursorContext ctx, final ICompletionProposal item, MenuManager container, String segment) {
      container.add(new CGAProposalAction(item, ctx));
    }
  };
  
  private PathToTree<CGACursorContext, Menu, MenuManager, ICompletionProposal> snippetPath2menu = new PathToTree<CGACursorContext, Menu, MenuManager, ICompletionProposal>(',') {
    
    @Override
    protected MenuManager newContainer(Menu parent, MenuManager parentContainer, String segment) {
      // Same as the builtin tree, but new submenu ids use the snippet prefix.
      MenuManager result = JFaceUtilities.newAutoDisposingMenuManager(parent, segment, SNIPPET_MENU_ID + "." + size());
      parentContainer.add(result);
      return result;
    }

    @Override
    protected void addItem(final CGACursorContext ctx, final ICompletionProposal item, MenuManager container, String segment) {
      container.add(new CGAProposalAction(item, ctx));
    }
  };
  
  /**
   * Next insertion position in the SWT menu. createItems sets it to zero, and each entry added
   * directly to the menu uses it and increments it, so entries keep the order they are created in.
   */
  int menuIdx;
  
  public CGAMenu() {
  }

  public CGAMenu(final String id) {
    super(id);
  }
  
  @Override
  public void fill(Menu menu, int index) {
    // Any failure, including one partway through, is logged, and the menu keeps whatever was
    // already added.
    try {
      // provide an empty menu by default
      if (WorkbenchUtilities.getActiveEditor() instanceof CGAEditor) {
        CGAEditor editor = (CGAEditor) WorkbenchUtilities.getActiveEditor();
        createItems(menu, editor, editor.getCursorContext());
      }
    } catch (Throwable t) {
      log.severeNoDialog(t);
    }
  }
  
  @Override
  public boolean isDynamic() {
    // always create the popup menu anew
    return true;
  }

  /**
   * Returns before touching menuIdx or lastSelection when the environment has no "Default" style,
   * which leaves the menu empty.
   */
  private void createItems(Menu menu, CGAEditor editor, CGACursorContext ctx) {
    if (null == editor.getCGAEnvironment().getStyle("Default"))
      return;

    // Must be reset before anything is added, because positions from the previous showing would
    // exceed the new menu's item count.
    menuIdx = 0;
    
    // save last selection for use by actions invoked from this menu
    lastSelection = getSelection(ctx);

    // Rule-related entries are filtered on this node, which comes from the cursor node if there is
    // one and otherwise from the editor selection.
    CGANode selectedNode = CGAAction.getNode(lastSelection);

    // never show rule-related menu items for certain rule-parts
    boolean allowRuleRelatedOps = !(selectedNode instanceof FormalParameter) && !(selectedNode instanceof DefinitionInstance) && !(selectedNode instanceof StyleDecl);
    if (allowRuleRelatedOps) {
      
      // add user proposal menu
      MenuManager userMenuManager = createUserCompletions(menu, ctx);
      // With user rules present, the submenu gets "New Rule" at the top and a separator below it.
      // With none, a single Add Rule item is placed directly in the menu instead.
      if (!userMenuManager.isEmpty()) {
        userMenuManager.insert(0, new ActionContributionItem(new Action(I18N.NEW_RULE_.value(), SignatureEx.getImageDescriptor("currentRule")) {
          @Override
          public void run() {
            addRule(ctx);
          }
        }));
        userMenuManager.insert(1, new Separator(MENU_ID + ".user.seprator"));
      }
      else {
        // Runs addRule by reflection when chosen.
        createItem(menu, ctx, I18N.ADD_RULE_.value(), "currentRule", "addRule");
      }
      
      // add builtin proposal menu
      createBuiltinCompletions(menu, ctx);
      
      // add a 'Add Shape' to end of menu if 'Operations and Rules' are available
      if (ctx.getTemplateSet() == CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES)
        createItem(menu, ctx, I18N.ADD_SHAPE.value(), "leafRule", "addShape");

      // Closes the rule and operation block; it is skipped when rule operations are not allowed.
      separator(menu);
    }

    // scale menu item icons to uniform size
    for(MenuItem item: menu.getItems()) {
      // For example, a 32x32 icon is replaced by a 16x16 copy, while a 16x12 icon is left as it
      // is.
      Image img = item.getImage();
      if (null != img && (img.getBounds().height > ICON_SIZE || img.getBounds().width > ICON_SIZE)) {
        item.setImage(ImageRegistry.getImageDescriptorImage(ImageDescriptor.createFromImage(img), ICON_SIZE, ICON_SIZE));
      }
    }
  }

  private MenuItem separator(Menu menu) {
    // Takes the current slot and advances menuIdx like every other direct entry.
    return new MenuItem(menu, SWT.SEPARATOR, menuIdx++);
  }

	private void createBuiltinCompletions(Menu menu, CGACursorContext ctx) {
		// Labelled Insert when the template set is neither OPERATIONS_AND_RULES nor NONE, and Add
		// Operation in those two cases.
		MenuManager builtinMenuManager = JFaceUtilities.newAutoDisposingMenuManager(menu,
				(ctx.getTemplateSet() != CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES && ctx.getTemplateSet() != CGAFunctionEnvironment.TemplateSet.NONE) ? I18N.INSERT.value() : I18N.ADD_OPERATION.value(),
				SignatureEx.getImageDescriptor("/icons/builtins.png"), BUILTIN_MENU_ID);
		// Clears the path tree and roots it at this manager, with an empty path prefix, for the
		// current context.
		builtinPath2menu.reset(ctx, menu, "", builtinMenuManager);

		List<ICompletionProposal> builtinProposals = CGAContentAssistProcessor.addBuiltinCompletions(ctx, new ArrayList<ICompletionProposal>());

		// Orders proposals with compare, so submenus and items appear in relevance order.
		Collections.sort(builtinProposals, this);

		// Each proposal is cast to CGATemplateProposal to read its comma-separated menu path.
		for (ICompletionProposal proposal : builtinProposals)
			builtinPath2menu.createItem(proposal, ((CGATemplateProposal) proposal).getMenuPath());
		
		// The submenu is placed into the menu, using up a slot, only when at least one proposal
		// was added.
		if (!builtinPath2menu.isEmpty())
		  builtinMenuManager.fill(menu, menuIdx++);
	}

	private MenuManager createUserCompletions(Menu menu, CGACursorContext ctx) {
		MenuManager userMenuManager = JFaceUtilities.newAutoDisposingMenuManager(menu, I18N.ADD_RULE.value(), SignatureEx.getImageDescriptor("currentRule"), USER_MENU_ID);
		userPath2menu.reset(ctx, menu, "", userMenuManager);

		// User proposals are not sorted and keep the order the processor returned.
		List<ICompletionProposal> userProposals = CGAContentAssistProcessor.addUserCompletions(ctx, new ArrayList<ICompletionProposal>());

		for (ICompletionProposal proposal : userProposals)
			userPath2menu.createItem(proposal, ((CGATemplateProposal) proposal).getMenuPath());

		if (!userPath2menu.isEmpty())
			userMenuManager.fill(menu, menuIdx++);

		// Returned even when empty, because createItems checks isEmpty to choose between the
		// submenu and the plain item.
		return userMenuManager;
	}
	
	private void createSnippetMenu(Menu menu, CGACursorContext ctx) {
		MenuManager snippetMenuManager = JFaceUtilities.newAutoDisposingMenuManager(menu, I18N.SNIPPETS.value(), null, SNIPPET_MENU_ID);
		snippetPath2menu.reset(ctx, menu, "", snippetMenuManager);

		List<ICompletionProposal> snippetProposals = CGAContentAssistProcessor.addSnippets(ctx, new ArrayList<ICompletionProposal>());

		for (ICompletionProposal proposal : snippetProposals)
		  snippetPath2menu.createItem(proposal, ((CGATemplateProposal) proposal).getMenuPath());

		if (!snippetPath2menu.isEmpty())
		  snippetMenuManager.fill(menu, menuIdx++);
	}

	private static ISelection getSelection(CGACursorContext ctx) {
		// A node resolved at the cursor takes priority over the editor's current selection.
		if (ctx.get(CGARefactoringUtils.Position.NODE) != null)
			return new StructuredSelection(ctx.get(CGARefactoringUtils.Position.NODE));
		return ctx.getEditor().getSelectionProvider().getSelection();
	}
	
	/**
	 * Looks up the named method on CGAMenu taking one CGACursorContext. Selecting the item later
	 * invokes that method on this menu with ctx. A null icon means no image.
	 */
	private void createItem(final Menu menu, final CGACursorContext ctx, String label, final String icon, final String methodName) {
      new CGAMenuAction(menu, label, icon == null ? null : SignatureEx.getImage(icon), ClassUtilities.getMethod(CGAMenu.class,
          methodName, new Class[]{CGACursorContext.class}), ctx, menuIdx++);
    }
	
	/**
	 * When neither condition holds, the call does nothing.
	 */
	public void addRule(final CGACursorContext ctx) {
	  // only add a new rule outside of invocations (or in partition -2)
	  if (ctx.partition == CGACursorContext.DEFINITIONS || ctx.match(CGACursorContextMatcher.INVOC_MATCHERS) == null)
      CGAModifications.addNewRule(ctx);
	}
	
	/**
	 * Delegates to CGAModifications to insert a no-op shape at the cursor context.
	 */
	public void addShape(final CGACursorContext ctx) {
      CGAModifications.insertNOPShape(ctx);
	}

	/**
	 * Appends a fresh, dynamic instance, so the contents are rebuilt whenever the menu opens.
	 */
	public static void addToMenu(MenuManager manager) {
		manager.add(new CGAMenu());
	}

	/**
	 * Lower relevance sorts first. For example, relevances 10 and 50 give -40, so the first
	 * proposal comes first. Equal relevances, or any pair that is not both TemplateProposals, fall
	 * back to a case-sensitive comparison of display strings.
	 */
	@Override
	public int compare(ICompletionProposal o1, ICompletionProposal o2) {
		if (o1 instanceof TemplateProposal && o2 instanceof TemplateProposal) {
			final int r1 = ((TemplateProposal) o1).getRelevance();
			final int r2 = ((TemplateProposal) o2).getRelevance();
			if (r1 != r2)
				return r1 - r2;
		}
		return o1.getDisplayString().compareTo(o2.getDisplayString());
	}
	
	/**
	 * Menu action that holds one proposal and the cursor context it was offered for.
	 */
	static class CGAProposalAction extends Action {
	  private final ICompletionProposal proposal;
	  private final CGACursorContext ctx;

		public CGAProposalAction(ICompletionProposal proposal, CGACursorContext ctx) {
			this.proposal = proposal;
			this.ctx = ctx;

			// Template proposals are labelled with their declaration string and their own icon.
			// Other proposals use their display string and, if present, their image.
			if (proposal instanceof CGATemplateProposal) {
				CGATemplateProposal templateProposal = (CGATemplateProposal) proposal;
				setText(templateProposal.toDeclarationString());
				setImageDescriptor(templateProposal.getImageDescriptor());
			} else {
				this.setText(proposal.getDisplayString());
				Image image = proposal.getImage();
				if (null != image)
					setImageDescriptor(ImageDescriptor.createFromImage(image));
			}

		}

		/**
		 * Inserts the stored proposal using the context captured when the menu was built, not the
		 * current cursor.
		 */
		public void run() {
			CGAModifications.insertProposal(ctx, proposal);
		}
	}
	
	/**
	 * Inner rather than static because the reflective call needs CGAMenu.this as its receiver.
	 */
	class CGAMenuAction extends DefaultSelectionListener {

	  private final Method method;
	  private final CGACursorContext ctx;
	  
      /**
       * Creates an SWT push item at the given index, wraps it in Managed, and registers this
       * object as its selection listener.
       */
      public CGAMenuAction(final Menu menu, final String label, final Image icon, final Method method, final CGACursorContext ctx, int idx) {
        @SuppressWarnings("resource")
        Managed menuItem = new Managed(new MenuItem(menu, SWT.PUSH, idx));

        this.method = method;
        this.ctx = ctx;

        if (null != label)
          ((MenuItem) menuItem.get()).setText(label);

        if (null != icon)
          ((MenuItem) menuItem.get()).setImage(icon);

        menuItem.addSelectionListener(this);
      }

	  @Override
      public void widgetSelected(SelectionEvent e) {
        try {
          // Anything thrown by the invoked method, or by the reflective call itself, is caught and
          // logged.
          method.invoke(CGAMenu.this, ctx);
        } catch (Throwable t) {
          log.severeNoDialog(t);
        }
      }
      
	}
	
}
