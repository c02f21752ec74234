package org.jalvivik.tools.crypto;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.jalvivik.tools.config.ConfigException;
import org.jalvivik.tools.crypto.signature.CertData;

/**
 * The node's keystore: its own certificate under an alias, and the certificates it trusts.
 * The keystore is read anew on each call, so certificates imported into it count at once.
 */
public final class PKITool {

	private static final PKITool Instance = new PKITool();

	private volatile String keystoreFile;
	private volatile String keystorePassword;
	private volatile String alias;

	private PKITool() { }

	public static final PKITool getInstance() {
		return Instance;
	}

	/**
	 * Points this tool at the node's keystore.
	 */
	public final void configure(final String keystoreFile, final String keystorePassword, final String alias) {
		this.keystoreFile = keystoreFile;
		this.keystorePassword = keystorePassword;
		this.alias = alias;
	}

	private final KeyStore loadKeyStore() throws ConfigException {
		if (keystoreFile == null) {
			throw new ConfigException("No keystore configured", null);
		}
		try (InputStream in = new FileInputStream(keystoreFile)) {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(in, keystorePassword.toCharArray());
			return keyStore;
		} catch (Exception ex) {
			throw new ConfigException("Could not read keystore " + keystoreFile, ex);
		}
	}

	/**
	 * @return the node's own certificate
	 */
	public final X509Certificate getMyCertificate() throws ConfigException {
		try {
			X509Certificate cert = (X509Certificate) loadKeyStore().getCertificate(alias);
			if (cert == null) {
				throw new ConfigException("No certificate under alias " + alias + " in " + keystoreFile, null);
			}
			return cert;
		} catch (GeneralSecurityException ex) {
			throw new ConfigException("Could not read keystore " + keystoreFile, ex);
		}
	}

	public final CertData getMyX509() throws ConfigException {
		try {
			return new CertData(getMyCertificate().getEncoded());
		} catch (GeneralSecurityException ex) {
			throw new ConfigException("Could not encode this node's certificate", ex);
		}
	}

	/**
	 * @return whether the certificate stands in the node's keystore
	 */
	public final boolean isTrusted(final X509Certificate cert) throws ConfigException {
		try {
			return loadKeyStore().getCertificateAlias(cert) != null;
		} catch (GeneralSecurityException ex) {
			throw new ConfigException("Could not read keystore " + keystoreFile, ex);
		}
	}
}
