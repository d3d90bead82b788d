/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga;

import com.esri.lang.cga.ast.CGACompilationUnit;

import org.antlr.runtime.Token;
import org.antlr.runtime.tree.Tree;
import org.corebounce.io.XFile;
import org.corebounce.util.IRegionXFile;

/**
 * A text range of a rule file.
 */
public class CGARegion implements IRegionXFile
{
	private final XFile file;
	private final int start;
	private final int length;

	public CGARegion(XFile file, int start, int length)
	{
		this.file = file;
		this.start = start;
		this.length = Math.max(0, length);
	}

	/** The range of a token of the given compiled file. */
	public CGARegion(ICGABuildState state, Token token)
	{
		this(state == null ? null : state.getFile(), CGATokens.start(token),
			token.getType() == Token.EOF ? 0 : CGATokens.stop(token) - CGATokens.start(token) + 1);
	}

	/** The range of a tree's tokens in the referring file. */
	public CGARegion(ICGAEnvironment env, ICGABuildState referringFile, Tree tree)
	{
		this(referringFile == null ? env.getCompilationUnit().getFile() : referringFile.getFile(),
			CGATokens.start(token(env, referringFile, tree.getTokenStartIndex())),
			CGATokens.stop(token(env, referringFile, tree.getTokenStopIndex())) + 1
				- CGATokens.start(token(env, referringFile, tree.getTokenStartIndex())));
	}

	private static Token token(ICGAEnvironment env, ICGABuildState file, int i)
	{
		return file instanceof CGACompilationUnit ? ((CGACompilationUnit) file).getTokens().get(i) : env.getToken(i);
	}

	@Override
	public int getStart()
	{
		return start;
	}

	@Override
	public int getLength()
	{
		return length;
	}

	@Override
	public XFile getFile()
	{
		return file;
	}

	@Override
	public String toString()
	{
		return "[" + start + "+" + length + "]";
	}
}
