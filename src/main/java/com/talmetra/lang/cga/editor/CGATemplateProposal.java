/*
 * Offers a CGA template as a completion proposal and records whether it counts as builtin, rule or
 * operation, and function, judged from the template name, the default style's declarations and
 * builtins, and the template's context type. The replacement region is either passed in or derived
 * from the context's completion offset and caret. On apply, the base insertion runs between a
 * reset and an apply of the context's change collection.
 */
package com.talmetra.lang.cga.editor;

import com.esri.lang.cga.ast.Style;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.ast.CGATemplates;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateProposal;

public class CGATemplateProposal extends TemplateProposal {

    private boolean isRuleOrOperation;
    private boolean isFunction;
	private boolean isBuiltin;
	private Region region;
	
    public CGATemplateProposal(Template template, CGACursorContext context,
            Region region) {
        super(template, context, region, CGATemplates.getImage(template), 
        		CGATemplates.getRelevance(template));
        init(context, region);
    }
    
    /**
     * Derives the replacement region from the context's completion offset and caret instead of
     * taking one from the caller.
     */
    public CGATemplateProposal (Template template, CGACursorContext context) {
        super(template, context, getRegion(context), CGATemplates.getImage(template), 
            		CGATemplates.getRelevance(template));
        init(context, getRegion(context));
    }
    
    /**
     * For example, completion offset 10 and caret 14 give Region(10, 4), while equal offsets of 14
     * give an empty Region(14, 0) at the caret.
     */
    private static Region getRegion(CGACursorContext context) {
        int curPos = context.getCaretPosition(), 
        	completionPos = context.getCompletionOffset();
        
        return completionPos < curPos ? new Region(context.getCompletionOffset(), curPos-completionPos) :
            new Region(curPos, 0);
    }
    
    private void init(CGACursorContext context, Region region) {
        Style style = context.getCGAEnvironment().getDefaultStyle();

        String templateName = getTemplate().getName();
        // Strips any parameter list so "split(x)" is looked up as "split"; a name that starts with
        // '(' stays whole because cutAt must be above 0.
        int cutAt = templateName.indexOf('(');
        if (cutAt > 0) templateName = templateName.substring(0, cutAt);
        String contextId = getTemplate().getContextTypeId();
        
        boolean conditional = CGATemplates.isConditional(templateName);
        
    	// Names starting with "[" and conditional templates count as builtin even if the style
    	// does not list them.
    	isBuiltin = templateName.startsWith("[") ||
    			conditional || 
    			style.getBuiltins(9).contains(templateName);
        // A conditional template counts as both a rule or operation and a function.
        isRuleOrOperation = conditional ||
        		style.getDeclaredRules().contains(templateName) ||
        		style.getBuiltins(8).contains(templateName) ||
        		CGAFunctionEnvironment.TemplateSet.isRuleOrOperation(contextId);
        isFunction = conditional ||
				style.getDeclaredFunctions().contains(templateName) ||
				style.getBuiltins(1).contains(templateName) ||
				CGAFunctionEnvironment.TemplateSet.isFunction(contextId);
    	this.region = region;
    }
    

    public void apply(ITextViewer viewer, char trigger, int stateMask,
            int offset) {
        CGACursorContext context = (CGACursorContext) getContext();
        // Resetting first means the collection applied afterwards holds only the changes made by
        // this insertion.
        context.resetChangeCollection();
        // The stored region replaces the context's completion region only when it starts before
        // the apply offset.
        if (region.getOffset() < offset) 
        	context.setCompletionRegion(region);
        super.apply(viewer, trigger, stateMask, offset);
        context.applyChangeCollection();
    }

    public String toString() {
        return getDisplayString();
    }

    public String toInvocationString(TemplateContext context) {
    	return CGATemplates.toInvocationString(getTemplate(), context);
    }
    
    public String[] getMenuPath() {
    	return CGATemplates.getMenuPath(getTemplate());
    }
    
    public String toDeclarationString() {
    	return getTemplate().getName();
    }
    
    public boolean isRuleOrOperation() {
        return isRuleOrOperation;
    }

	public boolean isBuiltin() {
		return isBuiltin;
	}

	public boolean isFunction() {
		return isFunction;
	}

	public ImageDescriptor getImageDescriptor() {
        return CGATemplates.getImageDescriptor(getTemplate());
    }


}
