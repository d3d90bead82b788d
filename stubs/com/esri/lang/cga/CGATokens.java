/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls. Token types and the lexer of the stand-in compiler.
 */
package com.esri.lang.cga;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;

/**
 * Token types of CGA rule files and the lexer that makes them. The numbers that the editor compares
 * (CGACursorContext) are ARROW, COLON, ELSE, ASSIGN, LPAREN, RBRACKET, MINUS and HIDDEN.
 */
public final class CGATokens
{
	public static final int
		EOF = Token.EOF,
		AND = 4, ANNOT = 5, ATTR = 6, BAR = 7, CASE = 8, COMMA = 9,
		ARROW = 10, CONST = 11, DOT = 12, EQ = 13,
		COLON = 14,
		EXTENDS = 15, FALSE = 16, FLOAT = 17, GE = 18, GT = 19, ID = 20, IMPORT = 21, LBRACE = 22,
		LBRACKET = 23, LE = 24, LT = 25, NE = 26, NOT = 27, OR = 28, PERCENT = 29, PLUS = 30, QUOTE = 31,
		RBRACE = 32, RPAREN = 33, SLASH = 34, STAR = 35, STRING = 36, STYLE = 37, TILDE = 38, TRUE = 39,
		VERSION = 40, WITH = 41,
		ELSE = 42,
		DEFINE = 43,
		ASSIGN = 44,
		INVALID = 45,
		LPAREN = 57,
		RBRACKET = 78,
		MINUS = 100,
		/** whitespace and comments */
		HIDDEN = 109;

	private static final Map<String, Integer> KEYWORDS = Map.ofEntries(
		Map.entry("attr", ATTR), Map.entry("case", CASE), Map.entry("const", CONST), Map.entry("else", ELSE),
		Map.entry("extends", EXTENDS), Map.entry("false", FALSE), Map.entry("import", IMPORT),
		Map.entry("style", STYLE), Map.entry("true", TRUE), Map.entry("version", VERSION), Map.entry("with", WITH));

	private static final String[] OPERATORS = {
		"-->", ":=", "&&", "||", "==", "!=", "<=", ">=",
		"@", "|", ",", ".", ":", "=", "<", ">", "!", "%", "+", "-", "*", "/", "'", "~", "(", ")", "{", "}", "[", "]"};

	private static final int[] OPERATOR_TYPES = {
		ARROW, DEFINE, AND, OR, EQ, NE, LE, GE,
		ANNOT, BAR, COMMA, DOT, COLON, ASSIGN, LT, GT, NOT, PERCENT, PLUS, MINUS, STAR, SLASH, QUOTE, TILDE,
		LPAREN, RPAREN, LBRACE, RBRACE, LBRACKET, RBRACKET};

	private CGATokens() {}

	/** Character offset of the token's first character. */
	public static int start(Token t)
	{
		return ((CommonToken) t).getStartIndex();
	}

	/** Character offset of the token's last character. */
	public static int stop(Token t)
	{
		return ((CommonToken) t).getStopIndex();
	}

	/**
	 * Splits the text into tokens, hidden ones included; the last token is EOF.
	 */
	public static List<Token> tokenize(String text)
	{
		List<Token> result = new ArrayList<>();
		int line = 1, lineStart = 0;
		for(int i = 0, n = text.length(); i <= n;)
		{
			int start = i, type;
			char c = i < n ? text.charAt(i) : 0;
			if(i == n)
			{
				type = EOF;
			}
			else if(Character.isWhitespace(c))
			{
				while(i < n && Character.isWhitespace(text.charAt(i))) { i++; }
				type = HIDDEN;
			}
			else if(text.startsWith("//", i) || c == '#')
			{
				while(i < n && text.charAt(i) != '\n') { i++; }
				type = HIDDEN;
			}
			else if(text.startsWith("/*", i))
			{
				int e = text.indexOf("*/", i + 2);
				i = e < 0 ? n : e + 2;
				type = HIDDEN;
			}
			else if(c == '"')
			{
				for(i++; i < n && text.charAt(i) != '"' && text.charAt(i) != '\n'; i++)
				{
					if(text.charAt(i) == '\\') { i++; }
				}
				type = i < n && text.charAt(i) == '"' ? STRING : INVALID;
				i = Math.min(i + 1, n);
			}
			else if(Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))))
			{
				while(i < n && Character.isDigit(text.charAt(i))) { i++; }
				if(i < n && text.charAt(i) == '.') { i++; }
				while(i < n && Character.isDigit(text.charAt(i))) { i++; }
				if(i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E'))
				{
					int j = i + 1;
					if(j < n && (text.charAt(j) == '+' || text.charAt(j) == '-')) { j++; }
					if(j < n && Character.isDigit(text.charAt(j)))
					{
						for(i = j; i < n && Character.isDigit(text.charAt(i)); i++);
					}
				}
				type = FLOAT;
			}
			else if(Character.isJavaIdentifierStart(c) && c != '$')
			{
				while(i < n && Character.isJavaIdentifierPart(text.charAt(i)) && text.charAt(i) != '$') { i++; }
				type = KEYWORDS.getOrDefault(text.substring(start, i), ID);
			}
			else
			{
				type = INVALID;
				i++;
				for(int k = 0; k < OPERATORS.length; k++)
				{
					if(text.startsWith(OPERATORS[k], start))
					{
						type = OPERATOR_TYPES[k];
						i = start + OPERATORS[k].length();
						break;
					}
				}
			}
			CommonToken t = new CommonToken(type, type == EOF ? "<EOF>" : text.substring(start, i));
			t.setStartIndex(start);
			t.setStopIndex(i - 1);
			t.setLine(line);
			t.setCharPositionInLine(start - lineStart);
			t.setTokenIndex(result.size());
			if(type == HIDDEN) { t.setChannel(Token.HIDDEN_CHANNEL); }
			result.add(t);
			for(int k = start; k < i; k++)
			{
				if(text.charAt(k) == '\n') { line++; lineStart = k + 1; }
			}
			if(type == EOF) { break; }
		}
		return result;
	}
}
