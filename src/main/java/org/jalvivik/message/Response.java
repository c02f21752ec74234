package org.jalvivik.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.jalvivik.tools.crypto.signature.CertID;

/**
 * A response to a query from one node.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Response {

	private CertID nodeID;

	protected Response() { }

	protected Response(final CertID nodeID) {
		this.nodeID = nodeID;
	}

	public final CertID getNodeID() {
		return nodeID;
	}

	/**
	 * @return whether this response comes from the given node
	 */
	public final boolean isFor(final CertID id) {
		return nodeID != null && nodeID.equals(id);
	}

	public abstract boolean isValid();
}
