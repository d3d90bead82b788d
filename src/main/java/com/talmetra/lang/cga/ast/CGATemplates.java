package com.talmetra.lang.cga.ast;

import com.esri.lang.cga.CGAEnvironment.Selector;
import com.esri.lang.cga.ICGAEnvironment;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.lang.cga.ast.Invocation;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Style;
import com.talmetra.lang.cga.CGAEnvironment;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.CGAFunctionEnvironment.TemplateSet;
import com.talmetra.lang.cga.NodeUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.swt.graphics.Image;

/**
 * The templates of CGA content assist and of the CGA menu, with their images, relevance and menu paths.
 * Patterns use the JFace template syntax; a '$' that starts no variable is CGA text (see CGATemplateTranslator).
 * Variables: ${shape_or_op}, ${shape} and ${case_body} are resolved by the cursor context, ${name:choice(a, b)}
 * offers the values a, b.
 */
public class CGATemplates {

	/** Context type id of templates that belong to no template set. */
	public static final String CONTEXT_ID = "CGA";

	private static final String NOP_SHAPE = "NIL";

	/** What a template inserts: gives its icon, relevance and menu group. */
	enum Kind {
		/**
		 * Relevance orders proposals, highest first. VALUE, CONDITIONAL, SPLIT and TEMPLATE share
		 * one icon and differ only in rank.
		 */
		VALUE("template", 95), CONDITIONAL("template", 90), SPLIT("template", 85), RULE("rule", 80), IMPORT("import", 75),
		ATTR("attr", 72), CONST("const", 71), FUNCTION("function", 70), OPERATION("operation", 60),
		BUILTIN_FUNCTION("builtins", 50), SNIPPET("snippet", 40), ANNOTATION("annotation", 30), TEMPLATE("template", 20);

		final String icon;
		final int relevance;

		Kind(String icon, int relevance) {
			this.icon = icon;
			this.relevance = relevance;
		}
	}

	/** A template that knows what it inserts. */
	static final class CGATemplate extends Template {
		final Kind kind;

		CGATemplate(String description, String contextId, String pattern, Kind kind) {
			// The name is the pattern with variables shown by name: "~${size:choice(1)} :
			// ${shape}" becomes "~size : shape".
			super(displayName(pattern), description, contextId, pattern, false);
			this.kind = kind;
		}

		CGATemplate(String name, String description, String contextId, String pattern, Kind kind) {
			super(name, description, contextId, pattern, false);
			this.kind = kind;
		}
	}

	private static final String CASE = "case", CASE_ELSE = "case...else", PCASE = "%", PCASE_ELSE = "%...else";

	private static final List<String> CONDITIONALS = Arrays.asList(CASE, CASE_ELSE, PCASE, PCASE_ELSE);

	/** Menu categories of the builtin operations and functions. */
	private static final Map<String, String> CATEGORIES = new HashMap<String, String>();

	static {
		category("Geometry", "extrude roofGable roofHip roofPyramid roofShed taper primitiveCube primitiveCylinder primitiveSphere "
				+ "primitiveQuad primitiveCone primitiveDisk i insert envelope offset footprint reverseNormals setNormals "
				+ "softenNormals cleanupGeometry convexify deleteHoles reduceGeometry trim mirror NIL");
		category("Subdivision", "split splitArea comp setback setbackToArea setbackPerEdge splitAndSetbackPerimeter scatter subdivide innerRectangle "
				+ "shapeL shapeU shapeO");
		category("Transformation", "t r s translate rotate center alignScopeToAxes alignScopeToGeometry rotateScope setPivot "
				+ "mirrorScope resetGeometry");
		category("Texturing", "setupProjection projectUV texture tileUV scaleUV rotateUV translateUV deleteUV normalizeUV color");
		category("Attributes", "set report print label");
		category("Math", "sin cos tan asin acos atan atan2 sqrt pow exp ln log10 abs ceil floor rint min max clamp rand p "
				+ "isnan isinf");
		category("String", "str len find substring count replace bool float upper lower");
	}

