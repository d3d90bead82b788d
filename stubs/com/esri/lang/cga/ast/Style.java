/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A style: the implicit "Default" or one named by "style" statements, with the definitions declared
 * in it (inherited ones as synthetic definitions).
 */
public class Style extends CGANode
{
	public static final String DEFAULT = "Default";

	/** definition kinds (masks of getDeclaredDefinitions and getBuiltins) */
	public static final int FUNCTIONS = 1, ATTRIBUTES = 2, CONSTANTS = 4, RULES = 8;

	private static final Set<String> KEYWORDS = Set.of("attr", "case", "const", "else", "extends", "false",
		"import", "style", "true", "version", "with");

	private final String name;
	Style base;
	final List<StyleDecl> decls = new ArrayList<>();
	final Map<String, Map<Integer, Definition>> definitions = new LinkedHashMap<>();

	Style(CGACompilationUnit unit, String name)
	{
		super(null);
		this.unit = unit;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/** The "style" statements of this style. */
	public Iterable<StyleDecl> getDeclarations()
	{
		return Collections.unmodifiableList(decls);
	}

	/** The definitions of the given name by parameter count. */
	public Map<Integer, Definition> getDeclaredDefinitions(String name)
	{
		Map<Integer, Definition> m = definitions.get(name);
		return m == null ? Collections.emptyMap() : Collections.unmodifiableMap(m);
	}

	/**
	 * The definitions of the given kinds (a mask of RULES, FUNCTIONS, ATTRIBUTES, CONSTANTS; 0 = all)
	 * with at least the given number of parameters.
	 */
	public Iterable<Definition> getDeclaredDefinitions(int kinds, int minParamCount)
	{
		List<Definition> result = new ArrayList<>();
		for(Map<Integer, Definition> m : definitions.values())
		{
			for(Definition d : m.values())
			{
				if((kinds == 0 || (d.kind() & kinds) != 0) && d.getParamCount() >= minParamCount) { result.add(d); }
			}
		}
		return result;
	}

	public Collection<String> getDeclaredRules()
	{
		return names(RULES);
	}

	/** Names of functions, attributes and constants. */
	public Collection<String> getDeclaredFunctions()
	{
		return names(FUNCTIONS | ATTRIBUTES | CONSTANTS);
	}

	private Collection<String> names(int kinds)
	{
		Set<String> result = new LinkedHashSet<>();
		for(Definition d : getDeclaredDefinitions(kinds, 0)) { result.add(d.getName()); }
		return result;
	}

	/** Names of the builtins: mask 1 functions, 8 operations, 9 both. */
	public Collection<String> getBuiltins(int mask)
	{
		Set<String> result = new LinkedHashSet<>();
		for(Signature s : Signature.getBuiltins())
		{
			if((mask & (s.isRuleOrOperation() ? RULES : FUNCTIONS)) != 0) { result.add(s.getName()); }
		}
		return result;
	}

	/** A valid name made from base that no definition, builtin, keyword or import id uses. */
	public String makeUniqueCGAName(String base)
	{
		String n = makeCGAname(base, false);
		String r = n;
		Collection<String> builtins = getBuiltins(FUNCTIONS | RULES);
		Set<String> imports = new LinkedHashSet<>();
		for(Import i : unit.getImports()) { imports.add(i.prefix); }
		for(int i = 1; definitions.containsKey(r) || builtins.contains(r) || KEYWORDS.contains(r) || imports.contains(r); i++)
		{
			r = n + i;
		}
		return r;
	}

	/** A valid CGA name made from the text: invalid characters become '_'; optionally capitalized. */
	public static String makeCGAname(String text, boolean capitalize)
	{
		StringBuilder b = new StringBuilder();
		for(char c : text.toCharArray())
		{
			b.append(Character.isLetterOrDigit(c) && c < 128 || c == '_' ? c : '_');
		}
		if(b.length() == 0 || Character.isDigit(b.charAt(0))) { b.insert(0, '_'); }
		if(capitalize) { b.setCharAt(0, Character.toUpperCase(b.charAt(0))); }
		String r = b.toString();
		return KEYWORDS.contains(r) ? r + "_" : r;
	}

	/** The definition a name of this style refers to: kinds as above, -1 params = any count. */
	Definition lookup(String name, int paramCount, int kinds)
	{
		for(Definition d : getDeclaredDefinitions(name).values())
		{
			if((d.kind() & kinds) != 0 && (paramCount < 0 || d.getParamCount() == paramCount)) { return d; }
		}
		return null;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
