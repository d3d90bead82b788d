/*
 * Stand-in for the city-modelling application's CGA partition scanner, which is not served:
 * plain working replacement of the members the editor calls.
 */
package com.esri.cgapp;

import com.esri.cgapp.CGAScanner.ContentType;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * Splits CGA text into strings "...", single-line comments (// and #), block comments and code (the default partition).
 */
public class CGAPartitionScanner extends RuleBasedPartitionScanner {

	public CGAPartitionScanner() {
		Token string = new Token(ContentType.CGA_STRING.name());
		Token slComment = new Token(ContentType.CGA_SL_COMMENT.name());
		Token comment = new Token(ContentType.CGA_COMMENT.name());
		setPredicateRules(new IPredicateRule[] {
			new EndOfLineRule("//", slComment),
			new EndOfLineRule("#", slComment),
			new MultiLineRule("/*", "*/", comment, (char) 0, true),
			new SingleLineRule("\"", "\"", string, '\\', true, true),
		});
	}

	/** The partition types: the default (code) partition and the three of ContentType. */
	public static String[] getContentTypes() {
		return new String[] { IDocument.DEFAULT_CONTENT_TYPE, ContentType.CGA_STRING.name(),
			ContentType.CGA_SL_COMMENT.name(), ContentType.CGA_COMMENT.name() };
	}
}