	private static void category(String category, String names) {
		// The map holds one category per name. A name listed twice keeps the category added last.
		for (String name : names.split(" "))
			CATEGORIES.put(name, category);
	}

	private CGATemplates() {
	}

	// --- per template ---------------------------------------------------------------------------------------------

	public static Image getImage(Template template) {
		return SignatureEx.getImage(kindOf(template).icon);
	}

	public static ImageDescriptor getImageDescriptor(Template template) {
		return SignatureEx.getImageDescriptor(kindOf(template).icon);
	}

	public static int getRelevance(Template template) {
		return kindOf(template).relevance;
	}

	/**
	 * Path of the template's item in the CGA menu, the last segment is the item: builtins by category
	 * ("Geometry", "extrude(height)"), user functions, attributes and constants in their group, imported
	 * definitions under the import's name, rules and the other templates at the top.
	 */
	public static String[] getMenuPath(Template template) {
		String name = template.getName();
		String base = baseName(name);
		switch (kindOf(template)) {
			case OPERATION:
			case BUILTIN_FUNCTION:
				String category = CATEGORIES.get(base);
				// A dotted builtin with no listed category gets its prefix, capitalised, as the
				// category: "foo.bar" goes under "Foo".
				if (category == null && base.indexOf('.') > 0)
					category = Character.toUpperCase(base.charAt(0)) + base.substring(1, base.indexOf('.'));
				if (category == null)
					category = kindOf(template) == Kind.OPERATION ? "Operations" : "Functions";
				return new String[] { category, name };
			case FUNCTION:
				return new String[] { "Functions", name };
			case ATTR:
				return new String[] { "Attributes", name };
			case CONST:
				return new String[] { "Constants", name };
			case IMPORT:
				// IMPORT comes only from classify, which requires a dot at index > 0, so the cut
				// is valid: "a.b.c" goes under "a.b".
				return new String[] { base.substring(0, base.lastIndexOf('.')), name };
			default:
				return new String[] { name };
		}
	}

	/** The text that the template inserts in the context, variables resolved to their first value. */
	public static String toInvocationString(Template template, TemplateContext context) {
		// evaluate can throw for a pattern or context it cannot resolve. Any exception, or a null
		// buffer, falls back to the display name.
		try {
			TemplateBuffer buffer = context.evaluate(template);
			if (buffer != null)
				return buffer.getString();
		} catch (Exception e) {
			// the pattern's variables are shown by name below
		}
		return displayName(template.getPattern());
	}

	/** True for the names (or "name - description" display strings) of the conditional templates. */
	public static boolean isConditional(String templateName) {
		int cut = templateName.indexOf(" - ");
		// "case - conditional" and "case" both match: the text after " - " is dropped, and the
		// rest is trimmed.
		return CONDITIONALS.contains((cut < 0 ? templateName : templateName.substring(0, cut)).trim());
	}

	// --- shapes and conditionals ----------------------------------------------------------------------------------

	/** The shape that does nothing: ends a rule or fills a successor. */
	public static String getNOPShape(Style style) {
		return NOP_SHAPE;
	}

	/** The body of a new case: the do-nothing shape in rules, the type's default value in functions. */
	public static String getCaseShapeOrValue(Style style, ITypedNode.CGAType type) {
		// null, SHAPE and UNKNOWN all give "NIL". Only other types get a default value.
		if (type == null || type == ITypedNode.CGAType.SHAPE || type == ITypedNode.CGAType.UNKNOWN)
			return getNOPShape(style);
		return SignatureEx.defaultValue(type);
	}

	public static Template caseTemplate(Style style, ITypedNode.CGAType type) {
		return new CGATemplate(CASE, conditionalDescription("conditional", type), CONTEXT_ID,
				"case ${condition:choice(true)} : ${case_body}", Kind.CONDITIONAL);
	}

