package com.talmetra.text.cga;

/**
 * Collects changes to rule files while an action runs, to apply them at its end.
 */
public interface ICGAChangeCollectionProvider {

	/** The pending change collection, made with the given title and mode when there is none. */
	CGAChangeCollection getChangeCollection(String title, boolean refactoring);

	/** Drops the pending change collection. */
	void resetChangeCollection();

	/** Applies the pending change collection, if any. */
	void applyChangeCollection();
}
