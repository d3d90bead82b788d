/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga;

import com.esri.lang.cga.ast.CGACompilationUnit;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.antlr.runtime.Token;
import org.corebounce.io.XFile;
import org.corebounce.util.IRegionXFile;

/**
 * The environment of one compiled rule file: its compilation unit and, through its imports, the
 * imported ones.
 */
public class CGAEnvironment implements ICGAEnvironment
{
	private static final String[] FACES = {"front", "back", "left", "right", "top", "bottom", "side", "vertical",
		"horizontal", "aslant", "nutant", "all"};
	private static final String[] EDGES = {"front", "back", "left", "right", "top", "bottom", "side", "all",
		"border", "inside", "eave", "hip", "valley", "ridge"};
	private static final String[] VERTICES = {"all", "border", "inside"};
	private static final String[] SETBACK = {"front", "back", "left", "right", "side", "all", "remainder"};
	private static final String[] SHAPE = {"shape", "remainder"};
	private static final String[] NONE = {};

	/**
	 * The operations whose braces take selectors (or, for set, whose first argument names an attribute).
	 */
	public static enum Selector
	{
		COMP("comp(STR type{f|e|v|fe|fv})", FACES),
		F_COMP("comp(STR type{f|e|v|fe|fv})", FACES),
		B_COMP("comp(STR type{f|e|v|fe|fv})", EDGES),
		S_COMP("comp(STR type{f|e|v|fe|fv})", VERTICES),
		SPLIT_SETB_1("splitAndSetbackPerimeter(FLOAT position, FLOAT length, FLOAT_ARRAY distances)", SETBACK),
		SPLIT_SETB_2("splitAndSetbackPerimeter(FLOAT position, FLOAT length, FLOAT_ARRAY distances, FLOAT offset)", SETBACK),
		SETBACK_F("setback(FLOAT distance)", SETBACK),
		SETBACK_FF("setback(FLOAT distance, FLOAT uvSet)", SETBACK),
		SETBACK_P("setback(FLOAT_ARRAY distances)", SETBACK),
		SETBACK_PF("setback(FLOAT_ARRAY distances, FLOAT uvSet)", SETBACK),
		SETBACK_AREA_F("setbackToArea(FLOAT area)", SETBACK),
		SETBACK_AREA_FF("setbackToArea(FLOAT area, FLOAT distance)", SETBACK),
		SETBACK_AREA_FP("setbackToArea(FLOAT area, FLOAT_ARRAY distances)", SETBACK),
		SETBACK_AREA_FPF("setbackToArea(FLOAT area, FLOAT_ARRAY distances, FLOAT uvSet)", SETBACK),
		SETBACK_AREA_FPP("setbackToArea(FLOAT area, FLOAT_ARRAY distances, FLOAT_ARRAY weights)", SETBACK),
		SETBACK_AREA_FPPF("setbackToArea(FLOAT area, FLOAT_ARRAY distances, FLOAT_ARRAY weights, FLOAT uvSet)", SETBACK),
		SETBACK_PER_EDGE("setbackPerEdge(FLOAT distance)", SETBACK),
		SHAPEL("shapeL(FLOAT frontWidth, FLOAT leftWidth)", SHAPE),
		SHAPEO("shapeO(FLOAT frontWidth, FLOAT rightWidth, FLOAT backWidth, FLOAT leftWidth)", SHAPE),
		SHAPEU("shapeU(FLOAT frontWidth, FLOAT rightWidth, FLOAT leftWidth)", SHAPE),
		INNERRECTANGLE("innerRectangle(STR alignment{edge|scope})", SHAPE),
		SCATTER("scatter(STR domain{surface|volume|scope}, FLOAT nPoints, STR distribution{uniform|gaussian})", NONE),
		SET_B("set(BOOL attribute, BOOL value)", NONE),
		SET_F("set(FLOAT attribute, FLOAT value)", NONE),
		SET_S("set(STR attribute, STR value)", NONE),
		SET_BA("set(BOOL_ARRAY attribute, BOOL_ARRAY value)", NONE),
		SET_FA("set(FLOAT_ARRAY attribute, FLOAT_ARRAY value)", NONE),
		SET_SA("set(STR_ARRAY attribute, STR_ARRAY value)", NONE);

		private static final Selector[] VALUES = values();

		private final Signature signature;
		private final List<String> names;

		private Selector(String spec, String[] names)
		{
			this.signature = Signature.builtin("SHAPE " + spec);
			this.names = Collections.unmodifiableList(List.of(names));
		}

		/** All selectors, without copying. */
		public static Selector[] valuesro()
		{
			return VALUES;
		}

		/** The operation this selector belongs to. */
		public Signature getSignature(ICGAEnvironment env)
		{
			return signature;
		}

		/** The operation name. */
		public String getName(ICGAEnvironment env)
		{
			return getSignature(env).getName();
		}

		/** The selector names allowed in the operation's braces. */
		public List<String> getNames()
		{
			return names;
		}
	}

	private CGACompilationUnit unit;

	protected void setCompilationUnit(CGACompilationUnit unit)
	{
		this.unit = unit;
	}

	@Override
	public CGACompilationUnit getCompilationUnit()
	{
		return unit;
	}

	@Override
	public Style[] getStyles()
	{
		return unit.getStyles();
	}

	public Style getDefaultStyle()
	{
		return unit.getDefaultStyle();
	}

	public Style getStyle(String name)
	{
		return unit.getStyle(name);
	}

	@Override
	public CGAProblems getProblems()
	{
		return unit.getProblems();
	}

	@Override
	public ICGABuildState getBuildState(XFile definingFile)
	{
		return find(unit, definingFile, new ArrayList<>());
	}

	private static CGACompilationUnit find(CGACompilationUnit cu, XFile file, List<CGACompilationUnit> seen)
	{
		if(cu == null || seen.contains(cu)) { return null; }
		seen.add(cu);
		if(file == null ? cu.getFile() == null : file.equals(cu.getFile())) { return cu; }
		for(Import i : cu.getImports())
		{
			CGACompilationUnit r = find((CGACompilationUnit) i.getFirstReferent(), file, seen);
			if(r != null) { return r; }
		}
		return null;
	}

	@Override
	public Token getToken(int i)
	{
		return unit.getTokens().get(i);
	}

	@Override
	public int getNumTokens()
	{
		return unit.getTokens().size();
	}

	/** The imports of this file. */
	public List<Import> getLocalImports()
	{
		return unit.getImports();
	}

	/** The imports of this file and, transitively, of the files it imports. */
	public Iterable<Import> getStaticImports()
	{
		List<Import> result = new ArrayList<>();
		collectImports(unit, result, new ArrayList<>());
		return result;
	}

	private static void collectImports(CGACompilationUnit cu, List<Import> result, List<CGACompilationUnit> seen)
	{
		if(cu == null || seen.contains(cu)) { return; }
		seen.add(cu);
		result.addAll(cu.getImports());
		for(Import i : cu.getImports())
		{
			collectImports((CGACompilationUnit) i.getFirstReferent(), result, seen);
		}
	}

	/** The version statement, length 0 at offset 0 if there is none. */
	public IRegionXFile getVersionRegion()
	{
		return unit.getVersionRegion();
	}

	/** The builtin operations and functions. */
	public Iterable<Signature> getBuiltins()
	{
		return Signature.getBuiltins();
	}
}
