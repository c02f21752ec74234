package org.jalvivik.tools.config;

/**
 * A setting of the node is missing or can't be read.
 */
public class ConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
