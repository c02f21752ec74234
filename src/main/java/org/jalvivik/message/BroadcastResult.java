package org.jalvivik.message;

import org.jalvivik.tools.config.EndpointConfig;

/**
 * The outcome of sending a query to one endpoint: its acknowledgement on success, the cause
 * on error, neither on a timeout.
 */
public final class BroadcastResult {

	private final EndpointConfig endpoint;
	private final AckNack ackNack;
	private final Throwable cause;

	public BroadcastResult(final EndpointConfig endpoint, final AckNack ackNack, final Throwable cause) {
		this.endpoint = endpoint;
		this.ackNack = ackNack;
		this.cause = cause;
	}

	public final EndpointConfig getEndpoint() {
		return endpoint;
	}

	public final AckNack getAckNack() {
		return ackNack;
	}

	public final Throwable getCause() {
		return cause;
	}
}
