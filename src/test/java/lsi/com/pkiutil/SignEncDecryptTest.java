/*
 * Tests SignEncDecrypt: detached and enveloped signatures, public and private key encryption both
 * ways, triple-DES, and certificate checks against a CA and a CRL. Checks report through
 * get_errorCode and get_errorMsg, which are empty strings on success, and do not throw. The static
 * key, certificate and CRL helpers are also used by PKISignAndVerifyTest.
 */
package lsi.com.pkiutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import net.sourceforge.jcetaglib.lib.X509Cert;

import org.junit.Test;

public class SignEncDecryptTest {

	/**
	 * The key files are read as paths from the working directory, while the CRL and DER files
	 * below are read from the classpath under /pki/.
	 */
	static final String SIGNER_P12 = "src/test/resources/pki/signer.p12";
	static final String VERIFIER_P12 = "src/test/resources/pki/verifier.p12"; // revoked by crl.der

	static X509Certificate cert(String p12) throws Exception {
		return X509Cert.getCertificateFromP12(p12, "", new StringBuffer("CHANGE_ME"));
	}

	static PrivateKey key(String p12) throws Exception {
		return X509Cert.getPrivateFromP12(p12, "", new StringBuffer("CHANGE_ME"));
	}

	static X509CRL crl() throws Exception {
		return crl("crl.der");
	}

	static X509CRL crl(String file) throws Exception {
		// The stream is closed by the try block once the CRL is built.
		try (InputStream in = SignEncDecryptTest.class.getResourceAsStream("/pki/" + file)) {
			return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
		}
	}

