/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.ast.ITypedNode.CGAType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Name, parameters and return type of a rule, function or builtin.
 */
public class Signature
{
	private static final Map<String, Signature> BUILTINS = new LinkedHashMap<>();

	static
	{
		// In this stub the builtin table holds only these fixed specifications; CGA itself also
		// offers operations that this list lacks, such as comp and setback, so lookups and
		// completions of those names find no builtin here.
		for(String spec : new String[] {
			"SHAPE extrude(FLOAT height)", "SHAPE split(STR axis{x|y|z})", "SHAPE splitArea(STR axis{x|y|z})",
			"SHAPE color(STR color)", "SHAPE t(FLOAT tx, FLOAT ty, FLOAT tz)", "SHAPE s(FLOAT xSize, FLOAT ySize, FLOAT zSize)",
			"SHAPE r(FLOAT xAngle, FLOAT yAngle, FLOAT zAngle)", "SHAPE i(STR geometryPath)", "SHAPE offset(FLOAT distance)",
			"SHAPE roofGable(FLOAT angle)", "SHAPE roofHip(FLOAT angle)", "SHAPE NIL()", "SHAPE print(UNKNOWN value)",
			"FLOAT rand()", "FLOAT rand(FLOAT min, FLOAT max)", "FLOAT sin(FLOAT angle)", "FLOAT cos(FLOAT angle)",
			"FLOAT floor(FLOAT value)", "STR str(UNKNOWN value)", "FLOAT scope.sx()", "FLOAT scope.sy()", "FLOAT scope.sz()",
			"FLOAT split.index()", "FLOAT split.total()", "FLOAT comp.index()", "FLOAT comp.total()"})
		{
			builtin(spec);
		}
	}

	private final CGAType returnType;
	private final String name;
	private final CGAType[] paramTypes;
	private final String[] paramNames;
	private final List<Set<String>> constraints = new ArrayList<>();
	private final boolean builtin;

	private Signature(CGAType returnType, String name, CGAType[] paramTypes, String[] paramNames, boolean builtin)
	{
		this.returnType = returnType;
		this.name = name;
		this.paramTypes = paramTypes;
		this.paramNames = paramNames;
		this.builtin = builtin;
	}

	/** A signature with parameters of unknown type. */
	public static Signature create(CGAType returnType, String name, int paramCount)
	{
		CGAType[] types = new CGAType[paramCount];
		String[] names = new String[paramCount];
		for(int i = 0; i < paramCount; i++)
		{
			types[i] = CGAType.UNKNOWN;
			names[i] = "p" + (i + 1);
		}
		Signature s = new Signature(returnType, name, types, names, false);
		for(int i = 0; i < paramCount; i++) { s.constraints.add(Collections.emptySet()); }
		return s;
	}

	/**
	 * The builtin of the given specification, e.g. "SHAPE split(STR axis{x|y|z})", registered in the
	 * builtin table.
	 */
	public static synchronized Signature builtin(String spec)
	{
		Signature s = BUILTINS.get(spec);
		if(s != null) { return s; }
		int sp = spec.indexOf(' '), lp = spec.indexOf('(');
		String[] params = spec.substring(lp + 1, spec.length() - 1).trim().split("\\s*,\\s*");
		int n = params[0].isEmpty() ? 0 : params.length;
		CGAType[] types = new CGAType[n];
		String[] names = new String[n];
		List<Set<String>> cons = new ArrayList<>();
		for(int i = 0; i < n; i++)
		{
			String[] p = params[i].split(" ");
			types[i] = CGAType.valueOf(p[0]);
			int b = p[1].indexOf('{');
			names[i] = b < 0 ? p[1] : p[1].substring(0, b);
			cons.add(b < 0 ? Collections.emptySet()
				: Collections.unmodifiableSet(new LinkedHashSet<>(List.of(p[1].substring(b + 1, p[1].length() - 1).split("\\|")))));
		}
		s = new Signature(CGAType.valueOf(spec.substring(0, sp)), spec.substring(sp + 1, lp), types, names, true);
		s.constraints.addAll(cons);
		BUILTINS.put(spec, s);
		return s;
	}

	/** The builtin operations and functions. */
	public static synchronized List<Signature> getBuiltins()
	{
		CGAEnvironment.Selector.valuesro();
		List<Signature> result = new ArrayList<>();
		for(Signature s : BUILTINS.values())
		{
			if(!result.contains(s)) { result.add(s); }
		}
		return result;
	}

	/** The builtins of the given name, any parameter count. */
	static List<Signature> getBuiltins(String name)
	{
		List<Signature> result = new ArrayList<>();
		for(Signature s : getBuiltins())
		{
			if(s.name.equals(name)) { result.add(s); }
		}
		return result;
	}

	public String getName()
	{
		return name;
	}

	public int getParamCount()
	{
		return paramTypes.length;
	}

	public CGAType getReturnType()
	{
		return returnType;
	}

	public CGAType getParamType(int i)
	{
		return i >= 0 && i < paramTypes.length ? paramTypes[i] : CGAType.UNKNOWN;
	}

	public String getParamName(int i)
	{
		return i >= 0 && i < paramNames.length ? paramNames[i] : "p" + (i + 1);
	}

	/** The values allowed for parameter i, empty if any. */
	public Set<String> getParamConstraints(int i)
	{
		return i >= 0 && i < constraints.size() ? constraints.get(i) : Collections.emptySet();
	}

	public boolean isRuleOrOperation()
	{
		return returnType == CGAType.SHAPE;
	}

	public boolean isBuiltin()
	{
		return builtin;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder(name);
		if(paramNames.length > 0)
		{
			b.append('(').append(String.join(", ", paramNames)).append(')');
		}
		return b.toString();
	}
}
