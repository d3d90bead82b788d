/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

/**
 * A string in double quotes.
 */
public class StrLiteral extends Literal
{
	StrLiteral()
	{
		super();
	}

	/** The string without quotes and escapes. */
	public String getValue()
	{
		String s = toString();
		StringBuilder b = new StringBuilder();
		for(int i = 1; i < s.length() - 1; i++)
		{
			char c = s.charAt(i);
			if(c == '\\' && i + 1 < s.length() - 1)
			{
				c = s.charAt(++i);
				c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
			}
			b.append(c);
		}
		return b.toString();
	}
}
