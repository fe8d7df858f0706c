/*
 * Tests PKISignAndVerify against certificate, key-path and system-code rows that setUp loads into
 * the H2 test database. Systems sign with a key file or through HSM details, and verification
 * checks content, certificate and, for web users, the CRL. Refused web signatures are expected as
 * rows in PKISIGNERRLOG. Other tests cover stored signed values, direct error-log writes, and
 * system-to-system signing with optional triple-DES encryption. Key and certificate loading comes
 * from SignEncDecryptTest's helpers.
 */
package lsi.com.pkiutil;

import static lsi.com.pkiutil.SignEncDecryptTest.SIGNER_P12;
import static lsi.com.pkiutil.SignEncDecryptTest.VERIFIER_P12;
import static lsi.com.pkiutil.SignEncDecryptTest.cert;
import static lsi.com.pkiutil.SignEncDecryptTest.key;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.bouncycastle.util.encoders.Base64;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

import panacea.common.DTObject;
import panacea.common.TestDb;

public class PKISignAndVerifyTest {

	static JdbcDataSource ds;

	@BeforeClass
	public static void setUp() throws Exception {
		ds = TestDb.setUp();
		String signerFile = new File(SIGNER_P12).getAbsolutePath();
		// The luna.partition.1 property is set to the signer key file, and HSMSYS signatures are
		// verified against the signer certificate stored for it.
		System.setProperty("luna.partition.1", signerFile);
		// PKICERTPATH holds the system code, the key file path and a flag that is 1 for the two
		// HSM systems; NOFILE names a file that does not exist, for the read-failure case.
		TestDb.execute(ds, "INSERT INTO PKICERTPATH VALUES ('FILESYS', '" + signerFile + "', 0)",
				"INSERT INTO PKICERTPATH VALUES ('FILESYS2', '" + new File(VERIFIER_P12).getAbsolutePath() + "', 0)",
				"INSERT INTO PKICERTPATH VALUES ('NOFILE', 'missing.p12', 0)",
				"INSERT INTO PKICERTPATH VALUES ('HSMSYS', NULL, 1)", "INSERT INTO PKICERTPATH VALUES ('HSM0', NULL, 1)",
				"INSERT INTO PKISYSCD VALUES (1, 'HSMSYS', NULL, 1, 'CHANGE_ME', 'signer', 'signer')",
				"INSERT INTO PKISYSCD VALUES (1, 'HSM0', NULL, 0, NULL, NULL, NULL)",
				"INSERT INTO PKISYSCD VALUES (1, 'WEB', '2', NULL, NULL, NULL, NULL)",
				"INSERT INTO PKIMAPSYSCD VALUES (1, 'WEB')", "INSERT INTO PKICERTCA VALUES (1, 'ROOTCA', 1, NULL, NULL)");
		// users (type 2), the root CA (type 5), the CRL (type 5 under NCODECRL), systems (type 1)
		String sql = "INSERT INTO PKICERTUPLD (PKICERT_ENTITY_NUM, PKICERT_CERT_ENT_TYPE, PKICERT_SYSTEM_CODE,"
				+ " PKICERT_USER_ID, PKICERT_ROOT_CA_CODE, PKICERT_SL_NUM, PKICERT_CERT_FILE, PKICERT_CA_CODE,"
				+ " PKICERT_AUTH_ON, PKICERT_MSG_DIGEST_ALG, PKICERT_SYM_ENC_REQD, PKICERT_SYM_ENC_ALG)"
				+ " VALUES (1, ?, ?, ?, ?, 1, ?, ?, ?, ?, ?, ?)";
		// One authorisation time is shared by all rows; UNAUTH gets null in its place, which
		// verifyFromWeb expects to be refused.
		Timestamp auth = new Timestamp(System.currentTimeMillis());
		byte[] crl = Files.readAllBytes(Paths.get("src/test/resources/pki/crl.der"));
		byte[] ca = Files.readAllBytes(Paths.get("src/test/resources/pki/ca.der"));
		// Values follow the ten placeholders in order: type, system, user, root CA code,
		// certificate bytes, CA code, authorised-on, digest algorithm, symmetric-encryption flag
		// and symmetric algorithm. REVOKED carries the verifier certificate, which crl.der
		// revokes, and BADCERT carries bytes that are not a certificate.
		Object[][] rows = { { "2", " ", "USER1", " ", cert(SIGNER_P12).getEncoded(), "ROOTCA", auth, null, null, null },
				{ "2", " ", "REVOKED", " ", cert(VERIFIER_P12).getEncoded(), "ROOTCA", auth, null, null, null },
				{ "2", " ", "UNAUTH", " ", cert(SIGNER_P12).getEncoded(), "ROOTCA", null, null, null, null },
				{ "5", " ", " ", "ROOTCA", ca, " ", auth, null, null, null },
				{ "5", " ", " ", "NCODECRL", crl, " ", auth, null, null, null },
				{ "1", "ENCSYS", " ", " ", cert(SIGNER_P12).getEncoded(), null, auth, "2", "1", "DESede/ECB/PKCS5Padding" },
				{ "1", "BADCERT", " ", " ", "not a certificate".getBytes(), null, auth, "2", "1", "DESede/ECB/PKCS5Padding" },
				{ "1", "VERSYS", " ", " ", cert(VERIFIER_P12).getEncoded(), null, auth, null, null, null },
				{ "1", "FILESYS", " ", " ", cert(SIGNER_P12).getEncoded(), null, auth, null, null, null },
				{ "1", "FILESYS2", " ", " ", cert(VERIFIER_P12).getEncoded(), null, auth, null, null, null },
				{ "1", "HSMSYS", " ", " ", cert(SIGNER_P12).getEncoded(), null, auth, null, null, null } };
		try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++)
					ps.setObject(i + 1, row[i]);
				ps.executeUpdate();
			}
		}
	}

	/**
	 * verifyData reports success only by printing, so the tests read its output from here.
	 * System.out is put back in finally even when the call throws, but then the exception is
	 * passed on and the captured text is lost.
	 */
	static String captureOut(Callable<?> call) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			call.call();
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	/**
	 * verifyData prints this text on success; it is matched exactly as printed.
	 */
	static final String VERIFIED = "Verification - Singed Content Verified with signer's public key";
	static final String NOT_VERIFIED = PKIErrorCodes._pkiErrMap.get(PKIErrorCodes.ERR_SIG_VERIFY_FAILED).toString();
	/**
	 * This is the message when the signature was made by a key other than the one in the
	 * certificate it is checked against.
	 */
	static final String OTHER_KEY = "Signed Content not verified with signer public key";

	@Test
	public void cfmsSigningWithTheKeyFile() throws Exception {
		PKISignAndVerify pki = new PKISignAndVerify();
		// The two-argument form gives a detached signature, which the three-argument verify checks
		// against the original text; different text throws NOT_VERIFIED.
		String signed = pki.signCFMSData("FILESYS", "pay 100 to A");
		new PKISignAndVerify().verifyCFMSSignedData("pay 100 to A", "FILESYS", signed);
		try {
			new PKISignAndVerify().verifyCFMSSignedData("pay 900 to A", "FILESYS", signed);
			fail();
		} catch (Exception e) {
			assertEquals(NOT_VERIFIED, e.getMessage());
		}
		// checked against the system's own certificate, not the one that the signature carries
		try {
			new PKISignAndVerify().verifyCFMSSignedData("pay 100 to A", "FILESYS2", signed);
			fail();
		} catch (Exception e) {
			assertEquals(OTHER_KEY, e.getMessage());
		}
		try {
			// NOSYS has no certificate row.
			new PKISignAndVerify().verifyCFMSSignedData("pay 100 to A", "NOSYS", signed);
			fail();
		} catch (Exception e) {
			assertEquals("PKI Certificate not tagged for the System Code : NOSYS", e.getMessage());
		}
		// the same instance signs for a second system with that system's key, and fails for a missing key file
		new PKISignAndVerify().verifyCFMSSignedData("pay 100 to A", "FILESYS2", pki.signCFMSData("FILESYS2", "pay 100 to A"));
		try {
			pki.signCFMSData("NOFILE", "pay 100 to A");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Error in Read keys from file : "));
		}

		// With the flag set, the content is enveloped in the signature, and verify gives the
		// content back; it returns null, without throwing, for another system's certificate or
		// changed content.
		byte[] env = new PKISignAndVerify().signCFMSDataByte("FILESYS", "pay 100 to A", true);
		assertArrayEquals("pay 100 to A".getBytes(), new PKISignAndVerify().verifyCFMSSignedData("FILESYS", env));
		assertNull(new PKISignAndVerify().verifyCFMSSignedData("FILESYS2", env));
		// ISO-8859-1 maps every byte to one char and back, so only the embedded text changes and
		// every other byte stays the same.
		byte[] altered = new String(env, "ISO-8859-1").replace("pay 100", "pay 900").getBytes("ISO-8859-1");
		assertNull(new PKISignAndVerify().verifyCFMSSignedData("FILESYS", altered));
	}

	@Test
	public void cfmsSigningWithHsmKeys() throws Exception {
		String signed = new PKISignAndVerify().signCFMSData("HSMSYS", "pay 100 to A", true);
		assertEquals("pay 100 to A", new String(new PKISignAndVerify().verifyCFMSSignedData("HSMSYS", signed)));
		try {
			// HSM0's PKISYSCD row has nulls where HSMSYS has its details.
			new PKISignAndVerify().signCFMSData("HSM0", "pay 100 to A");
			fail();
		} catch (Exception e) {
			assertEquals("HSM Partition Details not specified, cannot proceed", e.getMessage());
		}
	}

	static DTObject webInput(String user, String text, String p12) throws Exception {
		// Mirrors the web client: it takes the SHA-512 hex hash of the text, turns each byte into
		// two with toUnicode, signs that and Base64-encodes the signature.
		String unicodeHash = new String(PKIManager.toUnicode(PKIManager.CreateHash(text, "SHA-512").getBytes()));
		DTObject in = new DTObject();
		in.setValue("USER_ID", user);
		in.setValue("ACTUAL_VALUE", text);
		in.setValue("ENCODED_VALUE", new String(Base64.encode(new SignEncDecrypt().signWithPrKey(unicodeHash, key(p12), cert(p12)))));
		return in;
	}

	static String signErrorLogged(String user) throws Exception {
		try (Connection conn = ds.getConnection();
				ResultSet rs = conn.createStatement().executeQuery("SELECT ERR_CODE FROM PKISIGNERRLOG WHERE USER_ID = '" + user + "'")) {
			// Gives the first logged code for the user, or null when none is logged.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	public void verifyFromWeb() throws Exception {
		assertNull(new PKISignAndVerify().verifyPKIFromWeb(webInput("USER1", "txn 1", SIGNER_P12)).getValue("ErrorMsg"));
		assertNull(signErrorLogged("USER1"));

		DTObject out = new PKISignAndVerify().verifyPKIFromWeb(webInput("REVOKED", "txn 1", VERIFIER_P12));
		// The revoked user is refused with the key-compromise text, and code 5002 is logged.
		assertEquals(PKIErrorCodes._pkiErrMap.get(PKIErrorCodes.ERR_RR_KEY_COMPROMISE), out.getValue("ErrorMsg"));
		assertEquals("5002", signErrorLogged("REVOKED"));

		out = new PKISignAndVerify().verifyPKIFromWeb(webInput("UNAUTH", "txn 1", SIGNER_P12));
		assertEquals("Certificate (for UNAUTH ) is not authorised, cannot proceed", out.getValue("ErrorMsg"));
		// A certificate with no authorised-on time is refused, and code 9999 is logged.
		assertEquals("9999", signErrorLogged("UNAUTH"));
	}

	@Test
	public void verifyPkiValue() throws Exception {
		DTObject in = new DTObject();
		in.setValue("USER_ID", "USER1");
		in.setValue("ACTUAL_VALUE", "txn 2");
		// Unlike the web input, the hex hash is signed directly, with no toUnicode step.
		byte[] sig = new SignEncDecrypt().signWithPrKey(PKIManager.CreateHash("txn 2"), key(SIGNER_P12), cert(SIGNER_P12));
		in.setValue("ENCODED_VALUE", new String(Base64.encode(sig)));
		assertNull(new PKISignAndVerify().verifyPKIValue(in).getValue("ErrorMsg"));
		in.setValue("ACTUAL_VALUE", "txn 9");
		// A mismatch comes back in ErrorMsg and is not thrown.
		assertEquals(NOT_VERIFIED, new PKISignAndVerify().verifyPKIValue(in).getValue("ErrorMsg"));

		in.setValue("USER_ID", "NOBODY");
		assertEquals("PKI Certificate not tagged for the User : NOBODY", new PKISignAndVerify().verifyPKIValue(in).getValue("ErrorMsg"));
	}

	@Test
	public void storeSignedValues() throws Exception {
		DTObject in = new DTObject();
		in.setValue("USERID", "USER1");
		in.setValue("CBD", "05-03-2026");
		in.setValue("PROGRAM_ID", "EACNTS");
		in.setValue("SOURCE_TABLE", "ACNTS");
		in.setValue("ACTUAL_STR", "1|100");
		in.setValue("SIGNED_STR", "c2lnbmVk");
		in.setValue("FROM_WEB", "1");
		new PKISignAndVerify().UpdatePKIValues(in);
		// Storing the same input twice gives serials 1 and 2.
		new PKISignAndVerify().UpdatePKIValues(in);
		try (Connection conn = ds.getConnection(); ResultSet rs = conn.createStatement().executeQuery(
				"SELECT PKIENC_DTL_SL, PKIENC_SRC_KEY, PKIENC_ENCODED_VAL, PKIENC_ENTD_ON FROM PKIENCDATA ORDER BY 1")) {
			for (int sl = 1; sl <= 2; sl++) {
				assertTrue(rs.next());
				assertEquals(sl, rs.getInt(1));
				assertEquals("ACNTS", rs.getString(2));
				assertEquals("c2lnbmVk", rs.getString(3));
				// The entered-on column gets today's date, not the CBD value given.
				assertEquals(LocalDate.now(), rs.getTimestamp(4).toLocalDateTime().toLocalDate());
			}
		}
	}

	@Test
	public void logSigningError() throws Exception {
		DTObject in = new DTObject();
		in.setValue("SIG_STATUS", "F");
		in.setValue("CERT_ENT_TYPE", "1");
		in.setValue("SYS_CODE", "CFMS");
		in.setValue("USER_ID", "LOGUSER");
		// An empty account and a missing customer number are both stored as 0.
		in.setValue("ACC_NUM", "");
		in.setValue("ERR_CODE", "4016");
		in.setValue("ERR_DESC", "bad signature");
		new PKISignAndVerify().logWriting(in);
		try (Connection conn = ds.getConnection(); ResultSet rs = conn.createStatement().executeQuery(
				"SELECT ENTITY_NUM, SIGN_STATUS, SYS_CODE, ACC_NUM, CUST_NUM, ERR_DESC, ENTD_BY FROM PKISIGNERRLOG WHERE USER_ID = 'LOGUSER'")) {
			assertTrue(rs.next());
			// The columns are joined into one string so a failure shows them all; ENTD_BY is taken
			// from USER_ID.
			assertEquals("1|F|CFMS|0|0|bad signature|LOGUSER", rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3)
					+ "|" + rs.getString(4) + "|" + rs.getString(5) + "|" + rs.getString(6) + "|" + rs.getString(7));
		}
	}

	static PKISignAndVerify withKeyFiles() {
		PKISignAndVerify pki = new PKISignAndVerify();
		// signData and verifyData read these package-visible key-file fields, so each test sets
		// them on a fresh instance.
		pki._filePathSigner = SIGNER_P12;
		pki._filePathVerifier = VERIFIER_P12;
		return pki;
	}

	@Test
	public void systemToSystemSignAndVerify() throws Exception {
		int sessions = TestDb.sessions(ds);
		HashMap enc = withKeyFiles().signData("ENCSYS", "VERSYS", "transfer 500");
		// "transfer 500" is 12 characters; an encrypting system also gets the encrypted-text and
		// key lengths.
		assertEquals("12", enc.get("ACTUAL_STR_LEN"));
		assertTrue(enc.containsKey("ENCRYPTED_STR_LEN") && enc.containsKey("SYMKEY_LEN"));
		// Decoding as ISO-8859-1 turns any bytes into text, so this shows that the plain words do
		// not appear in the encrypted value.
		assertFalse(new String((byte[]) enc.get("SIGN_ENC_VALUE"), "ISO-8859-1").contains("transfer"));
		assertTrue(captureOut(() -> {
			withKeyFiles().verifyData("ENCSYS", "VERSYS", enc);
			return null;
		}).contains(VERIFIED));
		assertEquals(sessions, TestDb.sessions(ds));

		// PLAINSYS has no certificate row, and its value is neither encrypted nor given the
		// encryption-length entries.
		HashMap plain = withKeyFiles().signData("PLAINSYS", "VERSYS", "transfer 500 to Zoë");
		assertFalse(plain.containsKey("ENCRYPTED_STR_LEN"));
		assertTrue(new String((byte[]) plain.get("SIGN_ENC_VALUE")).startsWith("transfer 500"));
		assertTrue(captureOut(() -> {
			withKeyFiles().verifyData("PLAINSYS", "VERSYS", plain);
			return null;
		}).contains(VERIFIED));
		// Changing the amount in the plain value must make verifyData throw.
		plain.put("SIGN_ENC_VALUE", new String((byte[]) plain.get("SIGN_ENC_VALUE")).replace("500", "900").getBytes());
		try {
			withKeyFiles().verifyData("PLAINSYS", "VERSYS", plain);
			fail();
		} catch (Exception e) {
			assertEquals(NOT_VERIFIED, e.getMessage());
		}

		try {
			withKeyFiles().signData("BADCERT", "VERSYS", "transfer 500");
			fail();
		} catch (Exception e) {
			// BADCERT's stored bytes do not parse as a certificate.
			assertEquals("Error in readCertificate", e.getMessage());
		}
		PKISignAndVerify noKey = withKeyFiles();
		// Only the throw is checked here, not its message.
		noKey._filePathSigner = "missing.p12";
		try {
			noKey.signData("PLAINSYS", "VERSYS", "transfer 500");
			fail();
		} catch (Exception e) {
		}
	}
}
