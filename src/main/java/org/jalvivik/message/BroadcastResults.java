package org.jalvivik.message;

import java.util.List;

/**
 * The outcome of a node sending a query on to its children.
 */
public final class BroadcastResults {

	private final String url;
	private final List<BroadcastResult> successes;
	private final List<BroadcastResult> errors;
	private final List<BroadcastResult> timeouts;

	/**
	 * @param url the URL of the node that broadcast
	 */
	public BroadcastResults(final String url, final List<BroadcastResult> successes,
			final List<BroadcastResult> errors, final List<BroadcastResult> timeouts) {
		this.url = url;
		this.successes = successes;
		this.errors = errors;
		this.timeouts = timeouts;
	}

	public final String getUrl() {
		return url;
	}

	public final List<BroadcastResult> getSuccesses() {
		return successes;
	}

	public final List<BroadcastResult> getErrors() {
		return errors;
	}

	public final List<BroadcastResult> getTimeouts() {
		return timeouts;
	}

	public final int getTotalBroadcastTo() {
		return successes.size() + errors.size() + timeouts.size();
	}
}
