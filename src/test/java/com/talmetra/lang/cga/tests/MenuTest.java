/*
 * Tests the CGA context menu and the add-field command on a main.cga document. menu() builds a
 * fresh pop-up filled by CGAMenu for the current caret; item() reads its top level, and find()
 * descends into sub-menus, firing Show on each so contents built at display time are present.
 * Dialogs opened by menu items or commands are answered ahead of time through Fixture.answer,
 * which must be called before the item is selected or the command run. Assertions read the editor
 * document, so they see unsaved edits.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Test;

import com.talmetra.lang.cga.editor.CGAEditor;
import com.talmetra.lang.cga.editor.CGAMenu;

/** The CGA context menu, and adding attributes, constants, functions and imports. */
public class MenuTest {

	/**
	 * Command run with a field-type parameter of ATTRIBUTE, FUNCTION or IMPORT.
	 */
	private static final String ADD_FIELD = "com.talmetra.lang.cga.commands.addField";

	private static final String FIELD_TYPE = "com.talmetra.lang.cga.editor.fieldType";

	@After
	public void tearDown() throws Exception {
		Fixture.reset();
	}

	private static Menu menu(CGAEditor editor) {
		Menu menu = new Menu(editor.getSite().getShell(), SWT.POP_UP);
		// Index 0 puts the contributed items at the start of the new, empty menu.
		new CGAMenu().fill(menu, 0);
		return menu;
	}

	private static MenuItem item(Menu menu, String label) {
		for (MenuItem item : menu.getItems())
			if (item.getText().startsWith(label))
				return item;
		return null;
	}

	/** The item under menu and its sub-menus whose label starts with label. */
	private static MenuItem find(Menu menu, String label) {
		// Show lets menus that build their items on display fill them in before they are read.
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems()) {
			if (item.getText().startsWith(label))
				return item;
			// Each sub-menu is searched twice, once to test and once to return; an item whose own
			// label matches wins over anything in its sub-menu.
			if (item.getMenu() != null && find(item.getMenu(), label) != null)
				return find(item.getMenu(), label);
		}
		return null;
	}

	private static void select(MenuItem item) {
		item.notifyListeners(SWT.Selection, new Event());
		Fixture.spin();
	}

	@Test
	public void menuInARuleAddsRulesOperationsAndShapes() throws Exception {
		Fixture.file("lib.cga", Fixture.LIB);
		// Appending "Tower --> " leaves a rule with an empty body at the end, which is where the
		// menu items insert.
		CGAEditor editor = Fixture.open(Fixture.file("main.cga", Fixture.MAIN + "Tower --> "));
		Fixture.caret(editor, "Tower --> ", true);
		// Types the new rule's name into the first text field of the dialog that the "New Rule"
		// item opens.
		Fixture.answer(shell -> Fixture.controls(shell, Text.class).get(0).setText("Balcony"));
		select(find(item(menu(editor), "Add Rule").getMenu(), "New Rule"));
		// Adding a rule both references it at the caret and appends its definition with a NIL
		// body.
		assertTrue(Fixture.text(editor), Fixture.text(editor).contains("Tower --> Balcony\nBalcony --> NIL"));

		Fixture.caret(editor, "Tower --> ", true);
		// The operation is inserted before the existing Balcony reference, with "height" filled in
		// as its argument.
		select(find(item(menu(editor), "Add Operation").getMenu(), "extrude"));
		String text = Fixture.text(editor);
		assertTrue(text, text.contains("Tower --> extrude(height) Balcony\n"));

		// Caret at the end of the Tower line, after Balcony, where the shape is appended.
		editor.selectAndReveal(text.indexOf('\n', text.indexOf("Tower -->")), 0);
		select(item(menu(editor), "Add Shape"));
		assertTrue(Fixture.text(editor), Fixture.text(editor).contains("Tower --> extrude(height) Balcony NIL\n"));
	}

	@Test
	public void noRuleItemsOnADefinitionHead() throws Exception {
		CGAEditor editor = Fixture.openMain();
		// Caret just before "Roof" on a rule's definition head, where neither shape nor rule items
		// are offered.
		Fixture.caret(editor, "Roof -->", false);
		Menu menu = menu(editor);
		assertEquals(null, item(menu, "Add Shape"));
		assertEquals(null, item(menu, "Add Rule"));
	}

	@Test
	public void addAttributeRefusesADuplicateName() throws Exception {
		CGAEditor editor = Fixture.openMain();
		Fixture.caret(editor, "the lot", false);
		assertTrue(Fixture.isEnabled(ADD_FIELD));
		// Array so the lambda, which runs later inside the dialog, can record its result.
		boolean[] refused = new boolean[1];
		Fixture.answer(shell -> {
			Text name = Fixture.controls(shell, Text.class).get(0);
			name.setText("height");
			// With a name that is already an attribute, the default button must be disabled; this
			// is read before the name is changed.
			refused[0] = !shell.getDefaultButton().isEnabled();
			name.setText("width");
			// The second text field holds the attribute's value.
			Fixture.controls(shell, Text.class).get(1).setText("12");
		});
		Fixture.execute(ADD_FIELD, FIELD_TYPE, "ATTRIBUTE");
		assertTrue(refused[0]);
		String text = Fixture.text(editor);
		assertTrue(text, text.contains("attr width = 12"));
		// The new attribute is placed above the first rule.
		assertTrue(text, text.indexOf("attr width") < text.indexOf("Lot -->"));
	}

	@Test
	public void addFunctionAndImport() throws Exception {
		CGAEditor editor = Fixture.openMain();
		// Created after main.cga is open, and the import dialog's tree is still expected to list
		// it.
		Fixture.file("roofs.cga", "version \"2023.0\"\nGable --> roofGable(30)\n");
		Fixture.caret(editor, "the lot", false);
		Fixture.answer(shell -> Fixture.controls(shell, Text.class).get(0).setText("area"));
		Fixture.execute(ADD_FIELD, FIELD_TYPE, "FUNCTION");
		// A new function gets a body of 0.
		assertTrue(Fixture.text(editor), Fixture.text(editor).contains("\narea = 0"));

		// Importing the same file twice gives the second import a different alias: "roofs" first,
		// then "roofs1".
		for (String id : new String[] { "roofs", "roofs1" }) {
			Fixture.caret(editor, "the lot", false);
			Fixture.answer(shell -> {
				Tree tree = Fixture.controls(shell, Tree.class).get(0);
				TreeItem file = find(tree.getItems(), "roofs.cga");
				tree.setSelection(file);
				// setSelection alone sends no event, so Selection is sent with the item for the
				// dialog to react as to a click.
				tree.notifyListeners(SWT.Selection, event(file));
			});
			Fixture.execute(ADD_FIELD, FIELD_TYPE, "IMPORT");
			assertTrue(Fixture.text(editor), Fixture.text(editor).contains("import " + id + " : \"roofs.cga\""));
		}
	}

	private static Event event(TreeItem item) {
		Event e = new Event();
		e.item = item;
		return e;
	}

	/**
	 * Depth-first search by exact label; each item is expanded and sent Expand so that items
	 * filled in on expansion have their children before they are searched.
	 */
	private static TreeItem find(TreeItem[] items, String label) {
		for (TreeItem item : items) {
			if (item.getText().equals(label))
				return item;
			item.setExpanded(true);
			item.getParent().notifyListeners(SWT.Expand, event(item));
			Fixture.spin();
			TreeItem found = find(item.getItems(), label);
			if (found != null)
				return found;
		}
		return null;
	}
}
