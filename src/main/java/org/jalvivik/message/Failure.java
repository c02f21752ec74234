/*
 * Failure is the response a node gives when it could not answer the query: it carries that node's
 * URL and a message saying why. It never counts as valid.
 */
package org.jalvivik.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.jalvivik.tools.crypto.signature.CertID;

/**
 * A node that could not answer, and why.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class Failure extends Response {

	private String url;
	private String message;

	/**
	 * JAXB creates the object through this constructor and then sets the fields itself when
	 * unmarshalling.
	 */
	private Failure() { }

	public Failure(final CertID nodeID, final String url, final String message) {
		super(nodeID);
		this.url = url;
		this.message = message;
	}

	public final String getUrl() {
		return url;
	}

	public final String getMessage() {
		return message;
	}

	@Override
	public boolean isValid() {
		// Always false, so callers can tell a failure apart from a Result or an EmptyResponse.
		return false;
	}
}
