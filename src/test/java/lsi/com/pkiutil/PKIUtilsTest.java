/*
 * Checks the hash, byte and time helpers in PKIManager and PKIUtils. Digests come back as
 * lower-case hex, and an unknown algorithm gives an empty string. The system-time test needs the
 * test database set up first.
 */
package lsi.com.pkiutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;

import org.junit.Test;

import panacea.common.TestDb;

public class PKIUtilsTest {

	/**
	 * These are the SHA-256 and SHA-512 hex digests of "abc".
	 */
	static final String SHA256_ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
	static final String SHA512_ABC = "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
			+ "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f";

	@Test
	public void hashesAreHexDigests() {
		assertEquals(SHA512_ABC, PKIManager.CreateHash("abc"));
		assertEquals(SHA256_ABC, PKIManager.CreateHash("abc", "SHA-256"));
		// A null algorithm gives the SHA-256 digest.
		assertEquals(SHA256_ABC, PKIUtils.EncryptSHA("abc", null));
		assertEquals(SHA512_ABC, PKIUtils.EncryptSHA("abc", "SHA-512"));
		assertEquals("", PKIManager.CreateHash("abc", "NO-SUCH"));
	}

	@Test
	public void byteHelpers() {
		// Each byte is followed by a zero byte: "ab" becomes a, 0, b, 0.
		assertArrayEquals(new byte[] { 'a', 0, 'b', 0 }, PKIManager.toUnicode("ab".getBytes()));
		byte[] joined = PKIUtils.appendByteArrays("key".getBytes(), "data".getBytes());
		assertEquals("keydata", new String(joined));
		// With two bounds the end is excluded; with one, the copy runs to the end of the array.
		assertEquals("key", new String(PKIUtils.splitArray(joined, 0, 3)));
		assertEquals("data", new String(PKIUtils.splitArray(joined, 3)));
	}

	@Test
	public void businessSystemTime() throws Exception {
		TestDb.setUp();
		Timestamp now = new PKIManager().Get_System_Time();
		assertEquals(LocalDate.now(), now.toLocalDateTime().toLocalDate());
		// The time must be within five seconds of the local clock.
		assertTrue(Math.abs(now.toLocalDateTime().toLocalTime().toSecondOfDay() - LocalTime.now().toSecondOfDay()) < 5);
	}
}
