/*
 * Tests the editor's link to the current scene model: assigning the edited rule file to the
 * selected shapes through the context menu, and selecting the shapes that use the rule at the
 * caret. The model and its shape list are read when the test instance is created and shared with
 * tearDown. tearDown clears every assignment and the selection before resetting the workspace.
 * Both tests index shapes 0 to 2, so the model must hold at least three.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.After;
import org.junit.Test;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.lang.cga.editor.CGAEditor;

/** Assigning the rule file to the selected shapes, and selecting the shapes of the rules. */
public class SceneTest {

	/**
	 * JUnit creates one instance per test method, so this is whatever model is current when that
	 * test starts.
	 */
	private final CEModel model = CEModelProvider.getDefault().getCurrentModel();

	private final List<IDerivable> shapes = model.getDerivables();

	@After
	public void tearDown() throws Exception {
		for (IDerivable shape : shapes)
			model.assign(shape, null, null);
		// No arguments clears the selection.
		model.getSelectionProvider().setSelectedObjects();
		Fixture.reset();
	}

	/** The "Assign ..." item of the editor's context menu as it shows, null if hidden. */
	private static MenuItem assignItem(CGAEditor editor) {
		Menu menu = editor.getTextWidget().getMenu();
		// Firing Show makes the menu rebuild, so the Assign item reflects the current shape
		// selection.
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems())
			if (item.getText().startsWith("Assign"))
				return item;
		return null;
	}

	/** The items of a sub-menu as it shows, separators left out. */
	private static List<MenuItem> items(MenuItem cascade) {
		cascade.getMenu().notifyListeners(SWT.Show, new Event());
		List<MenuItem> items = new ArrayList<MenuItem>();
		for (MenuItem i : cascade.getMenu().getItems())
			if ((i.getStyle() & SWT.SEPARATOR) == 0)
				items.add(i);
		return items;
	}

	private static List<String> labels(List<MenuItem> items) {
		List<String> labels = new ArrayList<String>();
		for (MenuItem i : items)
			labels.add(i.getText());
		return labels;
	}

	@Test
	public void assignTheEditedRuleFileToTheSelectedShapes() throws Exception {
		CGAEditor editor = Fixture.openMain();
		// With no shapes selected there is no Assign item.
		assertEquals(null, assignItem(editor));

		model.getSelectionProvider().setSelectedObjects(shapes.get(0), shapes.get(2));
		MenuItem assign = assignItem(editor);
		assertEquals("Assign main.cga to", assign.getText());
		List<MenuItem> items = items(assign);
		// One entry for all selected shapes with their count, then one per selected shape.
		assertEquals("[All selected (2), Lot 1, Lot 3]", labels(items).toString());

		// An empty answer just presses the default button of the dialog that assigning opens.
		Fixture.answer(shell -> {
		});
		items.get(0).notifyListeners(SWT.Selection, new Event());
		Fixture.spin();
		assertEquals("/city/rules/main.cga", shapes.get(0).getRuleBase());
		assertEquals("/city/rules/main.cga", shapes.get(2).getRuleBase());
		// The assigned start rule is Lot, and the unselected second shape stays unassigned.
		assertEquals("Lot", shapes.get(0).getStartRule());
		assertEquals(null, shapes.get(1).getRuleBase());
	}

	@Test
	public void selectTheShapesOfTheRulesAtTheCaret() throws Exception {
		CGAEditor editor = Fixture.openMain();
		model.assign(shapes.get(0), "/city/rules/main.cga", "Lot");
		model.assign(shapes.get(1), "/city/rules/main.cga", "Roof");
		model.assign(shapes.get(2), "/city/rules/lib.cga", "Lot");
		model.getSelectionProvider().setSelectedObjects(shapes.get(0));
		Fixture.caret(editor, "Lot -->", false);
		// Shape 0 uses main.cga with Lot, so the command is enabled; shape 2 also uses Lot but
		// from lib.cga, so it is disabled, meaning both file and rule must match.
		assertTrue(Fixture.isEnabled("com.talmetra.lang.cga.commands.selectShapeTreeNodes"));
		model.getSelectionProvider().setSelectedObjects(shapes.get(2));
		assertFalse(Fixture.isEnabled("com.talmetra.lang.cga.commands.selectShapeTreeNodes"));

		model.getSelectionProvider().setSelectedObjects(shapes.get(1));
		// Runs even though the selected shape uses Roof, and replaces the selection with the
		// shapes using the rule at the caret, here only shape 0.
		Fixture.execute("com.talmetra.lang.cga.commands.selectShapeTreeNodes");
		assertArrayEquals(new Object[] { shapes.get(0) }, model.getSelectionProvider().getSelectedObjects());
	}
}
