/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAProblem;
import com.esri.lang.cga.CGAProblems;
import com.esri.lang.cga.CGARegion;
import com.esri.lang.cga.CGATokens;
import com.esri.lang.cga.ICGABuildState;
import com.esri.lang.cga.ICGAEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.antlr.runtime.Token;
import org.corebounce.io.XFile;
import org.corebounce.util.IRegionXFile;

/**
 * A compiled rule file: its tokens, top-level nodes, styles, imports and problems.
 */
public class CGACompilationUnit extends CGANode implements ICGABuildState, IReferent
{
	final ICGAEnvironment env;
	private final XFile file;
	private final String text;
	private final List<Token> tokens;
	private final CGAProblems problems = new CGAProblems();
	final List<Style> styles = new ArrayList<>();
	final List<Import> imports = new ArrayList<>();
	final List<CGANode> roots = new ArrayList<>();
	int versionStart = -1, versionStop = -1;

	CGACompilationUnit(ICGAEnvironment env, XFile file, String text)
	{
		super(null);
		this.env = env;
		this.file = file;
		this.text = text;
		this.tokens = Collections.unmodifiableList(CGATokens.tokenize(text));
		unit = this;
		start = 0;
		stop = tokens.size() - 1;
		styles.add(new Style(this, Style.DEFAULT));
	}

	IRegionXFile region(int a, int b)
	{
		int s = CGATokens.start(tokens.get(a));
		int e = b >= a ? CGATokens.stop(tokens.get(b)) + 1 : s;
		return new CGARegion(file, s, e - s);
	}

	String text(int a, int b)
	{
		IRegionXFile r = region(a, b);
		return text.substring(r.getStart(), r.getStart() + r.getLength());
	}

	void problem(int severity, String message, int a, int b)
	{
		problems.add(new CGAProblem(severity, message, region(a, b)));
	}

	public Style[] getStyles()
	{
		return styles.toArray(new Style[styles.size()]);
	}

	/** The implicit style "Default". */
	public Style getDefaultStyle()
	{
		return styles.get(0);
	}

	public Style getStyle(String name)
	{
		for(Style s : styles)
		{
			if(s.getName().equals(name)) { return s; }
		}
		return null;
	}

	public List<Import> getImports()
	{
		return Collections.unmodifiableList(imports);
	}

	/** All tokens, hidden ones and EOF included; token indices of tree nodes index this list. */
	public List<Token> getTokens()
	{
		return tokens;
	}

	public CGAProblems getProblems()
	{
		return problems;
	}

	/** The version statement, length 0 at offset 0 if there is none. */
	public IRegionXFile getVersionRegion()
	{
		return versionStart < 0 ? new CGARegion(file, 0, 0) : region(versionStart, versionStop);
	}

	/** The top-level nodes in source order. */
	public List<CGANode> getRootNodes()
	{
		return Collections.unmodifiableList(roots);
	}

	public String getText()
	{
		return text;
	}

	@Override
	public XFile getFile()
	{
		return file;
	}

	@Override
	public XFile getDefiningFile()
	{
		return file;
	}

	@Override
	public String getName()
	{
		return file == null ? "" : file.getName();
	}

	@Override
	public int getLength()
	{
		return text.length();
	}

	@Override
	public String getPrefix()
	{
		return "";
	}

	@Override
	public boolean isBuiltin()
	{
		return false;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
