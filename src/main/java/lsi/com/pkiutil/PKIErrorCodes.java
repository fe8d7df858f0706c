/*
 * Defines string error codes for PKI operations and maps each to a readable message in a static
 * table built at class load. Codes 40xx cover general crypto and certificate failures, while 50xx
 * cover certificate revocation reasons and CRL problems.
 */
package lsi.com.pkiutil;

import java.util.HashMap;

/**
 * This class contain the error codes and correspoding error strings
 */
public class PKIErrorCodes {
	/**
	 * General failures run 4001 to 4014 here and continue with 4015 to 4019 further down, so the
	 * next free value in this range is 4020.
	 */
	public static final String ERR_INVALID_PARAMETER = "4001";
	public static final String ERR_INSUFFICIENT_BUFFER_SIZE = "4002";
	public static final String ERR_ALLOC_ERROR = "4003";
	public static final String ERR_FILE_OPERATION = "4004";
	public static final String ERR_INVALID_KEY = "4005";
	public static final String ERR_KEY_NOT_FOUND = "4006";
	public static final String ERR_NO_SUCH_PROVIDER = "4007";
	public static final String ERR_UNSUPPORTED_ALGORITHM = "4008";
	public static final String ERR_ASN1_PARSE_FAILURE = "4009";
	public static final String ERR_CERT_INVALID = "4010";
	public static final String ERR_CERT_PATH_ERROR = "4011";
	public static final String ERR_CERT_EXPIRED = "4012";
	public static final String ERR_CERT_ASSURANCE_LEVEL_NOT_MET = "4013";
	public static final String ERR_CERT_EXT_UNKNOWN_CRITICAL = "4014";
	
	/**
	 * Revocation reasons follow the X.509 reason list in order; reason value 7 is unassigned
	 * there, so reasons 0 to 6 map to reason+5001 while removeFromCRL (8) through aACompromise
	 * (10) map to 5008 to 5010.
	 */
	public static final String ERR_RR_UNSPECIFIED = "5001";
	public static final String ERR_RR_KEY_COMPROMISE = "5002";
	public static final String ERR_RR_cA_COMPROMISE = "5003";
	public static final String ERR_RR_AFFILIATION_CHANGED = "5004";
	public static final String ERR_RR_SUPERSEDED = "5005";
	public static final String ERR_RR_CESSATION_OF_OPERATION = "5006";
	public static final String ERR_RR_CERTIFICATE_HOLD = "5007";
	public static final String ERR_RR_REMOVE_FROM_CRL = "5008";
	public static final String ERR_RR_PRIVILEGE_WITHDRAWN = "5009";
	public static final String ERR_RR_aA_COMPROMISE = "5010";
	/**
	 * 5011 carries only the generic message that the certificate was revoked; 5012 to 5014 are CRL
	 * handling errors rather than reasons.
	 */
	public static final String ERR_RR_OTHER = "5011";
	public static final String ERR_CRL_NOT_FOUND = "5012";
	public static final String ERR_CRL_SIGNATURE_FAILED = "5013";
	public static final String ERR_CRL_EXT_UNKNOWN_CRITICAL = "5014";
	
	/**
	 * These belong to the 40xx range despite their position after the 50xx block.
	 */
	public static final String ERR_WRONG_CRYPTO_SEQUENCE = "4015";
	public static final String ERR_SIG_VERIFY_FAILED = "4016";
	public static final String ERR_ENCRYPT_FAILED = "4017";
	public static final String ERR_DECRYPT_FAILED = "4018";
	public static final String ERR_UNKNOWN = "4019";
	
	/**
	 * Raw-typed map from code string to message, so callers cast values to String; a code with no
	 * entry gets null from get.
	 */
	public static HashMap _pkiErrMap = new HashMap();
	
