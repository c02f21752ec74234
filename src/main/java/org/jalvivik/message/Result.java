/*
 * Result wraps the XML string that a node's query action returned, together with the node's URL.
 * Node builds one for each query action that succeeds.
 */
package org.jalvivik.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.jalvivik.tools.crypto.signature.CertID;

/**
 * A node's answer: the XML its query action returned.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class Result extends Response {

	private String url;
	private String payload;

	/**
	 * JAXB creates the object through this constructor before it fills the fields when
	 * unmarshalling.
	 */
	private Result() { }

	public Result(final CertID nodeID, final String url, final String payload) {
		super(nodeID);
		this.url = url;
		this.payload = payload;
	}

	public final String getUrl() {
		return url;
	}

	public final String getPayload() {
		return payload;
	}

	@Override
	public boolean isValid() {
		// Always true, unlike Failure.
		return true;
	}
}