	public static Template caseElseTemplate(Style style, ITypedNode.CGAType type) {
		return new CGATemplate(CASE_ELSE, conditionalDescription("conditional with else", type), CONTEXT_ID,
				"case ${condition:choice(true)} : ${case_body}\n\telse : ${else_body:case_body}", Kind.CONDITIONAL);
	}

	public static Template casePTemplate(Style style, ITypedNode.CGAType type) {
		return new CGATemplate(PCASE, conditionalDescription("stochastic", type), CONTEXT_ID,
				"${percentage:choice(50)}% : ${case_body}", Kind.CONDITIONAL);
	}

	public static Template casePElseTemplate(Style style, ITypedNode.CGAType type) {
		return new CGATemplate(PCASE_ELSE, conditionalDescription("stochastic with else", type), CONTEXT_ID,
				"${percentage:choice(50)}% : ${case_body}\n\telse : ${else_body:case_body}", Kind.CONDITIONAL);
	}

	private static String conditionalDescription(String what, ITypedNode.CGAType type) {
		// Only null and SHAPE omit the "value " prefix; every other type, UNKNOWN included, adds
		// it.
		return (type == null || type == ITypedNode.CGAType.SHAPE ? "" : "value ") + what;
	}

	// --- split entries --------------------------------------------------------------------------------------------

	/**
	 * One more entry of a split: "~1 : NIL". With bar the entry is followed by '|' (it goes before an entry),
	 * else it is preceded by '|' (it goes after the last entry, replacing a '|' already typed there).
	 */
	public static Template splitNode(Style style, boolean bar) {
		return splitEntry("split entry", "~${size:choice(1)} : ${shape}", bar);
	}

	/** One more repeated group of a split: "{ ~1 : NIL }*"; bar as in splitNode. */
	public static Template repSplitNode(Style style, boolean bar) {
		return splitEntry("repeated split entries", "{ ~${size:choice(1)} : ${shape} }*", bar);
	}

	/** One more entry of a comp/setback/shape split: "front : NIL", the selectors of the operation offered; bar as in splitNode. */
	public static Template combineSplitNode(Style style, Selector selector, boolean bar) {
		return splitEntry("component entry", selectorVariable(style, selector) + " : ${shape}", bar);
	}

	/** As combineSplitNode, combining all selected components into one shape: "front= NIL". */
	public static Template combineSplitNodeCombine(Style style, Selector selector, boolean bar) {
		return splitEntry("combined component entry", selectorVariable(style, selector) + "= ${shape}", bar);
	}

	private static Template splitEntry(String description, String entry, boolean bar) {
		// bar=true gives "~${size:choice(1)} : ${shape} |"; bar=false gives "| ~${size:choice(1)}
		// : ${shape}".
		return new CGATemplate(description, CONTEXT_ID, bar ? entry + " |" : "| " + entry, Kind.SPLIT);
	}

	private static String selectorVariable(Style style, Selector selector) {
		List<String> names = new ArrayList<String>();
		ICGAEnvironment env = style == null ? null : style.getCGAEnvironment();
		if (selector != null && env instanceof CGAEnvironment) {
			for (String name : ((CGAEnvironment) env).getSelectors(selector))
				names.add(name);
		}
		// With no known selectors, the variable is left without choices.
		return names.isEmpty() ? "${selector}" : "${selector:" + choice(names) + "}";
	}

	private static String choice(List<String> values) {
		StringBuilder result = new StringBuilder("choice(");
		for (int i = 0; i < values.size(); i++) {
			if (i > 0)
				result.append(", ");
			// Each value is single-quoted, with inner quotes doubled as in the JFace choice
			// syntax: it's becomes 'it''s'.
			result.append('\'').append(values.get(i).replace("'", "''")).append('\'');
		}
		return result.append(')').toString();
	}

	// --- templates of the environment -----------------------------------------------------------------------------

