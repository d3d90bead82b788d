/*
 * Inserts a new import, function, constant or attribute into the active CGA file, picking the kind
 * from a command parameter. isEnabled requires a CGA editor with an environment, a cursor that is
 * not on any node, and an environment style named "Default". execute reads the parameter, maps it
 * to Type and passes the cursor context to the matching CGAModifications call.
 */
package com.talmetra.lang.cga.commands;

import com.talmetra.cemodel.CEInputDialog;
import com.talmetra.lang.cga.CGAEnvironment;
import com.talmetra.lang.cga.editor.CGACursorContext;
import com.talmetra.lang.cga.editor.CGAEditor;
import com.talmetra.lang.cga.editor.CGAModifications;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class AddCgaFieldCommand extends AbstractCgaCommand {

	private static enum Type { ATTRIBUTE, CONSTANT, FUNCTION, IMPORT}
	private static final String PARAM_NAME = "com.talmetra.lang.cga.editor.fieldType";

	@Override
	public boolean isEnabled() {
		CGAEditor editor = getEditor();
		if (editor == null) {
			return false;
		}
		CGAEnvironment environment = editor.getCGAEnvironment();
		if (environment == null) {
			return false;
		}
		// The command is enabled only when the cursor sits outside every node, for example between
		// declarations, and the environment resolves a "Default" style.
		if ( (getEditorNode() == null) && environment.getStyle("Default") != null) {
			return true;
		}
		return false;
	}
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		CGACursorContext cursorContext = getEditorCursorContext();
		
		// The parameter text must match a constant name exactly, for example "CONSTANT" gives
		// CONSTANT. Any other text makes valueOf throw IllegalArgumentException, and a missing
		// parameter makes it throw NullPointerException.
		Type type = Type.valueOf(event.getParameter(PARAM_NAME));
		switch (type) {
			case IMPORT:
				CGAModifications.addImport(cursorContext);
				break;
			case FUNCTION:
				// Only functions request PARAMCOUNT. Constants and attributes differ only in their
				// label and in the keyword prefix ("const " or "attr "), which includes its
				// trailing space.
				CGAModifications.addFunction(cursorContext, "Function", "", CEInputDialog.Field.PARAMCOUNT, CEInputDialog.Field.LOCALCOUNT, CEInputDialog.Field.VALUE, CEInputDialog.Field.TYPE);
				break;
			case CONSTANT:
				CGAModifications.addFunction(cursorContext, "Constant", "const ", CEInputDialog.Field.LOCALCOUNT, CEInputDialog.Field.VALUE, CEInputDialog.Field.TYPE);
				break;
			case ATTRIBUTE:
				CGAModifications.addFunction(cursorContext, "Attribute", "attr ", CEInputDialog.Field.LOCALCOUNT, CEInputDialog.Field.VALUE, CEInputDialog.Field.TYPE);
				break;
		}
		
		return null;
	}
	
}
