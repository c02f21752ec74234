package org.jalvivik.message.serializer;

/**
 * Unchecked failure to turn a message to or from its serialized form.
 */
public class SerializationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SerializationException(final String message) {
		super(message);
	}
}
