/*
 * XMLSignatureUtil verifies the enveloped signature on an Identity. It marshals the identity into
 * a fresh namespace-aware DOM and finds the first Signature element. It then checks the signature
 * value against the X.509 certificate from KeyInfo, and finally asks PKITool whether the node's
 * keystore holds that certificate. Setup and parsing errors come out as XMLSignatureException. A
 * single shared instance is bound to the shared PKITool.
 */
package org.jalvivik.tools.crypto;

import java.security.cert.X509Certificate;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.utils.Constants;
import org.jalvivik.tools.config.ConfigException;
import org.jalvivik.tools.crypto.signature.Identity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Checks the enveloped XML signature on an identity.
 */
public final class XMLSignatureUtil {

	private static final XMLSignatureUtil DefaultInstance = new XMLSignatureUtil(PKITool.getInstance());

	static {
		// The Apache XML Security library must be initialized before any XMLSignature is built;
		// this runs once, when the class loads.
		Init.init();
	}

	private final PKITool pkiTool;

	private XMLSignatureUtil(final PKITool pkiTool) {
		this.pkiTool = pkiTool;
	}

	public static final XMLSignatureUtil getDefaultInstance() {
		return DefaultInstance;
	}

	/**
	 * @return true only when the identity's signature and digest verify against the X.509
	 * 			certificate in its KeyInfo, and that certificate is trusted by this node
	 */
	public final boolean verifySignature(final Identity identity) throws XMLSignatureException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed so getElementsByTagNameNS can match the signature
			// element by its XML Signature namespace.
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().newDocument();
			JAXBContext.newInstance(Identity.class).createMarshaller().marshal(identity, document);

			Element signatureElement = (Element) document.getElementsByTagNameNS(Constants.SignatureSpecNS,
					Constants._TAG_SIGNATURE).item(0);
			if (signatureElement == null) {
				// An identity with no signature simply fails verification rather than throwing.
				return false;
			}
			XMLSignature signature = new XMLSignature(signatureElement, "");
			KeyInfo keyInfo = signature.getKeyInfo();
			X509Certificate cert = keyInfo == null ? null : keyInfo.getX509Certificate();
			// The checks short-circuit in order: no certificate fails at once, and the keystore is
			// read only after the signature value checks out.
			return cert != null && signature.checkSignatureValue(cert) && pkiTool.isTrusted(cert);
		} catch (XMLSignatureException ex) {
			// Rethrown unchanged so the catch below does not wrap it a second time.
			throw ex;
		} catch (JAXBException | ParserConfigurationException | XMLSecurityException | ConfigException ex) {
			throw new XMLSignatureException(ex);
		}
	}
}
