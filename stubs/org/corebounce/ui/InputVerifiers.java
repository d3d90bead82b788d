/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.ui;

/**
 * Verifiers of text typed into input fields and dialogs.
 */
public final class InputVerifiers {

	private InputVerifiers() {
	}

	/**
	 * Checks a text; after {@link #isValid(String)} answered false, {@link #getErrorMessage()} tells why.
	 * Subclasses implement {@code isValid} and set {@link #errorMessage} (null when the text is valid)
	 * or override {@code getErrorMessage}.
	 */
	public abstract static class AbstractVerifier {

		/** Message of the last failed check, null after a passed one. */
		protected String errorMessage;

		public abstract boolean isValid(String text);

		public String getErrorMessage() {
			return errorMessage;
		}
	}
}