	static{
		_pkiErrMap.put(ERR_INVALID_PARAMETER, "Parameter does not contain required information");
		_pkiErrMap.put(ERR_INSUFFICIENT_BUFFER_SIZE, "Allocated memory is not sufficient");
		_pkiErrMap.put(ERR_ALLOC_ERROR, "Could not allocate memory");
		_pkiErrMap.put(ERR_FILE_OPERATION, "Error occurred in a file operation");
		_pkiErrMap.put(ERR_INVALID_KEY, "The passed public key is invalid");
		_pkiErrMap.put(ERR_KEY_NOT_FOUND, "The required key could not be found");
		_pkiErrMap.put(ERR_NO_SUCH_PROVIDER, "Specified Provider is not supported");
		_pkiErrMap.put(ERR_UNSUPPORTED_ALGORITHM, "The algorithm in this protected object is unsupported");
		_pkiErrMap.put(ERR_ASN1_PARSE_FAILURE, "Could not parse an ASN.1 object");
		_pkiErrMap.put(ERR_CERT_INVALID, "The certificate is not valid");
		_pkiErrMap.put(ERR_CERT_PATH_ERROR, "No valid path can be found to validate a certificate");
		_pkiErrMap.put(ERR_CERT_EXPIRED, "The certificate is expired");
		_pkiErrMap.put(ERR_CERT_ASSURANCE_LEVEL_NOT_MET, "Certificate policy does not meet the required assurance level");
		_pkiErrMap.put(ERR_CERT_EXT_UNKNOWN_CRITICAL, "The certificate contains an unknown extension marked critical");
		_pkiErrMap.put(ERR_WRONG_CRYPTO_SEQUENCE, "Wrong sequence of cryptographic function is called");
		_pkiErrMap.put(ERR_SIG_VERIFY_FAILED, "Failed to verify a signature");
		_pkiErrMap.put(ERR_ENCRYPT_FAILED, "Failed to encrypt data");
		_pkiErrMap.put(ERR_DECRYPT_FAILED, "Failed to decrypt data");
		_pkiErrMap.put(ERR_UNKNOWN, "Failed service or resource unavailable");
		
		// Messages here mirror the revocation reason names, keeping their cA and aA
		// capitalisation.
		_pkiErrMap.put(ERR_RR_UNSPECIFIED, "The certificate was revoked with an unspecified reason");
		_pkiErrMap.put(ERR_RR_KEY_COMPROMISE, "The certificate was revoked with the reason of key compromise");
		_pkiErrMap.put(ERR_RR_cA_COMPROMISE, "The certificate was revoked with the reason of cA Compromise");
		_pkiErrMap.put(ERR_RR_AFFILIATION_CHANGED, "The certificate was revoked with the reason of affiliation changed");
		_pkiErrMap.put(ERR_RR_SUPERSEDED, "The certificate was revoked with the reason of superseded");
		_pkiErrMap.put(ERR_RR_CESSATION_OF_OPERATION, "The certificate was revoked with the reason of cessation of operation");
		_pkiErrMap.put(ERR_RR_CERTIFICATE_HOLD, "The certificate was revoked with the reason of certificate Hold");
		_pkiErrMap.put(ERR_RR_REMOVE_FROM_CRL, "The certificate was revoked with the reason of Remove From CRL");
		_pkiErrMap.put(ERR_RR_PRIVILEGE_WITHDRAWN, "The certificate was revoked with the reason of Privilege Withdrawn");
		_pkiErrMap.put(ERR_RR_aA_COMPROMISE, "The certificate was revoked with the reason of aA Compromise");
		_pkiErrMap.put(ERR_RR_OTHER, "The certificate was revoked");
		_pkiErrMap.put(ERR_CRL_NOT_FOUND, "Could not find the required CRL");
		_pkiErrMap.put(ERR_CRL_SIGNATURE_FAILED, "The signature on a CRL could not be verified");
		_pkiErrMap.put(ERR_CRL_EXT_UNKNOWN_CRITICAL, "The CRL contains an unknown extension marked critical");
	}
}
