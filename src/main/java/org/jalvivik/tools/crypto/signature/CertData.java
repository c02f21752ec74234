/*
 * CertData carries a certificate's encoded bytes for XML, which JAXB writes as base64. Equality
 * and hash compare the array contents rather than the array reference.
 */
package org.jalvivik.tools.crypto.signature;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * An X.509 certificate as XML: its encoded bytes, in base64.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class CertData {

	private byte[] x509Certificate;

	private CertData() { }

	public CertData(final byte[] x509Certificate) {
		this.x509Certificate = x509Certificate;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(x509Certificate);
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof CertData && Arrays.equals(x509Certificate, ((CertData) obj).x509Certificate);
	}

	@Override
	public String toString() {
		// Only the byte count is shown, never the bytes themselves.
		return "CertData [" + x509Certificate.length + " bytes]";
	}
}