	/**
	 * A template of the environment. name is the definition or operation the text belongs to, text the pattern
	 * (e.g. "extrude", "extrude(${height})"); the template's name is the text with its variables shown by name.
	 * A text that does not invoke name is a value of one of its arguments (e.g. "comp", "front"): its description
	 * is the operation. Otherwise the description says what name is in env (operation, rule, attribute, ...).
	 */
	public static Template newTemplate(CGAFunctionEnvironment env, String name, String text) {
		String base = baseName(name);
		// Example: name "comp" with text "front" gives base "front", which is not "comp", so
		// "front" becomes a VALUE described as "comp". Text "extrude(${height})" shows as
		// "extrude(height)", whose base equals the name, so it is classified.
		if (!baseName(displayName(text)).equals(base))
			return new CGATemplate(base, CONTEXT_ID, text, Kind.VALUE);
		Kind kind = classify(env, base);
		// Rules and operations go to the operations-and-rules set, and imports and unclassified
		// templates to CONTEXT_ID. Builtin functions, functions, attributes and constants go to
		// the functions set.
		String contextId = kind == Kind.RULE || kind == Kind.OPERATION ? TemplateSet.OPERATIONS_AND_RULES.getContextId()
				: kind == Kind.IMPORT || kind == Kind.TEMPLATE ? CONTEXT_ID : TemplateSet.FUNCTIONS.getContextId();
		return new CGATemplate(describe(kind), contextId, text, kind);
	}

	private static Kind classify(CGAFunctionEnvironment env, String base) {
		if (env == null)
			return Kind.TEMPLATE;
		// Builtins are checked before the styles, so a style definition that shares a builtin's
		// name is classified as the builtin.
		for (Signature signature : env.getBuiltins()) {
			if (signature.getName().equals(base))
				return signature.isRuleOrOperation() ? Kind.OPERATION : Kind.BUILTIN_FUNCTION;
		}
		for (Style style : env.getStyles()) {
			if (style.getDeclaredRules().contains(base))
				return Kind.RULE;
			if (style.getDeclaredFunctions().contains(base)) {
				// Returns for the first definition whose instance is an attribute or a constant.
				// If none is, the name is a FUNCTION.
				for (Definition definition : style.getDeclaredDefinitions(base).values()) {
					DefinitionInstance instance = definition.getAnyInstance();
					if (instance instanceof FunctionInstance && ((FunctionInstance) instance).isAttribute())
						return Kind.ATTR;
					if (instance instanceof FunctionInstance && ((FunctionInstance) instance).isConst())
						return Kind.CONST;
				}
				return Kind.FUNCTION;
			}
		}
		// An unknown name with a dot after its first character, such as "imp.Rule", is imported. A
		// leading dot does not count.
		return base.lastIndexOf('.') > 0 ? Kind.IMPORT : Kind.TEMPLATE;
	}

	private static String describe(Kind kind) {
		switch (kind) {
			case OPERATION: return "operation";
			case BUILTIN_FUNCTION: return "builtin function";
			case RULE: return "rule";
			case ATTR: return "attribute";
			case CONST: return "constant";
			case FUNCTION: return "function";
			case IMPORT: return "imported";
			default: return "";
		}
	}

	/** Kind of a template: its own, or for templates made elsewhere from the builtins and its context type. */
	private static Kind kindOf(Template template) {
		// Templates not built here are classified by name against the builtins, then by context
		// type. They never get IMPORT, ATTR, CONST or the other kinds.
		if (template instanceof CGATemplate)
			return ((CGATemplate) template).kind;
		String base = baseName(template.getName());
		for (Signature signature : Signature.getBuiltins()) {
			if (signature.getName().equals(base))
				return signature.isRuleOrOperation() ? Kind.OPERATION : Kind.BUILTIN_FUNCTION;
		}
		String contextId = template.getContextTypeId();
		if (TemplateSet.isRuleOrOperation(contextId))
			return Kind.RULE;
		if (TemplateSet.isFunction(contextId))
			return Kind.FUNCTION;
		return Kind.TEMPLATE;
	}

	// --- snippets and annotations ---------------------------------------------------------------------------------

