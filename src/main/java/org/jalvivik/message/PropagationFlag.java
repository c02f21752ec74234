package org.jalvivik.message;

/**
 * Whether a node should send a query on to its children.
 */
public enum PropagationFlag {
	ShouldPropagate,
	ShouldNotPropagate
}
