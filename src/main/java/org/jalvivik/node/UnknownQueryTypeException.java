package org.jalvivik.node;

/**
 * Thrown when a query names a type that has no action.
 */
public class UnknownQueryTypeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnknownQueryTypeException(final String message) {
		super(message);
	}
}
