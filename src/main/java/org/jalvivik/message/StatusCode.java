package org.jalvivik.message;

/**
 * What a node reports of a query it was sent.
 */
public enum StatusCode {
	QueryStarted(false),
	BroadcastStarted(false),
	RoutingLoop(true),
	QueryActionFailed(true);

	private final boolean error;

	private StatusCode(final boolean error) {
		this.error = error;
	}

	public final boolean isError() {
		return error;
	}
}
