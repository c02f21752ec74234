package org.jalvivik.message;

import org.jalvivik.tools.crypto.signature.CertID;

/**
 * A node answered, but had nothing to return.
 */
public final class EmptyResponse extends Response {

	public EmptyResponse(final CertID nodeID) {
		super(nodeID);
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
