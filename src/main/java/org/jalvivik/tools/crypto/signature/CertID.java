/*
 * CertID identifies a node by its certificate serial number and a name, which NodeServlet sets to
 * the node URL. Both fields count in equals and hashCode, so the same serial under another name is
 * a different ID. Response.isFor depends on this equality.
 */
package org.jalvivik.tools.crypto.signature;

import java.math.BigInteger;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Identifies a node: the serial number of its certificate, and its URL as name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class CertID {

	private BigInteger serial;
	private String name;

	/**
	 * JAXB uses this constructor, then fills both fields directly.
	 */
	private CertID() { }

	public CertID(final BigInteger serial, final String name) {
		this.serial = serial;
		this.name = name;
	}

	public final BigInteger getSerial() {
		return serial;
	}

	public final String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return Objects.hash(serial, name);
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof CertID)) {
			return false;
		}
		CertID other = (CertID) obj;
		return Objects.equals(serial, other.serial) && Objects.equals(name, other.name);
	}

	@Override
	public String toString() {
		return "CertID [serial=" + serial + ", name=" + name + "]";
	}
}
