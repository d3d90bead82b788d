/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.threads;

/**
 * How a task is handed to an execution domain.
 */
public enum Exec {
	/** Queue the task and return at once. */
	ASYNC,
	/** Run the task and return when it has finished. */
	SYNC
}
