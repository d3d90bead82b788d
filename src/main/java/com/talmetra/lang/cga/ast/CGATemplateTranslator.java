package com.talmetra.lang.cga.ast;

import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateException;
import org.eclipse.jface.text.templates.TemplateTranslator;

/**
 * Template translator for CGA patterns: a '$' that does not start a variable ("${") or an escape ("$$")
 * is CGA text (e.g. a style separator) and is kept as a literal dollar.
 */
public class CGATemplateTranslator extends TemplateTranslator {

	@Override
	public TemplateBuffer translate(Template template) throws TemplateException {
		return translate(template.getPattern());
	}

	@Override
	public TemplateBuffer translate(String pattern) throws TemplateException {
		return super.translate(escapeDollars(pattern));
	}

	static String escapeDollars(String pattern) {
		StringBuilder result = new StringBuilder(pattern.length() + 8);
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			result.append(c);
			if (c != '$')
				continue;
			char next = i + 1 < pattern.length() ? pattern.charAt(i + 1) : 0;
			if (next == '$') {
				result.append(next);
				i++;
			} else if (next != '{') {
				result.append('$');
			}
		}
		return result.toString();
	}
}
