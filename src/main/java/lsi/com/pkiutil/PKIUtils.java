/*
 * Static helpers for hashing and key material. EncryptSHA digests bytes with the named algorithm,
 * or SHA-256 when the name is null or blank, and returns the lowercase hex text of the digest as
 * bytes; the String overload wraps it. getTripleDESKey joins three separately generated DES keys
 * with appendByteArrays, and splitArray copies a slice back out.
 */
package lsi.com.pkiutil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.generators.DESKeyGenerator;

public class PKIUtils {

	private static String hexits = "0123456789abcdef";

	/**
	 *  Method to generate a SHA hash using the algorithm specified by _hashAlg
	 *  (SHA-256 if none is given). Returns the hex digest as a byte array
	 */
	public static byte[] EncryptSHA(byte[] _strTobeHashed, String _hashAlg) {

		byte[] _rtnBytes = null;
		String _algorithm = "SHA-256";

		if (_hashAlg != null && !_hashAlg.trim().equals(""))
			_algorithm = _hashAlg;

		try {
			MessageDigest md = MessageDigest.getInstance(_algorithm);
			md.update(_strTobeHashed);
			byte[] mb = md.digest();
			// The digest is hex-encoded before getBytes, so a SHA-256 result comes back as 64
			// bytes of hex characters, not 32 raw bytes.
			_rtnBytes = toHex(mb).getBytes();
		} catch (NoSuchAlgorithmException e) {
			// On an unknown algorithm name the error is only printed and null is returned.
			System.out.println("ERROR: " + e.getMessage());
		}
		return _rtnBytes;
	}

	public static String EncryptSHA(String _strTobeHashed, String _hashAlg) {
		String _rtnStr = "";

		_rtnStr = new String(EncryptSHA(_strTobeHashed.getBytes(), _hashAlg));

		return _rtnStr;
	}

	private static String toHex(byte[] block) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < block.length; i++) {
			// Each byte gives two characters, high nibble first; the mask keeps four bits after
			// the sign-extending shift, so byte 0xAB becomes "ab".
			buf.append(hexits.charAt((block[i] >>> 4) & 0x0f)).append(
					hexits.charAt(block[i] & 0x0f));
		}
		return buf.toString();
	}

	private static byte[] getDESKey() {
		byte[] _rtnKey = null;
		DESKeyGenerator keyGen = new DESKeyGenerator();
		keyGen.init(new KeyGenerationParameters(new SecureRandom(), 0));
		_rtnKey = keyGen.generateKey();
		return _rtnKey;
	}

	public static byte[] getTripleDESKey() {
		return appendByteArrays(appendByteArrays(getDESKey(), getDESKey()),
				getDESKey());
	}

	public static byte[] splitArray(byte[] _inArr, int _startIdx, int _endIdx) {
		byte[] _rtnArr = null;
		int _tmpIdx = 0;

		// The end index is exclusive: splitArray(a, 8, 16) returns the 8 bytes a[8] to a[15].
		_rtnArr = new byte[_endIdx - _startIdx];
		for (int i = _startIdx; i < _endIdx; i++) {
			_rtnArr[_tmpIdx] = _inArr[i];
			_tmpIdx++;
		}
		return _rtnArr;
	}

	public static byte[] splitArray(byte[] _inArr, int _fromIdx) {
		byte[] _rtnArr = null;
		int _tmpIdx = 0;

		_rtnArr = new byte[_inArr.length - _fromIdx];
		for (int i = _fromIdx; i < _inArr.length; i++) {
			_rtnArr[_tmpIdx] = _inArr[i];
			_tmpIdx++;
		}
		return _rtnArr;
	}

	/**
	 * Method to append two byte arrays
	 * 
	 */
	public static byte[] appendByteArrays(byte[] _arr1, byte[] _arr2) {
		byte[] _rtnArr = null;
		int _tmpIdx = 0; // next write position in the return array

		_rtnArr = new byte[_arr1.length + _arr2.length];

		//fill out the return array
		for (int i = 0; i < _arr1.length; i++)
			_rtnArr[i] = _arr1[i];
		// The second array is written right after the last byte of the first.
		_tmpIdx = _arr1.length;
		for (int i = 0; i < _arr2.length; i++) {
			_rtnArr[_tmpIdx] = _arr2[i];
			_tmpIdx++;
		}

		return _rtnArr;

	}
}
