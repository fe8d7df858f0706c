/*
 * Plain stand-in for the SafeNet Luna HSM's JCA provider com.safenetinc.luna.provider.LunaProvider
 * (a device, not rebuilt here). A provider named "LunaProvider" whose "Luna" key store is the
 * partition that LunaSlotManager logged in to (a PKCS#12 file, its keys opened with the partition
 * password); the signing that CMS asks of it is handed to BouncyCastle's classes.
 */
package com.safenetinc.luna.provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

import com.safenetinc.luna.LunaSlotManager;

/**
 * Registers a provider named LunaProvider with a Luna key store and an SHA256withRSA signature
 * mapped by name to a BouncyCastle class; the key store loads the logged-in LunaSlotManager's
 * partition file as PKCS#12, opening it and its keys with that manager's password rather than the
 * one passed in.
 */
public class LunaProvider extends Provider {

	public LunaProvider() {
		super("LunaProvider", "1.0", "Stand-in for the SafeNet Luna HSM provider");
		put("KeyStore.Luna", LunaKeyStore.class.getName());
		put("Signature.SHA256withRSA", "org.bouncycastle.jce.provider.JDKDigestSignature$SHA256WithRSAEncryption");
	}

	/**
	 * The logged-in partition as a key store
	 */
	public static class LunaKeyStore extends KeyStoreSpi {
		private KeyStore partition;

		public void engineLoad(InputStream stream, char[] password)
				throws IOException, NoSuchAlgorithmException, CertificateException {
			LunaSlotManager hsm = LunaSlotManager.getInstance();
			if (hsm.getPartitionFile() == null)
				throw new IOException("No HSM partition logged in");
			try (InputStream in = new FileInputStream(hsm.getPartitionFile())) {
				partition = KeyStore.getInstance("PKCS12");
				partition.load(in, hsm.getPassword().toCharArray());
			} catch (KeyStoreException e) {
				throw new IOException(e);
			}
		}

		public Key engineGetKey(String alias, char[] password)
				throws NoSuchAlgorithmException, UnrecoverableKeyException {
			try {
				return partition.getKey(alias, LunaSlotManager.getInstance().getPassword().toCharArray());
			} catch (KeyStoreException e) {
				throw new UnrecoverableKeyException(e.getMessage());
			}
		}

		public Certificate engineGetCertificate(String alias) {
			try {
				return partition.getCertificate(alias);
			} catch (KeyStoreException e) {
				return null;
			}
		}

		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		public Date engineGetCreationDate(String alias) {
			return null;
		}

		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Unlike a real key store, it reports no aliases or entries, though getKey and
		 * getCertificate still work by alias.
		 */
		public Enumeration<String> engineAliases() {
			return null;
		}

		public boolean engineContainsAlias(String alias) {
			return false;
		}

		public int engineSize() {
			return 0;
		}

		public boolean engineIsKeyEntry(String alias) {
			return false;
		}

		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}