	/** Larger ready-made pieces for a template set's context (see TemplateSet.getContextId()). */
	public static Iterable<Template> getSnippets(String contextId) {
		List<Template> result = new ArrayList<Template>();
		// The context id picks the snippet set. An id that matches no set gives an empty list.
		if (TemplateSet.isRuleOrOperation(contextId)) {
			result.add(snippet(contextId, "[ ... ]", "scope: push and pop the shape", "[ ${shape_or_op} ]"));
			result.add(snippet(contextId, "split(x) { ... }*", "repeated split along an axis",
					"split(${axis:choice(x, y, z)}) { ~${size:choice(1)} : ${shape} }*"));
			result.add(snippet(contextId, "comp(f) { ... }", "split into faces",
					"comp(f) { ${selector:choice(front, side, top, bottom, back, all)} : ${shape} }"));
			result.add(snippet(contextId, "extrude comp(f) { ... }", "mass with roof and facades",
					"extrude(${height:choice(10)}) comp(f) { top : ${shape} | side : ${facade:shape} }"));
		} else if (TemplateSet.isFunction(contextId)) {
			result.add(snippet(contextId, "rand(min, max)", "random value in a range",
					"rand(${min:choice(0)}, ${max:choice(1)})"));
			result.add(snippet(contextId, "case ... else ...", "conditional value",
					"case ${condition:choice(true)} : ${value:choice(0)} else : ${other:choice(1)}"));
		} else if (TemplateSet.DEFINITIONS.getContextId().equals(contextId)) {
			result.add(snippet(contextId, "attr", "attribute", "attr ${name:choice(height)} = ${value:choice(10)}"));
			result.add(snippet(contextId, "const", "constant", "const ${name:choice(width)} = ${value:choice(1)}"));
			result.add(snippet(contextId, "rule", "rule", "${name:choice(Lot)} -->\n\t${shape}"));
		}
		return result;
	}

	private static Template snippet(String contextId, String name, String description, String pattern) {
		return new CGATemplate(name, description, contextId, pattern, Kind.SNIPPET);
	}

	/** The annotations, inserted after a typed '@'. */
	public static Iterable<Template> annotations() {
		List<Template> result = new ArrayList<Template>();
		annotation(result, "Hidden", "Hidden", "hide the attribute in the inspector");
		// The single quotes make '"Group"' one choice value, so the inserted text is "Group" with
		// its double quotes.
		annotation(result, "Group", "Group(${group:choice('\"Group\"')})", "group of the attribute");
		annotation(result, "Order", "Order(${order:choice(1)})", "order of the attribute in its group");
		annotation(result, "Range", "Range(min=${min:choice(0)}, max=${max:choice(10)})", "value range");
		// Quoted as one value, so '"a", "b"' inserts both strings together instead of offering two
		// choices.
		annotation(result, "Enum", "Enum(${values:choice('\"a\", \"b\"')})", "allowed values");
		annotation(result, "Color", "Color", "the string is a color");
		annotation(result, "File", "File", "the string is a file");
		annotation(result, "Directory", "Directory", "the string is a folder");
		annotation(result, "Description", "Description(${text:choice('\"\"')})", "description of the attribute");
		annotation(result, "StartRule", "StartRule", "the rule can start a derivation");
		annotation(result, "Angle", "Angle", "the value is an angle");
		annotation(result, "Percent", "Percent", "the value is a percentage");
		annotation(result, "Distance", "Distance", "the value is a distance");
		annotation(result, "Handle", "Handle(shape=${shape})", "handle in the viewport");
		return result;
	}

	private static void annotation(List<Template> result, String name, String pattern, String description) {
		result.add(new CGATemplate(name, description, CONTEXT_ID, pattern, Kind.ANNOTATION));
	}

	// --- an invocation wrapped in a split (CGAContentAssistProcessor.replaceInvocation) -----------------------------

	public static Template split(Invocation node) {
		return wrap("split the shape", "split(${axis:choice(x, y, z)}) { ~1 : " + text(node) + " }*");
	}

	public static Template split2(Invocation node) {
		String text = text(node);
		return wrap("split the shape in two", "split(${axis:choice(x, y, z)}) { ~1 : " + text + " | ~1 : " + text + " }");
	}

