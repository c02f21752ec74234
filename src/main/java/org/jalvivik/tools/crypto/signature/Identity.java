package org.jalvivik.tools.crypto.signature;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;

/**
 * A user's name, signed by the user: the enveloped ds:Signature is kept as it came, as DOM.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "identity")
public final class Identity {

	private String username;
	@XmlAnyElement
	private Element signature;

	private Identity() { }

	public final String getUsername() {
		return username;
	}
}
