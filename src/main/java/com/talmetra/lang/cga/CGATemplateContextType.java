package com.talmetra.lang.cga;

import java.util.List;

import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateVariable;
import org.eclipse.jface.text.templates.TemplateVariableResolver;

/**
 * Context type of the CGA templates. Resolves the variables that the CGA templates use:
 * shape_or_op, shape and case_body from the cursor context's variables, and "choice" variables
 * (e.g. ${selector:choice(front, back)}) to their parameters.
 */
public class CGATemplateContextType extends TemplateContextType {

	/** The do-nothing shape, used while the context has no value for a shape variable. */
	private static final String NOP_SHAPE = "NIL";

	public CGATemplateContextType(String id) {
		super(id, id);
		addResolver(new GlobalTemplateVariables.Cursor());
		addResolver(new GlobalTemplateVariables.Dollar());
		addResolver(new ContextVariableResolver("shape_or_op", "Shape or operation to insert"));
		addResolver(new ContextVariableResolver("shape", "Shape to insert"));
		addResolver(new ContextVariableResolver("case_body", "Shape or value of a case"));
		addResolver(new ChoiceResolver());
	}

	/** Resolves a variable to the context variable of its type, or to the do-nothing shape. */
	private static class ContextVariableResolver extends TemplateVariableResolver {

		ContextVariableResolver(String type, String description) {
			super(type, description);
		}

		@Override
		protected String resolve(TemplateContext context) {
			String value = context.getVariable(getType());
			return value == null ? NOP_SHAPE : value;
		}
	}

	/** Resolves ${name:choice(a, b, ...)} to the values a, b, ...; the first is the default. */
	private static class ChoiceResolver extends TemplateVariableResolver {

		ChoiceResolver() {
			super("choice", "One of the listed values");
		}

		@Override
		public void resolve(TemplateVariable variable, TemplateContext context) {
			List<String> params = variable.getVariableType().getParams();
			if (params.isEmpty()) {
				super.resolve(variable, context);
				return;
			}
			variable.setValues(params.toArray(new String[params.size()]));
			variable.setUnambiguous(params.size() == 1);
			variable.setResolved(true);
		}
	}
}
