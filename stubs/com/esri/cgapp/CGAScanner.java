/*
 * Stand-in for the city-modelling application's CGA code scanner, which is not served:
 * plain working replacement of the members the editor calls; colours the default (code) partition.
 */
package com.esri.cgapp;

import com.esri.lang.cga.ast.Signature;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.swt.graphics.Color;

/**
 * Colours CGA code: keywords, annotations, attributes and constants, rules and functions of the document, builtin
 * operations and functions. The token attributes are set by the colour preferences.
 */
public class CGAScanner extends RuleBasedScanner {

	/** The partition types besides the default (code) partition; name() is the partition type. */
	public enum ContentType {
		CGA_STRING, CGA_SL_COMMENT, CGA_COMMENT;

		/** A token that draws the partition in the given colour. */
		public Token getAttrToken(Color color) {
			return new Token(new TextAttribute(color));
		}
	}

	public static final Token DEFAULT = new Token(new TextAttribute(null));
	public static final Token KEYWORD = new Token(new TextAttribute(null));
	public static final Token ATTR = new Token(new TextAttribute(null));
	public static final Token CONSTANT = new Token(new TextAttribute(null));
	public static final Token FUNCTION = new Token(new TextAttribute(null));
	public static final Token ANNOTATION = new Token(new TextAttribute(null));
	public static final Token BULTIN_FUNCTION = new Token(new TextAttribute(null));
	public static final Token OPERATION = new Token(new TextAttribute(null));
	public static final Token BULTIN_OPERATION = new Token(new TextAttribute(null));

	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
			"version", "import", "style", "extends", "attr", "const", "case", "else", "NIL", "true", "false"));

	private static final Pattern ATTR_CONST = Pattern.compile("\\b(attr|const)\\s+([A-Za-z_][\\w.]*)");
	private static final String HEAD = "^[ \\t]*(?:@\\w+(?:\\([^)\\n]*\\))?[ \\t]*)*([A-Za-z_][\\w.]*)[ \\t]*(?:\\([^)]*\\))?";
	private static final Pattern RULE = Pattern.compile(HEAD + "\\s*-->", Pattern.MULTILINE);
	private static final Pattern FUNCTION_DECL = Pattern.compile(HEAD + "[ \\t]*=(?!=)", Pattern.MULTILINE);

	/** Builtin name to true for operations, false for functions. */
	private static Map<String, Boolean> builtins;

	/** Names declared in the scanned document. */
	private final Set<String> attrs = new HashSet<String>();
	private final Set<String> consts = new HashSet<String>();
	private final Set<String> rules = new HashSet<String>();
	private final Set<String> functions = new HashSet<String>();

	public CGAScanner() {
		setRules(new IRule[] { new WhitespaceRule(c -> isWhitespace(c)), new WordRule() });
		setDefaultReturnToken(DEFAULT);
	}

	public static boolean isIdPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '.';
	}

	public static boolean isWhitespace(char c) {
		return Character.isWhitespace(c);
	}

	private static boolean isIdStart(int c) {
		return Character.isLetter(c) || c == '_';
	}

	private static synchronized Map<String, Boolean> getBuiltins() {
		if (builtins == null) {
			Map<String, Boolean> map = new HashMap<String, Boolean>();
			for (Signature s : Signature.getBuiltins()) {
				map.merge(s.getName(), s.isRuleOrOperation(), Boolean::logicalOr);
			}
			builtins = map;
		}
		return builtins;
	}

	/** Collects the names the document declares, then scans the range. */
	@Override
	public void setRange(IDocument document, int offset, int length) {
		String text = document.get();
		attrs.clear();
		consts.clear();
		rules.clear();
		functions.clear();
		Matcher m = ATTR_CONST.matcher(text);
		while (m.find()) {
			(m.group(1).equals("attr") ? attrs : consts).add(m.group(2));
		}
		for (m = RULE.matcher(text); m.find();) {
			rules.add(m.group(1));
		}
		for (m = FUNCTION_DECL.matcher(text); m.find();) {
			functions.add(m.group(1));
		}
		functions.removeAll(KEYWORDS);
		super.setRange(document, offset, length);
	}

	/** Annotations, numbers (plain) and identifiers, coloured by what they name or by what follows them. */
	private class WordRule implements IRule {

		@Override
		public IToken evaluate(ICharacterScanner scanner) {
			int c = scanner.read();
			if (c != '@' && !isIdStart(c) && !(c >= '0' && c <= '9')) {
				scanner.unread();
				return Token.UNDEFINED;
			}
			StringBuilder word = new StringBuilder().append((char) c);
			for (c = scanner.read(); c != ICharacterScanner.EOF && isIdPart((char) c); c = scanner.read()) {
				word.append((char) c);
			}
			scanner.unread();
			String w = word.toString();
			if (w.charAt(0) == '@') {
				return ANNOTATION;
			} else if (!isIdStart(w.charAt(0))) {
				return DEFAULT;
			} else if (KEYWORDS.contains(w)) {
				return KEYWORD;
			} else if (attrs.contains(w)) {
				return ATTR;
			} else if (consts.contains(w)) {
				return CONSTANT;
			} else if (rules.contains(w)) {
				return OPERATION;
			} else if (functions.contains(w)) {
				return FUNCTION;
			}
			Boolean operation = getBuiltins().get(w);
			if (operation != null) {
				return operation ? BULTIN_OPERATION : BULTIN_FUNCTION;
			}
			String next = peek(scanner, 3);
			return next.startsWith("-->") ? OPERATION : next.startsWith("(") ? FUNCTION : DEFAULT;
		}

		/** Up to n characters after the whitespace that follows, leaving the scanner where it was. */
		private String peek(ICharacterScanner scanner, int n) {
			StringBuilder result = new StringBuilder();
			int read = 0;
			int c;
			do {
				c = scanner.read();
				read++;
			} while (c != ICharacterScanner.EOF && isWhitespace((char) c));
			while (c != ICharacterScanner.EOF && result.length() < n) {
				result.append((char) c);
				if (result.length() < n) {
					c = scanner.read();
					read++;
				}
			}
			for (; read > 0; read--) {
				scanner.unread();
			}
			return result.toString();
		}
	}
}