	public static Template splitSurface(Invocation node) {
		return wrap("split the surface", "split(${axis:choice(u, v)}, unitSpace, 0) { ~1 : " + text(node) + " }*");
	}

	public static Template compSplit(Invocation node) {
		return wrap("split into faces", "comp(f) { ${selector:choice(all, front, side, top, bottom, back)} : " + text(node) + " }");
	}

	public static Template scatter3(Invocation node) {
		return wrap("scatter 3 shapes", "scatter(surface, 3, uniform) { " + text(node) + " }");
	}

	public static Template scatter5(Invocation node) {
		return wrap("scatter 5 shapes", "scatter(surface, 5, uniform) { " + text(node) + " }");
	}

	public static Template splitAndSetbackPerimeter(Invocation node, Selector selector) {
		return selectorSplit(node.getCGAEnvironment(), selector, text(node));
	}

	public static Template setback(Invocation node, Selector selector) {
		return selectorSplit(node.getCGAEnvironment(), selector, text(node));
	}

	/** "set(attribute, value)" for the set operation of the selector (by the type of its value). */
	public static Template set(ICGAEnvironment env, Selector selector) {
		Signature signature = selector.getSignature(env);
		StringBuilder pattern = new StringBuilder(signature.getName()).append("(${attribute}");
		for (int i = 1; i < signature.getParamCount(); i++)
			pattern.append(", ").append(SignatureEx.defaultValue(signature.getParamType(i)));
		return wrap("set an attribute", pattern.append(')').toString());
	}

	/** The selector's operation with default arguments and the invocation as its first and remainder component. */
	private static Template selectorSplit(ICGAEnvironment env, Selector selector, String text) {
		Signature signature = selector.getSignature(env);
		StringBuilder pattern = new StringBuilder(signature.getName()).append('(');
		// Every parameter gets a default, e.g. "setback(<default>) { ${selector:choice(...)} :
		// extrude(10)".
		for (int i = 0; i < signature.getParamCount(); i++)
			pattern.append(i > 0 ? ", " : "").append(SignatureEx.defaultValue(signature.getParamType(i)));
		List<String> names = new ArrayList<String>();
		if (env instanceof CGAEnvironment) {
			for (String name : ((CGAEnvironment) env).getSelectors(selector))
				names.add(name);
		}
		pattern.append(") { ").append(names.isEmpty() ? "${selector}" : "${selector:" + choice(names) + "}")
				.append(" : ").append(text);
		// A remainder component repeats the invocation, so both parts of the split keep it.
		if (names.contains("remainder"))
			pattern.append(" | remainder : ").append(text);
		return wrap(signature.getName(), pattern.append(" }").toString());
	}

	private static Template wrap(String description, String pattern) {
		return new CGATemplate(description, CONTEXT_ID, pattern, Kind.SPLIT);
	}

	/** Source text of an invocation: name and arguments. */
	private static String text(Invocation node) {
		return node.getSignature().getName() + NodeUtilities.getParamsText(node);
	}

	// --- names ----------------------------------------------------------------------------------------------------

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}:]*)(?::[^}]*)?\\}");

	/** The pattern with each variable shown by its name; "$$" as "$". */
	static String displayName(String pattern) {
		Matcher m = VARIABLE.matcher(pattern);
		StringBuilder result = new StringBuilder();
		int last = 0;
		while (m.find()) {
			result.append(pattern, last, m.start()).append(m.group(1).trim());
			last = m.end();
		}
		// "$$" is collapsed only after the variables are replaced, so an escaped '$' shows once.
		return result.append(pattern.substring(last)).toString().replace("$$", "$");
	}

	/** The name before an argument list, trimmed. */
	private static String baseName(String name) {
		int cut = name.indexOf('(');
		// "extrude(height)" gives "extrude". A name without '(' is only trimmed.
		return (cut < 0 ? name : name.substring(0, cut)).trim();
	}
}
