package com.talmetra.lang.cga;

import com.esri.lang.cga.CGACompiler;
import com.esri.lang.cga.ast.CGACompilationUnit;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.FormalParameter;
import com.esri.lang.cga.ast.ITypedNode.CGAType;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Style;
import com.talmetra.lang.cga.ast.CGATemplates;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.io.XFile;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.templates.Template;

/**
 * The environment of a rule file compiled from a document, with the templates that content assist
 * and the CGA menu offer.
 */
public class CGAFunctionEnvironment extends CGAEnvironment
{
	/**
	 * The kinds of text expected at a place in a rule file.
	 */
	public static enum TemplateSet
	{
		NONE, DEFINITIONS, OPERATIONS_AND_RULES, RULES, FUNCTIONS, FLOAT_FUNCTIONS, BOOL_FUNCTIONS, STR_FUNCTIONS,
		PARAM, SPLIT, SPLIT_AREA, COMP_SPLIT, SETBACK, SHAPELUO, INNERRECTANGLE, SCATTER;

		/** Whether the place is in the braces of an operation (no proposals for the operation's arguments). */
		public boolean isSpecial()
		{
			return ordinal() >= SPLIT.ordinal();
		}

		/** The template context type id of this set. */
		public String getContextId()
		{
			return "CGA." + name();
		}

		public static boolean isRuleOrOperation(String contextTypeId)
		{
			return OPERATIONS_AND_RULES.getContextId().equals(contextTypeId) || RULES.getContextId().equals(contextTypeId)
				|| SCATTER.getContextId().equals(contextTypeId);
		}

		public static boolean isFunction(String contextTypeId)
		{
			for(TemplateSet s : new TemplateSet[] {FUNCTIONS, FLOAT_FUNCTIONS, BOOL_FUNCTIONS, STR_FUNCTIONS, PARAM})
			{
				if(s.getContextId().equals(contextTypeId)) { return true; }
			}
			return false;
		}
	}

	private final IDocument document;

	CGAFunctionEnvironment(XFile file, IDocument document, CGACompiler.ImportResolver resolver)
	{
		super(file);
		this.document = document;
		compile(document.get(), resolver);
	}

	/** The document this environment was compiled from. */
	public IDocument getDocument()
	{
		return document;
	}

	/** The templates of a template set: builtins, the file's (and imported) definitions, snippets. */
	public Iterable<Template> getTemplates(TemplateSet set)
	{
		List<Template> result = new ArrayList<>();
		Style style = getDefaultStyle();
		switch(set)
		{
			case NONE:
				return result;
			case DEFINITIONS:
				break;
			case OPERATIONS_AND_RULES:
			case SCATTER:
				addBuiltins(result, CGAType.SHAPE);
				addDefinitions(result, CGAType.SHAPE);
				break;
			case RULES:
				addDefinitions(result, CGAType.SHAPE);
				break;
			case SPLIT:
			case SPLIT_AREA:
				result.add(CGATemplates.splitNode(style, true));
				result.add(CGATemplates.repSplitNode(style, true));
				return result;
			case COMP_SPLIT:
			case SETBACK:
			case SHAPELUO:
			case INNERRECTANGLE:
				Selector selector = set == TemplateSet.COMP_SPLIT ? Selector.COMP
					: set == TemplateSet.SETBACK ? Selector.SETBACK_F : set == TemplateSet.SHAPELUO ? Selector.SHAPEL
					: Selector.INNERRECTANGLE;
				result.add(CGATemplates.combineSplitNode(style, selector, true));
				result.add(CGATemplates.combineSplitNodeCombine(style, selector, true));
				return result;
			default:
				result.addAll(functions(set == TemplateSet.FLOAT_FUNCTIONS ? CGAType.FLOAT
					: set == TemplateSet.BOOL_FUNCTIONS ? CGAType.BOOL
					: set == TemplateSet.STR_FUNCTIONS ? CGAType.STR : CGAType.UNKNOWN));
				break;
		}
		for(Template t : CGATemplates.getSnippets(set.getContextId())) { result.add(t); }
		return result;
	}

	/** The templates of values of a parameter type: functions of that type, rules and operations for shapes. */
	public Iterable<Template> getTemplates(CGAType paramType)
	{
		if(paramType == CGAType.SHAPE) { return getTemplates(TemplateSet.OPERATIONS_AND_RULES); }
		return functions(paramType);
	}

	private List<Template> functions(CGAType type)
	{
		List<Template> result = new ArrayList<>();
		addBuiltins(result, type);
		addDefinitions(result, type);
		return result;
	}

	/** Builtins of the type (SHAPE: operations; UNKNOWN: all functions). */
	private void addBuiltins(List<Template> result, CGAType type)
	{
		Set<String> patterns = new LinkedHashSet<>();
		for(Signature s : getBuiltins())
		{
			String[] params = new String[s.getParamCount()];
			for(int i = 0; i < params.length; i++) { params[i] = s.getParamName(i); }
			String p = pattern(s.getName(), params, !s.isRuleOrOperation() && s.getName().indexOf('.') < 0);
			if(matches(s.getReturnType(), type) && patterns.add(p))
			{
				result.add(CGATemplates.newTemplate(this, s.getName(), p));
			}
		}
	}

	/** The definitions of the file's styles and of its imports (as "prefix.name"). */
	private void addDefinitions(List<Template> result, CGAType type)
	{
		Set<String> patterns = new LinkedHashSet<>();
		for(Style s : getStyles()) { addDefinitions(patterns, s, "", type); }
		for(Import i : getLocalImports())
		{
			if(i.getFirstReferent() instanceof CGACompilationUnit && i.getPrefix().length() > 0)
			{
				addDefinitions(patterns, ((CGACompilationUnit) i.getFirstReferent()).getDefaultStyle(), i.getPrefix() + ".", type);
			}
		}
		for(String p : patterns)
		{
			int paren = p.indexOf('(');
			result.add(CGATemplates.newTemplate(this, paren < 0 ? p : p.substring(0, paren), p));
		}
	}

	private static void addDefinitions(Set<String> patterns, Style style, String prefix, CGAType type)
	{
		for(Definition d : style.getDeclaredDefinitions(0, 0))
		{
			DefinitionInstance inst = d.getAnyInstance();
			if(inst.getSignature() == null || !matches(inst.getSignature().getReturnType(), type)) { continue; }
			List<String> params = new ArrayList<>();
			for(CGANode c : inst.getChildNodes())
			{
				if(c instanceof FormalParameter && c.getChildNodes().length == 0) { params.add(c.toString()); }
			}
			patterns.add(pattern(prefix + d.getName(), params.toArray(new String[params.size()]), false));
		}
	}

	/** Whether a definition of type t belongs to a set of the wanted type (UNKNOWN = any value). */
	private static boolean matches(CGAType t, CGAType wanted)
	{
		if(wanted == CGAType.SHAPE || t == CGAType.SHAPE) { return t == wanted; }
		return wanted == CGAType.UNKNOWN || t == CGAType.UNKNOWN || t == wanted;
	}

	/** "name", "name()" or "name(${a}, ${b})". */
	private static String pattern(String name, String[] params, boolean parens)
	{
		if(params.length == 0) { return parens ? name + "()" : name; }
		StringBuilder b = new StringBuilder(name).append('(');
		for(int i = 0; i < params.length; i++)
		{
			b.append(i == 0 ? "" : ", ").append("${").append(params[i]).append('}');
		}
		return b.append(')').toString();
	}
}
