/*
 * Stand-in for the city-modelling application's input dialog, which is not served:
 * plain working replacement of the members the editor calls.
 */
package com.talmetra.cemodel;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.corebounce.ui.InputVerifiers;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a name (checked by a verifier) and, as requested, a parameter count, a local count and a typed value.
 */
public class CEInputDialog extends Dialog {

	/** The optional fields of the dialog. */
	public enum Field {
		PARAMCOUNT, LOCALCOUNT, VALUE, TYPE
	}

	/** Value types offered by the TYPE field; arrays are written comma-separated, optionally in brackets. */
	private static final String[] TYPES = { "float", "bool", "string", "float[]", "bool[]", "string[]" };

	private final String title;
	private final String label;
	private final InputVerifiers.AbstractVerifier verifier;
	private final Set<Field> fields = EnumSet.noneOf(Field.class);

	private String name = "";
	private String value = "";
	private int type;
	private int paramCount;
	private int localCount;

	private Text nameText;
	private Spinner paramSpinner;
	private Spinner localSpinner;
	private Text valueText;
	private Combo typeCombo;
	private Label errorLabel;

	public CEInputDialog(Shell parent, String title, String label, InputVerifiers.AbstractVerifier verifier, Field... fields) {
		super(parent);
		this.title = title;
		this.label = label;
		this.verifier = verifier;
		this.fields.addAll(Arrays.asList(fields));
	}

	public void setInitialName(String name) {
		this.name = name == null ? "" : name;
	}

	public void setInitialValue(String value) {
		this.value = value == null ? "" : value;
	}

	public String getTitle() {
		return title;
	}

	/** The entered name (the initial one until the dialog is confirmed). */
	public String getName() {
		return name;
	}

	public int getParamCount() {
		return paramCount;
	}

	public int getLocalCount() {
		return localCount;
	}

	/**
	 * The entered value as the chosen type: Boolean, Double, String, boolean[], double[] or String[];
	 * float without a TYPE field. Null if the text is not a value of that type.
	 */
	public Object getTypedValue() {
		return parse(value, type);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		((GridLayout) area.getLayout()).numColumns = 2;
		nameText = new Text(area, SWT.BORDER);
		addRow(area, label, nameText).setText(name);
		if (fields.contains(Field.PARAMCOUNT)) {
			paramSpinner = new Spinner(area, SWT.BORDER);
			addRow(area, "Parameters:", paramSpinner).setSelection(paramCount);
		}
		if (fields.contains(Field.LOCALCOUNT)) {
			localSpinner = new Spinner(area, SWT.BORDER);
			addRow(area, "Local variables:", localSpinner).setSelection(localCount);
		}
		if (fields.contains(Field.TYPE)) {
			typeCombo = new Combo(area, SWT.READ_ONLY);
			addRow(area, "Type:", typeCombo).setItems(TYPES);
			typeCombo.select(type);
			typeCombo.addModifyListener(e -> validate());
		}
		if (fields.contains(Field.VALUE)) {
			valueText = new Text(area, SWT.BORDER);
			addRow(area, "Value:", valueText).setText(value);
			valueText.addModifyListener(e -> validate());
		}
		errorLabel = new Label(area, SWT.WRAP);
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		nameText.addModifyListener(e -> validate());
		nameText.selectAll();
		return area;
	}

	private <C extends Control> C addRow(Composite area, String text, C control) {
		Label l = new Label(area, SWT.NONE);
		l.setText(text);
		control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		control.moveBelow(l);
		return control;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		validate();
	}

	/** Shows the first problem of the input and enables OK only without one. */
	private void validate() {
		String error = null;
		String n = nameText.getText().trim();
		if (n.isEmpty()) {
			error = "Enter a name.";
		} else if (verifier != null && !verifier.isValid(n)) {
			error = verifier.getErrorMessage();
		} else if (valueText != null && parse(valueText.getText(), typeCombo == null ? 0 : typeCombo.getSelectionIndex()) == null) {
			error = "Enter a value of type " + TYPES[typeCombo == null ? 0 : typeCombo.getSelectionIndex()] + ".";
		}
		errorLabel.setText(error == null ? "" : error);
		Shell shell = errorLabel.getShell();   // grow to the height that the wrapped message needs
		int height = shell.computeSize(shell.getClientArea().width, SWT.DEFAULT, true).y;
		if (height > shell.getSize().y) {
			shell.setSize(shell.getSize().x, height);
		}
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null) {
			ok.setEnabled(error == null);
		}
	}

	@Override
	protected void okPressed() {
		name = nameText.getText().trim();
		if (paramSpinner != null) {
			paramCount = paramSpinner.getSelection();
		}
		if (localSpinner != null) {
			localCount = localSpinner.getSelection();
		}
		if (typeCombo != null) {
			type = typeCombo.getSelectionIndex();
		}
		if (valueText != null) {
			value = valueText.getText();
		}
		super.okPressed();
	}

	/** The text as a value of TYPES[type], null if it is none (arrays need at least one element). */
	private static Object parse(String text, int type) {
		String t = text.trim();
		if (type >= 3) {
			if (t.startsWith("[") && t.endsWith("]")) {
				t = t.substring(1, t.length() - 1);
			}
			String[] items = t.split(",");
			Object array = type == 3 ? new double[items.length] : type == 4 ? new boolean[items.length] : new String[items.length];
			for (int i = 0; i < items.length; i++) {
				Object item = parse(items[i], type - 3);
				if (item == null) {
					return null;
				}
				java.lang.reflect.Array.set(array, i, item);
			}
			return array;
		}
		switch (type) {
			case 0:
				try {
					return Double.valueOf(t);
				} catch (NumberFormatException e) {
					return null;
				}
			case 1:
				return t.equals("true") || t.equals("false") ? Boolean.valueOf(t) : null;
			default:
				return t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"") ? t.substring(1, t.length() - 1) : t;
		}
	}
}