	static X509Certificate der(String file) throws Exception {
		try (InputStream in = SignEncDecryptTest.class.getResourceAsStream("/pki/" + file)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	@Test
	public void detachedSignatureVerifiesAndAlteredDataFails() throws Exception {
		SignEncDecrypt signer = new SignEncDecrypt();
		byte[] signed = signer.signWithPrKey("pay 100 to A", key(SIGNER_P12), cert(SIGNER_P12));

		SignEncDecrypt good = new SignEncDecrypt();
		good.signVerifyWitPubKey("pay 100 to A".getBytes(), signed, cert(SIGNER_P12));
		// Both are empty strings after a good verify.
		assertEquals("", good.get_errorCode());
		assertEquals("", good.get_errorMsg());

		SignEncDecrypt altered = new SignEncDecrypt();
		altered.signVerifyWitPubKey("pay 900 to A".getBytes(), signed, cert(SIGNER_P12));
		assertEquals(PKIErrorCodes.ERR_SIG_VERIFY_FAILED, altered.get_errorCode());

		SignEncDecrypt otherKey = new SignEncDecrypt();
		otherKey.signVerifyWitPubKey("pay 100 to A".getBytes(), signed, cert(VERIFIER_P12));
		assertEquals(PKIErrorCodes.ERR_SIG_VERIFY_FAILED, otherKey.get_errorCode());
	}

	@Test
	public void envelopedSignatureGivesTheContentBackWithTheEmbeddedCertificate() throws Exception {
		SignEncDecrypt signenc = new SignEncDecrypt();
		byte[] signed = signenc.signWithPrKey("pay 100 to A", key(SIGNER_P12), cert(SIGNER_P12), true);
		// With a null certificate, the certificate embedded in the signed data is used, and the
		// content is returned.
		assertArrayEquals("pay 100 to A".getBytes(), signenc.signVerifyWitPubKey(signed, null));
		// signed by another key than the certificate given
		SignEncDecrypt other = new SignEncDecrypt();
		// A certificate for another key gives null and sets a message.
		assertNull(other.signVerifyWitPubKey(signed, cert(VERIFIER_P12)));
		assertEquals("Signed Content not verified with signer public key", other.get_errorMsg());
	}

	@Test
	public void rsaOaepBothWays() throws Exception {
		SignEncDecrypt signenc = new SignEncDecrypt();
		byte[] enc = signenc.encryptWitPubkey("secret key".getBytes(), cert(VERIFIER_P12).getPublicKey());
		assertEquals("secret key", new String(signenc.decryptWitPrkey(enc, key(VERIFIER_P12))));

		String enc64 = signenc.encryptWitPrkey(new StringBuffer("from the signer"), key(SIGNER_P12));
		// This direction takes and returns strings, while the public-key direction above works on
		// bytes.
		assertEquals("from the signer", signenc.decryptWitPubKey(new StringBuffer(enc64), cert(SIGNER_P12).getPublicKey()));
	}

	@Test
	public void tripleDesWithAndWithoutAlgorithm() throws Exception {
		SignEncDecrypt signenc = new SignEncDecrypt();
		byte[] key = PKIUtils.getTripleDESKey();
		// 24 bytes is three 8-byte DES keys.
		assertEquals(24, key.length);
		// "odd length" is 10 bytes, padded to 16.
		byte[] enc = signenc.enccryptDES("odd length".getBytes(), key, "DESede/ECB/PKCS5Padding");
		assertEquals("odd length", new String(signenc.decryptDES(enc, key, "DESede/ECB/PKCS5Padding")));
		// no padding: the caller gives whole blocks
		enc = signenc.enccryptDES("8 bytes!".getBytes(), key);
		assertEquals("8 bytes!", new String(signenc.decryptDES(enc, key)));
	}

	@Test
	public void certificateCheckAgainstTheCrl() throws Exception {
		X509Certificate ca = der("ca.der");
		SignEncDecrypt revoked = new SignEncDecrypt();
		revoked.verifyCertificate(cert(VERIFIER_P12), ca, crl());
		assertEquals(PKIErrorCodes.ERR_RR_KEY_COMPROMISE, revoked.get_errorCode());
		assertEquals(PKIErrorCodes._pkiErrMap.get("5002"), revoked.get_errorMsg("5002"));
		// A code not in the map gives "Unknown Error - " followed by the code.
		assertEquals("Unknown Error - 9999", revoked.get_errorMsg("9999"));

		SignEncDecrypt good = new SignEncDecrypt();
		good.verifyCertificate(cert(SIGNER_P12), ca, crl());
		assertEquals("", good.get_errorCode());

		SignEncDecrypt noReason = new SignEncDecrypt();
		noReason.verifyCertificate(cert(SIGNER_P12), ca, crl("crl-noreason.der"));
		// The second CRL revokes the signer without a reason, which gives the unspecified code.
		assertEquals(PKIErrorCodes.ERR_RR_UNSPECIFIED, noReason.get_errorCode());

		// a certificate, and a CRL, of another CA than the one given
		SignEncDecrypt otherCert = new SignEncDecrypt();
		otherCert.verifyCertificate(der("other.der"), ca, crl());
		// A certificate from another CA fails the path check; a CRL checked against another CA's
		// key fails its signature check.
		assertEquals(PKIErrorCodes.ERR_CERT_PATH_ERROR, otherCert.get_errorCode());
		SignEncDecrypt otherCrl = new SignEncDecrypt();
		otherCrl.verifyCertificate(cert(SIGNER_P12), der("other.der"), crl());
		assertEquals(PKIErrorCodes.ERR_CRL_SIGNATURE_FAILED, otherCrl.get_errorCode());

		SignEncDecrypt noCrl = new SignEncDecrypt();
		noCrl.verifyCertificate(cert(SIGNER_P12), ca, null);
		// No CRL gives the unknown-error code.
		assertEquals(PKIErrorCodes.ERR_UNKNOWN, noCrl.get_errorCode());
	}

	@Test
	public void revokedSignerIsNotVerified() throws Exception {
		byte[] signed = new SignEncDecrypt().signWithPrKey("data", key(VERIFIER_P12), cert(VERIFIER_P12));
		SignEncDecrypt signenc = new SignEncDecrypt();
		// The signature itself is good; the revoked signer alone gives the key-compromise code.
		signenc.signVerifyWitPubKey("data".getBytes(), signed, cert(VERIFIER_P12), der("ca.der"), crl());
		assertEquals(PKIErrorCodes.ERR_RR_KEY_COMPROMISE, signenc.get_errorCode());
	}
}
