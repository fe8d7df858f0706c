/*
 * Stand-in for jcetaglib's net.sourceforge.jcetaglib.lib.X509Cert (jcetaglib is not on Maven Central).
 * Only the members that this project calls: the certificate and private key of a PKCS#12 file,
 * read with java.security.KeyStore. An empty entry name means the file's key entry.
 */
package net.sourceforge.jcetaglib.lib;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

public class X509Cert {

	private static KeyStore loadP12(String keystoreFile, StringBuffer password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystoreFile)) {
			ks.load(in, password.toString().toCharArray());
		}
		return ks;
	}

	private static String entry(KeyStore ks, String entryName) throws KeyStoreException {
		if (entryName != null && !entryName.equals(""))
			return entryName;
		for (String alias : Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(alias))
				return alias;
		}
		throw new KeyStoreException("No key entry in the key store");
	}

	public static X509Certificate getCertificateFromP12(String keystoreFile, String entryName, StringBuffer password)
			throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException,
			IOException {
		KeyStore ks = loadP12(keystoreFile, password);
		return (X509Certificate) ks.getCertificate(entry(ks, entryName));
	}

	public static PrivateKey getPrivateFromP12(String keystoreFile, String entryName, StringBuffer password)
			throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException,
			IOException, UnrecoverableKeyException {
		KeyStore ks = loadP12(keystoreFile, password);
		return (PrivateKey) ks.getKey(entry(ks, entryName), password.toString().toCharArray());
	}
}
