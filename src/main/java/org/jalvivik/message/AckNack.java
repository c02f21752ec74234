package org.jalvivik.message;

import java.util.List;

import org.jalvivik.tools.crypto.signature.CertID;

/**
 * A node's acknowledgement of a query sent to it: who it is and its statuses.
 */
public final class AckNack {

	private final CertID origin;
	private final List<StatusCode> statuses;

	public AckNack(final CertID origin, final List<StatusCode> statuses) {
		this.origin = origin;
		this.statuses = statuses;
	}

	public final CertID getOrigin() {
		return origin;
	}

	public final List<StatusCode> getStatuses() {
		return statuses;
	}

	/**
	 * @return whether no status is an error
	 */
	public final boolean isOk() {
		for (StatusCode status : statuses) {
			if (status.isError()) {
				return false;
			}
		}
		return true;
	}
}
