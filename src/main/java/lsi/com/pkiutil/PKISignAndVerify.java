/*
 * Signs and verifies data on behalf of system codes and users. It loads keys, certificates and
 * digest settings from database tables, from PKCS#12 files, or from an HSM partition. signData
 * builds a payload of the data plus a Base64 signature over its digest, optionally encrypts it
 * under a fresh symmetric key wrapped with the verifier's public key, and returns the part lengths
 * in a map; verifyData reverses these steps. The signCFMSData and verifyCFMSSignedData families
 * sign and check through SignEncDecrypt, and verifyPKIFromWeb and verifyPKIValue check user
 * signatures and return a copy of the shared result object. Helpers report failures by setting
 * "ErrorMsg" on Resultobj, and callers continue only when the inherited status check passes; the
 * key, certificate and algorithm fields are shared instance state that each load overwrites.
 */
package lsi.com.pkiutil;

import com.safenetinc.luna.LunaSlotManager;
import com.safenetinc.luna.provider.LunaProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import net.sourceforge.jcetaglib.lib.X509Cert;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

import panacea.common.DTObject;
import panacea.common.PanaceaException;

/**
 * This class is doing the Signing and Verification work
 * 
 * 
 */

public class PKISignAndVerify extends PKIManager {
	
	// signer certificate
	private X509Certificate _signerCert = null;
	
	/**
	 * 
	 * This method do the verification work. data is passed from response object
	 */
	public void verifyData(String _signerSysCode, String _verifierSysCode,HashMap _encMap) throws Exception {
		
		
		// Security.addProvider does nothing when a provider of the same name is already installed,
		// so repeating this on every call registers BouncyCastle only once.
		Security.addProvider(new BouncyCastleProvider());
		byte[] _decryptedData = null; // decrypted bytes
		byte[] _hashedStr = null; // hash of the actual string
		SignEncDecrypt _signenc = null; 
		byte[] _signedData = null; // signed string 
		byte[] _actualData = null; // actual string from sender
		int _lenActualStr = 0;
		int _lenSignedStr = 0;
		int _lenEncStr = 0;
		int _lenSymKey = 0;
		byte[] _symKey = null;
		byte[] _totStr = null;
		byte[] _encStr = null;
		boolean _isEncrypted = false;
		
		// The combined payload in the layout signData produces: plain data followed by the Base64
		// signature, or the wrapped symmetric key followed by the cipher text when encryption is
		// on.
		_totStr = (byte[]) _encMap.get("SIGN_ENC_VALUE");
		try {
			// Loads the signer certificate and keys, then the signer's digest algorithm and
			// encryption settings from its PKICERTUPLD row; the verifier call then loads the
			// verifier private key that unwraps the symmetric key.
			getSignerCertAndShaAlg(_signerSysCode);
			getVerifierDtls(_verifierSysCode);
			if (!Check_Result_Status())
				throw new Exception(Resultobj.getValue("ErrorMsg"));

			// Encryption is chosen from the signer's row, by the same test signData uses, so both
			// sides must read the same setting for the payload to split correctly.
			if (_signerSymEncReqd != null
					&& _signerSymEncReqd.trim().equals("1")) {
				_isEncrypted = true;
			}

			// Lengths travel as decimal strings; a missing key fails on toString and a non-numeric
			// value fails in parseInt, and both reach the catch below.
			_lenActualStr = Integer.parseInt(_encMap.get("ACTUAL_STR_LEN")
					.toString());
			_lenSignedStr = Integer.parseInt(_encMap.get("SIGNED_STR_LEN")
					.toString());

			if (_isEncrypted) {
				_lenEncStr = Integer.parseInt(_encMap.get(
						"ENCRYPTED_STR_LEN").toString());
				// SYMKEY_LEN is the split point between the wrapped key and the cipher text.
				_lenSymKey = Integer.parseInt(_encMap.get("SYMKEY_LEN")
						.toString());
			}
			
			_signenc = new SignEncDecrypt();
			if (_isEncrypted) {
				// The wrapped key comes first because signData appends it before the cipher text;
				// for example, with SYMKEY_LEN 256 and a 1000-byte payload, bytes 0-255 are the
				// key and the remaining 744 are cipher text.
				_symKey = PKIUtils.splitArray(_totStr, 0,_lenSymKey);
				_encStr = PKIUtils.splitArray(_totStr, _lenSymKey);

				// Unwraps the symmetric key with the verifier's private key; the result is the raw
				// key used for the decryption below.
				_decryptedData = _signenc.decryptWitPrkey(_symKey, _verifierPrKey);

				// Decryption uses the algorithm named in the signer's row, and the plain text is
				// again data followed by the Base64 signature.
				byte[] temp = _signenc.decryptDES( _encStr, _decryptedData, _signerSymEncAlg);				
				// ACTUAL_STR_LEN splits the plain text: with 3 data bytes and a 344-character
				// signature, the first 3 bytes are the data and the other 344 are Base64-decoded
				// to the signature.
				_actualData = PKIUtils.splitArray(temp, 0,_lenActualStr);
				_signedData = Base64.decode(PKIUtils.splitArray(temp,_lenActualStr));
				
			} else {
				_actualData = PKIUtils.splitArray(_totStr, 0,_lenActualStr);
				_signedData = Base64.decode(PKIUtils.splitArray(_totStr,_lenActualStr));
				
			}
			
			// The signature was made over the digest, so the digest is recomputed from the
			// received bytes with the signer's algorithm before checking.
			_hashedStr = PKIUtils.EncryptSHA(_actualData, _signerSHAAlg);
			_signenc.signVerifyWitPubKey(_hashedStr, _signedData,
					_signerCert);
			// signVerifyWitPubKey records failures instead of throwing, so this check is what
			// turns a bad signature into an exception.
			checkVerifyStatus(_signenc);

			System.out.println("Singed Content Verified with signer's public key");


		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Singed Content not Verified ");
			// Callers receive a plain Exception that carries only the message, not the original
			// type or cause.
			throw new Exception(e.getMessage());
		}

	}

	/**
	 * signVerifyWitPubKey records a failed verification in its error code or message
	 * instead of throwing: this throws it, with the message, else the code's text
	 */
	private void checkVerifyStatus(SignEncDecrypt _signenc) throws Exception {
		// A non-empty message takes precedence; the error code is turned into text only when no
		// message was recorded.
		if (!_signenc.get_errorMsg().equals(""))
			throw new Exception(_signenc.get_errorMsg());
		if (!_signenc.get_errorCode().equals(""))
			throw new Exception(_signenc.get_errorMsg(_signenc.get_errorCode()));
	}

	/**
	 * This method perform the signing work . 
	 * 
	 * @param _signerSysCode : ID of system using which signing is done 
	 * @param _verifierSysCode : ID of system using which signed data can be verified
	 * @param _actualData : Data which is to be signed
	 * @return signed and Encrypted(if required) as HashMap structure
	 */	
	public HashMap signData(String _signerSysCode, String _verifierSysCode,
			String _actualData) throws Exception {

		Security.addProvider(new BouncyCastleProvider());

		byte[] _rtnStr = null;
		byte[] _encryptedSymKey = null;
		byte[] _signedStr = null;
		byte[] _symKey = null;
		byte[] _encBytes = null;
		
		SignEncDecrypt _signenc = null;
		String _hashedStr = "";
		
		boolean _encryptionReqd = false;
		
		HashMap _rtnmap = new HashMap();

		try {
			// Same loading sequence as verifyData: signer certificate and keys, signer settings,
			// verifier details, then a status check before any cryptography.
			getSignerCertAndShaAlg(_signerSysCode);
			getVerifierDtls(_verifierSysCode);
			if (!Check_Result_Status())
				throw new Exception(Resultobj.getValue("ErrorMsg"));
			if (_signerSymEncReqd != null && _signerSymEncReqd.trim().equals("1")) {
				_encryptionReqd = true;				
			}

			_signenc = new SignEncDecrypt();
			// The data string is hashed with the signer's algorithm, the digest is signed with the
			// signer private key and certificate, and the signature is Base64-encoded so it can
			// sit beside the data as bytes.
			_hashedStr = PKIUtils.EncryptSHA(_actualData, _signerSHAAlg);
			_signedStr = Base64.encode(_signenc.signWithPrKey(_hashedStr, _signerPrKey, _signerCert));
			// Lengths are byte counts from getBytes, not character counts, because verifyData
			// splits on bytes; a five-character string with one two-byte character records 6.
			_rtnStr = PKIUtils.appendByteArrays(_actualData.getBytes(),_signedStr);
			_rtnmap.put("ACTUAL_STR_LEN", _actualData.getBytes().length+"");
			_rtnmap.put("SIGNED_STR_LEN", _signedStr.length+"");
			if(_encryptionReqd){
				// A new symmetric key is produced for each call, so every encrypted payload has
				// its own key.
				_symKey = PKIUtils.getTripleDESKey();
				// The whole data-plus-signature payload is encrypted with the algorithm from the
				// signer's row.
				_encBytes = _signenc.enccryptDES(_rtnStr,_symKey, _signerSymEncAlg);
				_rtnmap.put("ENCRYPTED_STR_LEN", _encBytes.length+"");				
				// Wrapping the key with the verifier's public key means only the holder of the
				// matching private key can recover it in verifyData.
				_encryptedSymKey = _signenc.encryptWitPubkey(_symKey, _verifierPubKey);		
				_rtnmap.put("SYMKEY_LEN", _encryptedSymKey.length+"");
				if(_encryptedSymKey!=null && _encryptedSymKey.length> 0){
					// The wrapped key is placed before the cipher text, the order verifyData
					// relies on when it splits at SYMKEY_LEN.
					_rtnStr = PKIUtils.appendByteArrays(_encryptedSymKey,_encBytes);
				}
			}
			
			// The payload is stored as a byte array while every length is stored as a string, so
			// readers must cast accordingly.
			_rtnmap.put("SIGN_ENC_VALUE", _rtnStr);

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
		return _rtnmap;
	}
	
	/**
	 * This method perform the signing work . 
	 * 
	 * @param _sysCode : ID of system using which signing is done 
	 * @param _actualdata : Data which is to be signed
	 * @return String (signed data which is BASE64 encoded)
	 */	
	public String signCFMSData(String _sysCode,String _actualdata) throws Exception
	{
		// Returns the Base64 text of the bytes from signCFMSDataByte; Base64 output is ASCII, so
		// the String conversion keeps every character.
		Security.addProvider(new BouncyCastleProvider());

		String _signedStr = "";
		byte[] _tmpArr = signCFMSDataByte(_sysCode,_actualdata);
		
		_signedStr= new String(Base64.encode(_tmpArr));
				
		return _signedStr;
	}
	
	
	/**
	 * This method perform the signing work . 
	 * 
	 * @param _sysCode : ID of system using which signing is done 
	 * @param _actualdata : Data which is to be signed
	 * @param _envData  : boolean value which says whether data(_actualdata) to be signed is enveloped data or not
	 * @return String (signed data which is BASE64 encoded)
	 */	
	public String signCFMSData(String _sysCode,String _actualdata, boolean _envData) throws Exception
	{
		// Same as the two-argument form but forwards the enveloped-data flag.
		Security.addProvider(new BouncyCastleProvider());

		String _signedStr = "";
		byte[] _tmpArr = signCFMSDataByte(_sysCode,_actualdata,_envData);
		
		_signedStr= new String(Base64.encode(_tmpArr));
				
		return _signedStr;
	}
	
	/**
	 * This method perform the signing work . 
	 * 
	 * @param _sysCode : ID of system using which signing is done 
	 * @param _actualdata : Data which is to be signed
	 * @return Signed data as byte[]
	 */	
	public byte[] signCFMSDataByte(String _sysCode, String _actualdata)
	throws Exception {
		// Defaults the enveloped-data flag to false.
		return signCFMSDataByte(_sysCode,_actualdata,false);
	}
	
	
	/**
	 * This method perform the signing work . 
	 * 
	 * @param _sysCode : ID of system using which signing is done 
	 * @param _actualdata : Data which is to be signed
	 * @param _envData  : boolean value which says whether data(_actualdata) to be signed is enveloped data or not
	 * @return Signed data as byte[]
	 */	
	public byte[] signCFMSDataByte(String _sysCode, String _actualdata, boolean _envData)
	throws Exception {

		Security.addProvider(new BouncyCastleProvider());

		byte[] _signedBytes = null;
		printMessage("Sign method Started.....");

		// readCFMSPrivKeys records failures in ErrorMsg rather than throwing, which is why the
		// status check follows it before any key is used.
		readCFMSPrivKeys(_sysCode);

		if (!Check_Result_Status())
			throw new Exception(Resultobj.getValue("ErrorMsg"));

		SignEncDecrypt _signenc = null;
		try {

			_signenc = new SignEncDecrypt();

			// The HSM flag comes from the PKICERTPATH row; when no row is found, the field keeps
			// its previous value ("0" on a new instance).
			if(_hasHSM.trim().equals("1")){
				printMessage("Sign with HSM keys started.....");
				_signedBytes = _signenc.signWithPrKeyHSM(_actualdata, _signerPrKey,_signerCert, _envData);
				printMessage("Sign with HSM keys finished.....");
			}else{
				printMessage("Sign with File keys started.....");
				_signedBytes = _signenc.signWithPrKey(_actualdata, _signerPrKey,_signerCert, _envData);
				printMessage("Sign with File keys Finished.....");
			}
			// Logs the signed output as a String in the platform charset.
			printMessage("Signed String : " + new String(_signedBytes));
			
		} catch (InvalidAlgorithmParameterException e) {
			printMessage("Sign Error : " + e.getLocalizedMessage());
			e.printStackTrace();
			throw e;
		} catch (NoSuchAlgorithmException e) {
			printMessage("Sign Error : " + e.getLocalizedMessage());
			e.printStackTrace();
			throw e;
		} catch (NoSuchProviderException e) {
			printMessage("Sign Error : " + e.getLocalizedMessage());
			e.printStackTrace();
			throw e;
		} catch (CertStoreException e) {
			printMessage("Sign Error : " + e.getLocalizedMessage());
			e.printStackTrace();
			throw e;
		} catch (CMSException e) {
			printMessage("Sign Error : " + e.getLocalizedMessage());
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			printMessage("Sign Error : " + e.getLocalizedMessage());
			e.printStackTrace();
			throw e;
		}
		printMessage("Sign method Completed.....");
		
		return _signedBytes;
	}


	/**
	 * This method is doing the Signature verification against the string which is passed 
	 * @param _actualData
	 * @param _sysCode
	 * @param _signedContent
	 * @throws Exception  : thrown when exception
	 */
	public void verifyCFMSSignedData(String _actualData, String _sysCode,String _signedContent) throws Exception
	{
		printMessage("Verification - START.....");
		
		Security.addProvider(new BouncyCastleProvider());

		SignEncDecrypt _signenc = null;

		_signenc = new SignEncDecrypt();
		// Loads the newest certificate for the system code into the shared signer certificate
		// field, replacing any earlier one.
		_signerCert = readSystemCertificate(_sysCode);
		if (!Check_Result_Status())
			throw new Exception(Resultobj.getValue("ErrorMsg"));
		
		try {
			printMessage("Verification - actual data,certificate,signed data (After Decode (Base64)) passed.....");
			// The actual data's bytes are checked directly, without hashing, against the
			// Base64-decoded signature.
			_signenc.signVerifyWitPubKey(_actualData.getBytes(), Base64.decode(_signedContent),	_signerCert);		
			checkVerifyStatus(_signenc);
			
		} catch (Exception e) {
			e.printStackTrace();
			printMessage("Singed Content not Verified ");
			throw new Exception(e.getMessage());
		}
		printMessage("Verification - END.....");
		
	}
	
	/**
	 * This method is doing the Signature verification against the string which is passed 
	 * @param _signedContent
	 * @param _sysCode
	 * @return byte[]
	 * @throws Exception  : thrown when exception
	 */
	public byte[] verifyCFMSSignedData(String _sysCode,byte[] _signedContent) throws Exception
	{
		printMessage("Verification - START.....");
		Security.addProvider(new BouncyCastleProvider());
		byte[] _origData = null;
		SignEncDecrypt _signenc = null;

		_signenc = new SignEncDecrypt();
		_signerCert = readSystemCertificate(_sysCode);
		if (!Check_Result_Status())
			throw new Exception(Resultobj.getValue("ErrorMsg"));
		
		try {
			printMessage("Verification - certificate,signed data as bytes[] passed.....");
			 // The single-argument verify returns bytes taken from the signed content itself, and
			 // these are handed back to the caller.
			 _origData = _signenc.signVerifyWitPubKey(_signedContent, _signerCert);		
			
		} catch (Exception e) {
			e.printStackTrace();
			printMessage("Singed Content not Verified ");
			throw new Exception(e.getMessage());
		}
		printMessage("Verification - END.....");		
		return _origData;
	}	
	
	/**
	 * This method is doing the Signature verification against the string which is passed 
	 * @param _sysCode
	 * @param _signedContent
	 * @return byte[]
	 * @throws Exception  : thrown when exception
	 */
	public byte[] verifyCFMSSignedData(String _sysCode,String _signedContent) throws Exception
	{
		// Decodes the Base64 text and delegates to the byte-array overload.
		return verifyCFMSSignedData(_sysCode, Base64.decode(_signedContent));
	}	
	
	/*
	 * This method resets the signer certificate and reloads the signer details
	 */	
	private void getSignerCertAndShaAlg(String _signerSysCode) {
		// Clearing the certificate forces getSignerDtls to reload from the signer file, because it
		// loads only when the field is null.
		_signerCert = null;

		getSignerDtls(_signerSysCode);
		// Sets the signer digest and encryption settings and replaces the signer public key with
		// the one in the database certificate; the returned certificate is discarded, so the
		// certificate field keeps the one loaded from the file.
		readCertificate(_signerSysCode, true);
	}	 

	private void readCFMSPrivKeys(String _sysCode) {
		Connection _conn = null;
		printMessage("Reading the Keys ("+_sysCode+")-  START");
		try {
			// Resetting the path and certificate ensures that, when no row is found, the earlier
			// call's file is not reused.
			_filePathSigner = "";
			_signerCert = null;
			PreparedStatement _pstmt = null;
			
			ResultSet _rs = null;

			// NVL turns a missing HSM flag into 0, so when a row exists the flag read below is
			// never null.
			_QueryStr = "SELECT PKICERTPATH_PRIV_KEY_PATH,NVL(PKICERTPATH_HAS_HSM,0) PKICERTPATH_HAS_HSM FROM PKICERTPATH WHERE PKICERTPATH_SYS_CODE = ? ";

			_conn = openConnection();

			_pstmt = _conn.prepareStatement(_QueryStr);
			_pstmt.setString(1, _sysCode);

			_rs = _pstmt.executeQuery();

			if (_rs.next()) {
				_filePathSigner = _rs.getString("PKICERTPATH_PRIV_KEY_PATH");
				_hasHSM = _rs.getString("PKICERTPATH_HAS_HSM");
			}
			
			// A flag of "1" takes keys and certificate from the HSM; any other value reads them
			// from the PKCS#12 file at the stored path.
			if(_hasHSM.trim().equals("1")){
				printMessage("Reading the Keys -  from HSM");
				readKeyFromHSM(_sysCode);
			}else{
			
				// File-based signing requires a path; a blank or missing path fails here and the
				// message reaches ErrorMsg through the catch below.
				if (_filePathSigner == null || _filePathSigner.trim().equals(""))
					throw new Exception("Private key path not specified, cannot proceed");
				
				printMessage("Reading the Keys -  from file");
				
				if (_signerCert == null) {
					// Certificate, public key and private key all come from the same PKCS#12 file,
					// opened with the shared password field.
					_signerCert = X509Cert.getCertificateFromP12(_filePathSigner,"",new StringBuffer(_passWord));
					printMessage("Certificate retreived");
					_signerPubKey = _signerCert.getPublicKey();
					_signerPrKey = X509Cert.getPrivateFromP12(_filePathSigner,"",new StringBuffer(_passWord));
					printMessage("Private key retreived");
				}
			}
			
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			Resultobj.setValue("ErrorMsg", "Error in Read keys from file : "+e.getLocalizedMessage());
		} catch (KeyStoreException e) {
			e.printStackTrace();
			Resultobj.setValue("ErrorMsg", "Error in Read keys from file : "+e.getLocalizedMessage());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Resultobj.setValue("ErrorMsg", "Error in Read keys from file : "+e.getLocalizedMessage());
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			Resultobj.setValue("ErrorMsg", "Error in Read keys from file : "+e.getLocalizedMessage());
		} catch (CertificateException e) {
			e.printStackTrace();
			Resultobj.setValue("ErrorMsg", "Error in Read keys from file : "+e.getLocalizedMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Resultobj.setValue("ErrorMsg", "Error in Read keys from file : "+e.getLocalizedMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Resultobj.setValue("ErrorMsg", "Error in Read keys from file : "+e.getLocalizedMessage());
		}finally {
			// The connection is closed even on failure, and errors from closing are ignored.
			try{closeConnection(_conn);}catch(Exception e){};
		}
		printMessage("Reading the Keys ("+_sysCode+")-  END");

	}	 


	private void readKeyFromHSM(String _sysCode) {
		Connection _conn = null;
		int _partitionSl = 0;
		String _parPwd = "";
		String _labelPrKey = "";
		String _labelCert = "";
		printMessage("HSM - Retreive Keys -  Started");
		try {
				printMessage("Reading the HSM Partition Details");
				PreparedStatement _pstmt = null;
				
				ResultSet _rs = null;
	
				// The entity number is concatenated into the SQL while the system code is a bound
				// parameter.
				_QueryStr = "SELECT NVL(PKISYSCD_PAR_SL,0) PKISYSCD_PAR_SL,PKISYSCD_PAR_PWD,PKISYSCD_PRIV_KEY_LABEL,PKISYSCD_CERT_LABEL FROM PKISYSCD WHERE PKISYSCD_ENTITY_NUM = "+get_entity_num()+" AND PKISYSCD_SYSTEM_CODE = ?";
				
				_conn = openConnection();
	
				_pstmt = _conn.prepareStatement(_QueryStr);
				_pstmt.setString(1, _sysCode);
	
				_rs = _pstmt.executeQuery();

				if (_rs.next()) {
					// NVL makes a missing partition slot read as 0, and the absence of any row
					// also leaves it 0, so both cases fail the check below.
					_partitionSl = _rs.getInt("PKISYSCD_PAR_SL");
					_parPwd = _rs.getString("PKISYSCD_PAR_PWD");
					_labelPrKey = _rs.getString("PKISYSCD_PRIV_KEY_LABEL");
					_labelCert = _rs.getString("PKISYSCD_CERT_LABEL");
				}
				
				if(_partitionSl <= 0){
					Resultobj.setValue("ErrorMsg", "HSM Partition Details not specified, cannot proceed");
					printMessage("HSM Partition Details not specified");
				}
				
				// Login and key lookup run only when no earlier error, including the partition
				// check above, has been recorded.
				if(Check_Result_Status()){
					Security.addProvider(new LunaProvider());
					printMessage("Luna Provider Added");
		
					LunaSlotManager hsm = LunaSlotManager.getInstance();
					printMessage("HSM Slot Manager Instantiated");
					printMessage("HSM Login -  started");
					// Logs in to the partition slot with the password from the PKISYSCD row; the
					// key store below is used only after this login.
					hsm.login(_partitionSl, _parPwd);
					printMessage("HSM Login -  Success");
					
					printMessage("HSM - Loading the LUNA KeyStore");
					KeyStore ks = KeyStore.getInstance("Luna");
					// Loaded with no input stream or password; the key and certificate are then
					// looked up by the labels read from the row.
					ks.load(null, null);
					printMessage("HSM - Luna KeyStore Loaded");

					// The private key is fetched by its label with no key password; a missing
					// label yields null, which is handled below.
					_signerPrKey = (PrivateKey) ks.getKey(_labelPrKey,null);
					_signerCert = (X509Certificate) ks.getCertificate(_labelCert);
					if(_signerCert != null)
						_signerPubKey = _signerCert.getPublicKey();
					
					// The key is checked before the certificate, and the certificate check runs
					// only if no error was set, so the message names the first missing item.
					if(_signerPrKey == null){
						Resultobj.setValue("ErrorMsg", "HSM - Key Details not specified, cannot proceed");
						printMessage("HSM - Key Details not specified for the label - "+_labelPrKey);
					}
					
					if(Check_Result_Status() && _signerCert == null){
						Resultobj.setValue("ErrorMsg", "HSM - Certificate Details not specified, cannot proceed");
						printMessage("HSM - Certificate Details not specified for the label - "+_labelCert);						
					}
					printMessage("HSM - Keys retreived from HSM");
				}

		} catch (Exception e) {
			// Any failure, including a failed login, is recorded in ErrorMsg rather than thrown;
			// readCFMSPrivKeys continues and its caller checks the status.
			Resultobj.setValue("ErrorMsg", "Error in Read key from HSM : "+e.getLocalizedMessage());
			printMessage("Error in Read key from HSM : "+e.getLocalizedMessage());
		}finally {
			try{closeConnection(_conn);}catch(Exception e){};
		}
		printMessage("HSM - Retreive Keys -  Finished");

	}

	
	/*
	 * This method loads the signer certificate and keys from the signer key file
	 */	
	private void getSignerDtls(String _signerSysCd){		
		
		try {
			// Loads only when no signer certificate is present, so a certificate set earlier in
			// the same call is kept.
			if(_signerCert==null)
			{
				_signerCert = X509Cert.getCertificateFromP12(_filePathSigner,"",new StringBuffer(_passWord));
				_signerPubKey = _signerCert.getPublicKey();
				_signerPrKey = X509Cert.getPrivateFromP12(_filePathSigner,"",new StringBuffer(_passWord));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}	
	}	
	 

	/*
	 * This method retrieves certificate and SHA algorithm of verifier
	 */		
	public void getVerifierDtls(String _verifierSysCd){
		
		try {
			// Sets the verifier digest and encryption settings and the verifier public key from
			// the database certificate, when one exists.
			_verifierCert = readCertificate(_verifierSysCd, false);
			
			// Falls back to the verifier PKCS#12 file when the database has no certificate for
			// this system code.
			if(_verifierCert==null)
			{
				_verifierCert = X509Cert.getCertificateFromP12(_filePathVerifier,"",new StringBuffer(_passWord));
				_verifierPubKey = _verifierCert.getPublicKey();
			}
			// The verifier private key always comes from the verifier file; verifyData needs it to
			// unwrap the symmetric key.
			_verifierPrKey = X509Cert.getPrivateFromP12(_filePathVerifier,"",new StringBuffer(_passWord));

		} catch (Exception e) {
			e.printStackTrace();
		}			
	}

	/* 
	 * Method to read certificate of user/system
	 */
	
	private X509Certificate readCertificate(String _sysCode, boolean _isSigner) {
		X509Certificate _tmpCert = null;
		
		Connection _conn = null;
		PreparedStatement _pstmt = null;
		try
		{

			// DECODE maps '1' to SHA-256 and '2' to SHA-512; any other stored value yields null as
			// the algorithm.
			_QueryStr = "SELECT DECODE(PKICERT_MSG_DIGEST_ALG,'1','SHA-256','2','SHA-512') PKICERT_MSG_DIGEST_ALG,PKICERT_SYM_ENC_REQD,PKICERT_SYM_ENC_ALG,PKICERT_CERT_FILE FROM PKICERTUPLD " +
							"WHERE PKICERT_ENTITY_NUM = 1 AND PKICERT_CERT_ENT_TYPE = '1'" +							
							" AND PKICERT_SYSTEM_CODE = ?";

			_conn = openConnection();

			_pstmt = _conn.prepareStatement(_QueryStr);
			_pstmt.setString(1, _sysCode);

			ResultSet _rs1 = null;
			// Execute query
			_rs1 = _pstmt.executeQuery();				
			Blob _certBlob = null;
			
			// Only the first matching row is used.
			if(_rs1.next()) {
				_certBlob = _rs1.getBlob("PKICERT_CERT_FILE");					
			
				// With a null blob no certificate is parsed and no public key is changed, but the
				// algorithm settings below are still read from the row.
				if (_certBlob != null) {
					InputStream inStream = _certBlob.getBinaryStream();
		
					CertificateFactory cf = CertificateFactory.getInstance("X.509"); 
		
					_tmpCert = (X509Certificate) cf.generateCertificate(inStream);
	
					inStream.close();
					// The role flag decides whether the signer or the verifier public key field is
					// overwritten.
					if (_isSigner)
						_signerPubKey = _tmpCert.getPublicKey();
					else
						_verifierPubKey = _tmpCert.getPublicKey();					
				}	
					//Setting the values..
					if(_isSigner)
					{
						_signerSHAAlg = _rs1.getString("PKICERT_MSG_DIGEST_ALG"); 
						_signerSymEncReqd = _rs1.getString("PKICERT_SYM_ENC_REQD"); 
						_signerSymEncAlg = _rs1.getString("PKICERT_SYM_ENC_ALG"); 					
					}else {
						_verifierSHAAlg = _rs1.getString("PKICERT_MSG_DIGEST_ALG"); 
						_verifierSymEncReqd = _rs1.getString("PKICERT_SYM_ENC_REQD"); 
						_verifierSymEncAlg = _rs1.getString("PKICERT_SYM_ENC_ALG"); 					
					}
										
			}
		}catch (Exception e) {
			// All failures leave a generic message in ErrorMsg and return whatever certificate was
			// parsed, possibly null.
			Resultobj.setValue("ErrorMsg", "Error in readCertificate");
		}finally {
			try{closeConnection(_conn);}catch(Exception e){};
		}
		return _tmpCert;
	}	
	

	/**
	 * This method is creating hash string for the actual string. and perform signature verification 
	 * for the hashed string against the encoded value passed from the web(Middleware platform).
	 * 
	 * @param InputoBj - actual value and encoded string passed from web(Middleware platform).
	 * @return Result set (Outputobj)
	 */
	public DTObject verifyPKIFromWeb(DTObject InputoBj) {
		// Hashing is on by default.
		return verifyPKIFromWeb(InputoBj,true);
	}

	/**
	 * This method is having more options to create hash string for the actual string.
	 * if you dont want to do hash the actual string,by passing _hashingReqd as false 
	 * it will use the string passed from the java client(InputoBj) as hashed string. 
	 * 
	 * @param InputoBj - actual value and encoded string passed from web(Middleware platform).
	 * @return Result set (Outputobj)
	 */
	public DTObject verifyPKIFromWeb(DTObject InputoBj, boolean _hashingReqd) {		
		X509Certificate signercert = null;
		X509Certificate _CAcert = null;
		X509CRL _crl = null;
		
		Security.addProvider(new BouncyCastleProvider());
		String _errCode = "";
		String _errMsg = "";
		try {
			String _actualVal = "";
			String _encodedVal = "";
			String _userID = "";
			String _hashingAlg = "";

			_userID = InputoBj.getValue("USER_ID");
			_actualVal = InputoBj.getValue("ACTUAL_VALUE");
			_encodedVal = InputoBj.getValue("ENCODED_VALUE");

			// Besides the certificate, this sets the root CA code, CRL locations and current
			// business date fields that the following steps use.
			signercert = readUserCertificate(_userID);
			
			// Each step runs only if all earlier ones succeeded: the user certificate's CA code
			// selects the CA certificate, then the CRL and hashing algorithm are read.
			if (Check_Result_Status())
				_CAcert = readCACertificate(_rootCACode);

			if (Check_Result_Status())
				_crl = readCRL();
			
			if (Check_Result_Status())
				_hashingAlg = getUserShaAlg();

			if (Check_Result_Status()) {
				byte[] sigbytes = null; // signature bytes
				byte[] _actualBytes = null;
				String _hashval = "";
				
				// With hashing off, the incoming actual value is used as the digest as given.
				if(_hashingReqd)
					_hashval = CreateHash(_actualVal, _hashingAlg);
				else
					_hashval = _actualVal;
				
				// Whether hashed or not, the value's bytes pass through toUnicode before being
				// verified.
				_actualBytes =toUnicode(_hashval.getBytes());
				
				sigbytes = Base64.decode(_encodedVal);
				SignEncDecrypt _signverify = new SignEncDecrypt();

				try {
					// Verifies the signature against the user certificate, the CA certificate and
					// the CRL together.
					_signverify.signVerifyWitPubKey(_actualBytes, sigbytes,	signercert, _CAcert, _crl);
					if((_signverify.get_errorCode()!=null && !_signverify.get_errorCode().trim().equals(""))||!_signverify.get_errorMsg().trim().equals("")){
						
						// A recorded message gives code "4444" with that message; otherwise the
						// recorded code and its text are used, so a code-only failure keeps the
						// library's code.
						if(!_signverify.get_errorMsg().trim().equals("")){
							_errCode = "4444";
							_errMsg = _signverify.get_errorMsg();
						}
						else
						{
							_errCode = _signverify.get_errorCode();
							_errMsg = _signverify.get_errorMsg(_errCode);
						}
						
						// Throwing here sends both failure kinds to the common catch, which logs
						// them and sets ErrorMsg.
						if(!_signverify.get_errorMsg().trim().equals(""))
							throw new Exception(_signverify.get_errorMsg());
						else
							throw new Exception(_signverify.get_errorCode());						
					}
				} catch (Exception e) {
					e.printStackTrace();
					
					// Exceptions raised before any code was set, such as from signVerifyWitPubKey
					// itself, get code "5555" and the exception message.
					if (_errCode.trim().equals(""))
						_errCode = "5555";
			
					if (_errMsg.trim().equals(""))
						_errMsg = e.getMessage();
					
					// Logs a failed status for the user, and sets ErrorMsg so the returned copy
					// shows the failure.
					WriteLogUser(_userID, "F", "2", _errCode, _errMsg);					
					Resultobj.setValue("ErrorMsg", _errMsg);
				}
			}else
			{			
				// A failure while loading certificates, CRL or algorithm is logged with code
				// "9999" and the message already in ErrorMsg.
				_errMsg = Resultobj.getValue("ErrorMsg");
				_errCode = "9999";
				
				WriteLogUser(_userID, "F", "2", _errCode,_errMsg);									 
			}
			
		} catch (Exception e) {
			// Catches errors outside the inner block, including a failing log write from either
			// branch, and replaces the message with a generic one.
			Resultobj.setValue("ErrorMsg","Error in decocodePKIValue");			
		}
		signercert = null;
		// The caller reads the outcome from the ErrorMsg value in this copy of the shared result
		// object.
		return Resultobj.copyofDTO();
	}

	
	/**
	 * This method is creating hash string for the actual string. and perform signature verification 
	 * for the hashed string against the encoded value passed from the web(Middleware platform).
	 * 
	 * @param InputoBj - actual value and encoded string passed from web(Middleware platform).
	 * @return Result set (Outputobj)
	 */
	public DTObject verifyPKIValue(DTObject InputoBj) {		
		X509Certificate signercert = null;
		
		Security.addProvider(new BouncyCastleProvider());

		try {
			String _actualVal = "";
			String _encodedVal = "";
			String _userID = "";

			_actualVal = InputoBj.getValue("ACTUAL_VALUE");
			_encodedVal = InputoBj.getValue("ENCODED_VALUE");
			_userID = InputoBj.getValue("USER_ID");			

			signercert = readUserCertificate(_userID);
			
			if (Check_Result_Status()) {
				byte[] sigbytes = null; // signature bytes
				// Uses the single-argument CreateHash; no algorithm is read from the database
				// here.
				String _hashval = CreateHash(_actualVal);
				sigbytes = Base64.decode(_encodedVal);
				SignEncDecrypt _signverify = new SignEncDecrypt();

				try {
					// Unlike verifyPKIFromWeb, only the user certificate is passed, with no CA
					// certificate or CRL.
					_signverify.signVerifyWitPubKey(_hashval.getBytes(), sigbytes,
							signercert);
					checkVerifyStatus(_signverify);
				} catch (Exception e) {
					e.printStackTrace();
					Resultobj.setValue("ErrorMsg", e.getMessage());
				}
			}
		} catch (Exception e) {
			Resultobj.setValue("ErrorMsg",
					"Error in decocodePKIValue");			
		}
		signercert = null;
		return Resultobj.copyofDTO();
	}
	
	/**
	 * This method is to store actual and encoded values as log and used for reference 
	 * @param dtoobj : contains below things
	 * 
	 * [1] USERID - UserID or system code of the signer
	 * [2] CBD - Current business date
	 * [3] PROGRAM_ID - ProgramID of the transaction inside which signing is done
	 * [4] SOURCE_TABLE - source table keeps information on where signing is invoked
	 * [5] SOURCE_KEY - (Optional) unique record id in the source table
	 * [6] ACTUAL_STR - Actual string which is to signed
	 * [7] SIGNED_STR - Signed string on which signed and encoded is done. its a hashed value of actual string.
	 * [8]FROM_WEB - Optional flag which indicates whether signing is done from 
	 * the front end or not
	 * [9] IN_DATA - Optional input indicates actual data passed for doing signing
	 * 
	 * @throws PanaceaException
	 */
	public void UpdatePKIValues(DTObject dtoobj) throws PanaceaException {
		boolean _fromWeb = false;
		long _maxSl = 0;
		Connection _conn = null;
		String _queryStr = "";
		PreparedStatement _pstmt = null;
		CallableStatement _cstmt = null;
		String _inData = "";
		
		// The key's presence alone, whatever its value, turns on the explicit transaction below.
		if(dtoobj.containsKey("FROM_WEB"))
			_fromWeb = true;
		
		// SOURCE_KEY and SOURCE_TABLE fill each other: if only SOURCE_TABLE "TXN" is given, both
		// become "TXN"; if neither is given, both become "NOT_AVL".
		if(dtoobj.getValue("SOURCE_KEY")==null || dtoobj.getValue("SOURCE_KEY").trim().equals(""))
		{
			if(dtoobj.getValue("SOURCE_TABLE") != null && !dtoobj.getValue("SOURCE_TABLE").trim().equals(""))
				dtoobj.setValue("SOURCE_KEY",dtoobj.getValue("SOURCE_TABLE"));
			else
				dtoobj.setValue("SOURCE_KEY","NOT_AVL");
		}	
		
		if(dtoobj.getValue("SOURCE_TABLE") == null || dtoobj.getValue("SOURCE_TABLE").trim().equals(""))
		{
			if(dtoobj.getValue("SOURCE_KEY")!=null && !dtoobj.getValue("SOURCE_KEY").trim().equals(""))
				dtoobj.setValue("SOURCE_TABLE",dtoobj.getValue("SOURCE_KEY"));
			else
				dtoobj.setValue("SOURCE_TABLE","NOT_AVL");
		}		
			
		if(dtoobj.containsKey("IN_DATA"))
			_inData = dtoobj.getValue("IN_DATA");
		try {
			// With FROM_WEB, auto-commit is off and this method commits or rolls back itself;
			// otherwise the connection's own commit mode applies.
			_conn = openConnection();			
			if (_fromWeb)			
				_conn.setAutoCommit(false);					
			

			// The next serial is the maximum for the same user, date, program, source table and
			// key plus one, or 1 when none exist; existing serials 1 and 2 give 3.
			_queryStr = "SELECT NVL(MAX(PKIENC_DTL_SL),0)+1 MAX_SL FROM PKIENCDATA " +
					"WHERE PKIENC_ENTITY_NUM = "+get_entity_num()+" AND PKIENC_USER_ID = ? AND PKIENC_EFF_DATE = ? AND PKIENC_PGM_ID = ? AND PKIENC_SRC_TABLE = ? AND PKIENC_SRC_KEY = ?";

			_pstmt = _conn.prepareStatement(_queryStr);
			_pstmt.setString(1, dtoobj.getValue("USERID"));
			_pstmt.setTimestamp(2, DateToYYYYMMDD(dtoobj.getValue("CBD")));
			_pstmt.setString(3, dtoobj.getValue("PROGRAM_ID"));
			_pstmt.setString(4, dtoobj.getValue("SOURCE_TABLE"));			
			_pstmt.setString(5, dtoobj.getValue("SOURCE_KEY"));

			ResultSet _rs = _pstmt.executeQuery();

			if (_rs.next()) {
				_maxSl = _rs.getLong("MAX_SL");
			}
			_rs.close();
			_pstmt = null;

			byte[] tmp1 = null;
			byte[] tmp2 = null;

			// A missing ACTUAL_STR or SIGNED_STR fails here, and the catch turns it into a
			// PanaceaException.
			tmp1 = dtoobj.getValue("ACTUAL_STR").getBytes();
			tmp2 = dtoobj.getValue("SIGNED_STR").getBytes();

			InputStream _bis1 = new ByteArrayInputStream(tmp1);
			InputStream _bis2 = new ByteArrayInputStream(tmp2);

			_queryStr = "INSERT INTO PKIENCDATA(PKIENC_ENTITY_NUM,PKIENC_USER_ID,PKIENC_EFF_DATE,PKIENC_PGM_ID,PKIENC_SRC_TABLE,PKIENC_SRC_KEY,PKIENC_DTL_SL,PKIENC_ACTUAL_VAL,PKIENC_ENCODED_VAL,PKIENC_ENTD_ON,PKIENC_IN_DATA)" +
					" VALUES ("+get_entity_num()+",?,?,?,?,?,?,?,?,?,?)";

			_pstmt = _conn.prepareStatement(_queryStr);
			
			_pstmt.setString(1, dtoobj.getValue("USERID"));
			_pstmt.setTimestamp(2, DateToYYYYMMDD(dtoobj.getValue("CBD")));
			_pstmt.setString(3, dtoobj.getValue("PROGRAM_ID"));
			_pstmt.setString(4, dtoobj.getValue("SOURCE_TABLE"));
			_pstmt.setString(5, dtoobj.getValue("SOURCE_KEY"));
			_pstmt.setLong(6, _maxSl);
			// Stream lengths are byte counts of the two values, matching the arrays wrapped by the
			// streams.
			_pstmt.setAsciiStream(7, _bis1, tmp1.length);
			_pstmt.setAsciiStream(8, _bis2, tmp2.length);
			_pstmt.setTimestamp(9, Get_System_Time());
			_pstmt.setString(10,_inData);
			_pstmt.executeUpdate();

			if (_fromWeb){
				_conn.commit();
			}
			
		} catch (Exception e) {
			// Rollback is attempted only in the FROM_WEB transaction; its own failure is ignored
			// so the original error is what gets thrown.
			try {
				if (_fromWeb)
					_conn.rollback();
			} catch (Exception e1) {
			}
			throw new PanaceaException(e.getLocalizedMessage());
		} finally {
			
			try {
				if (_pstmt != null) {
					_pstmt.close();
					_pstmt = null;
				}
				if (_cstmt != null) {
					_cstmt.close();
					_cstmt = null;
				}
				closeConnection(_conn);
			} catch (Exception e) {
			}
		}
	}
	
	/*
	 * Method to retreive recent certificate for the user
	 */
	private X509Certificate readUserCertificate(String _userID) {
		X509Certificate _rtnCert = null;
		
		Connection _conn = null;
		PreparedStatement _pstmt = null;

		// Reset before the query so that, when no row matches, these fields stay empty rather than
		// holding an earlier user's values.
		_rootCACode = "";
		_crlLdapUrl = "";
		_crlHttpUrl = "";
		
		try
		{

			// Picks the user's certificate with the highest serial and joins it to the CA table on
			// CA code; the database also supplies the current business date.
			_QueryStr = "SELECT PKICERT_FILE_NAME,PKICERT_CERT_FILE,PKICERT_CA_CODE,PKICERT_AUTH_ON,PKICERT_IS_REVOKED,PKICERT_REJ_ON," +
					"PKICERTCA_CRL_HTTP_URL,PKICERTCA_CRL_LDAP_URL, TO_CHAR(PKG_PB_GLOBAL.FN_GET_CURR_BUS_DATE("+get_entity_num()+"),'DD-MM-YYYY') CURR_BUS_DATE "+ 
						" FROM PKICERTUPLD,PKICERTCA" +
						" WHERE PKICERTCA_ENTITY_NUM = "+get_entity_num()+" AND PKICERT_ENTITY_NUM = "+get_entity_num()+" AND PKICERT_CERT_ENT_TYPE = 2 " +
						" AND PKICERT_SYSTEM_CODE =' ' and PKICERT_USER_ID = ? and PKICERT_ACC_NUM=0 and PKICERT_CUST_NUM = 0 and PKICERT_ROOT_CA_CODE =' ' " +
						" AND PKICERT_CA_CODE = PKICERTCA_ROOT_CA_CD " +
						" AND PKICERT_SL_NUM = (SELECT MAX(PKICERT_SL_NUM) FROM PKICERTUPLD WHERE PKICERT_ENTITY_NUM = "+get_entity_num()+"  AND PKICERT_CERT_ENT_TYPE = 2 " +
						" AND PKICERT_SYSTEM_CODE =' ' and PKICERT_USER_ID = ? and PKICERT_ACC_NUM=0 and PKICERT_CUST_NUM = 0 and PKICERT_ROOT_CA_CODE =' ' )";

			_conn = openConnection();

			_pstmt = _conn.prepareStatement(_QueryStr);
			_pstmt.setString(1, _userID);
			_pstmt.setString(2, _userID);
			
			ResultSet _rs1 = null;
			// Execute query
			_rs1 = _pstmt.executeQuery();				
			Blob _certBlob = null;
			if(_rs1.next()) {
				_certBlob = _rs1.getBlob("PKICERT_CERT_FILE");
				_rootCACode = _rs1.getString("PKICERT_CA_CODE");
				_crlLdapUrl = _rs1.getString("PKICERTCA_CRL_LDAP_URL");
				_crlHttpUrl = _rs1.getString("PKICERTCA_CRL_HTTP_URL");
				_cbd = _rs1.getString("CURR_BUS_DATE");
				
				// Sets ErrorMsg when the certificate is unauthorised, revoked or rejected, which
				// stops parsing below.
				CheckAuthRejStatus(_userID,_rs1.getString("PKICERT_AUTH_ON"), _rs1.getString("PKICERT_REJ_ON"), _rs1.getString("PKICERT_IS_REVOKED"));
			}else
			{
				Resultobj.setValue("ErrorMsg", "PKI Certificate not tagged for the User : "+_userID);
			}
			
			// The certificate is parsed only when no error was recorded, so a revoked or
			// unauthorised certificate yields null.
			if (Check_Result_Status() && _certBlob != null) {

				InputStream inStream = _certBlob.getBinaryStream();
				
				CertificateFactory cf = CertificateFactory.getInstance("X.509"); 
				_rtnCert = (X509Certificate) cf.generateCertificate(inStream);
				inStream.close();
			}
			
			Check_Result_Status();

		} catch (Exception e) {
			Resultobj.setValue("ErrorMsg", "Error in readCertificate");
		}finally {
			try{closeConnection(_conn);}catch(Exception e){};
		}
		return _rtnCert;
	}	
	
	/**
	 * This method is to check the authorisation and rejection status of certificates based upon
	 * DB values and based upon that helps us in throwing errors.
	 * 
	 * @param _userOrCA
	 * @param _authOn - authorization date if blank its not authorzied
	 * @param _rejOn - rejection date from upload screen
	 * @param _revokedFlag - revoked flag =1 , means its revoked
	 */
	private void CheckAuthRejStatus(String _userOrCA, String _authOn, String _rejOn, String _revokedFlag){
		// Each later check runs only if the earlier ones passed, so only the first failure is
		// reported: a certificate both unauthorised and revoked reports only "not authorised".
		if(_authOn == null || _authOn.trim().equals(""))
			Resultobj.setValue("ErrorMsg", "Certificate (for "+_userOrCA+" ) is not authorised, cannot proceed");
		
		if(Check_Result_Status() && _revokedFlag != null && _revokedFlag.trim().equals("1"))
			Resultobj.setValue("ErrorMsg", "Certificate (for "+_userOrCA+" ) is revoked, cannot proceed");
		
		if(Check_Result_Status() && _rejOn != null && !_rejOn.trim().equals(""))
			Resultobj.setValue("ErrorMsg", "Certificate (for "+_userOrCA+" ) is rejected, cannot proceed");		
	}
	

	/*
	 * This function is to retreive system certificate based upon request
	 */
	private X509Certificate readSystemCertificate(String _sysCode) {
		X509Certificate _rtnCert = null;
		
		Connection _conn = null;
		PreparedStatement _pstmt = null;

		try
		{

			// Picks the newest certificate for the system code by highest serial; the code is
			// bound twice, once for the outer query and once for the subquery.
			_QueryStr = "SELECT PKICERT_FILE_NAME,PKICERT_CERT_FILE FROM PKICERTUPLD " +
					"WHERE PKICERT_ENTITY_NUM = "+get_entity_num()+" AND PKICERT_CERT_ENT_TYPE = 1 " +
					" AND PKICERT_SYSTEM_CODE =? and PKICERT_USER_ID = ' ' and PKICERT_ACC_NUM=0 and PKICERT_CUST_NUM = 0 and PKICERT_ROOT_CA_CODE =' ' " +
					" AND PKICERT_SL_NUM = (SELECT MAX(PKICERT_SL_NUM) FROM PKICERTUPLD WHERE PKICERT_ENTITY_NUM = "+get_entity_num()+"  AND PKICERT_CERT_ENT_TYPE = 1 " +
					" AND PKICERT_SYSTEM_CODE =? and PKICERT_USER_ID = ' ' and PKICERT_ACC_NUM=0 and PKICERT_CUST_NUM = 0 and PKICERT_ROOT_CA_CODE =' ' )";

			_conn = openConnection();

			_pstmt = _conn.prepareStatement(_QueryStr);
			_pstmt.setString(1, _sysCode);
			_pstmt.setString(2, _sysCode);
			
			ResultSet _rs1 = null;
			// Execute query
			_rs1 = _pstmt.executeQuery();				
			Blob _certBlob = null;
			if(_rs1.next()) {
				_certBlob = _rs1.getBlob("PKICERT_CERT_FILE");

			}else
			{
				Resultobj.setValue("ErrorMsg", "PKI Certificate not tagged for the System Code : "+_sysCode);
			}
			
			// Parsing runs only when a row was found and no error is pending.
			if (Check_Result_Status() && _certBlob != null) {

				InputStream inStream = _certBlob.getBinaryStream();
				
				CertificateFactory cf = CertificateFactory.getInstance("X.509"); 
				_rtnCert = (X509Certificate) cf.generateCertificate(inStream);
				inStream.close();
			}

		} catch (Exception e) {
			Resultobj.setValue("ErrorMsg", "Error in readCertificate");
		}finally {
			try{closeConnection(_conn);}catch(Exception e){};
		}
		return _rtnCert;
	}	

	/*
	 * This function is to get the CA chain and validated upto root 
	 */
	private X509Certificate readCACertificate(String _CAsysCode) {
		X509Certificate _rtnCert = null;
		
		Connection _conn = null;
		PreparedStatement _pstmt = null;
		int _caHierLvl = 0;
		String _parentCACode = "";
		try
		{

			// Loads the newest CA certificate for the given root CA code along with its hierarchy
			// level and parent CA code, which drive the upward walk below.
			_QueryStr = "SELECT PKICERT_FILE_NAME,PKICERT_CERT_FILE,NVL(PKICERTCA_HIER_LVL,0) PKICERTCA_HIER_LVL,PKICERT_CA_CODE,PKICERT_AUTH_ON,PKICERT_IS_REVOKED,PKICERT_REJ_ON"+
						" FROM PKICERTUPLD,PKICERTCA"+
						" WHERE PKICERT_ENTITY_NUM = "+get_entity_num()+" AND PKICERTCA_ENTITY_NUM ="+get_entity_num()+" AND PKICERTCA_ROOT_CA_CD = PKICERT_ROOT_CA_CODE AND PKICERT_CERT_ENT_TYPE = 5 " +
						" AND PKICERT_SYSTEM_CODE =' '  and PKICERT_USER_ID = ' ' and PKICERT_ACC_NUM=0 and PKICERT_CUST_NUM = 0 and PKICERT_ROOT_CA_CODE =? " +
						" AND PKICERT_SL_NUM = (SELECT MAX(PKICERT_SL_NUM) FROM PKICERTUPLD WHERE PKICERT_ENTITY_NUM = "+get_entity_num()+"  AND PKICERT_CERT_ENT_TYPE = 5 " +
						" AND PKICERT_SYSTEM_CODE =' ' and PKICERT_USER_ID = ' ' and PKICERT_ACC_NUM=0 and PKICERT_CUST_NUM = 0 and PKICERT_ROOT_CA_CODE =? )";

			_conn = openConnection();

			_pstmt = _conn.prepareStatement(_QueryStr);
			_pstmt.setString(1, _CAsysCode);
			_pstmt.setString(2, _CAsysCode);
			
			ResultSet _rs1 = null;
			// Execute query
			_rs1 = _pstmt.executeQuery();				
			Blob _certBlob = null;
			if(_rs1.next()) {
				_certBlob = _rs1.getBlob("PKICERT_CERT_FILE");
				_parentCACode = _rs1.getString("PKICERT_CA_CODE");
				_caHierLvl = _rs1.getInt("PKICERTCA_HIER_LVL");
				
				// The CA certificate's own authorisation, revocation and rejection are checked
				// before it is parsed.
				CheckAuthRejStatus(_CAsysCode,_rs1.getString("PKICERT_AUTH_ON"), _rs1.getString("PKICERT_REJ_ON"), _rs1.getString("PKICERT_IS_REVOKED"));

			}else
			{
				Resultobj.setValue("ErrorMsg", "PKI CA Certificate not tagged for the CA Code : "+_CAsysCode);
			}
			
			if (Check_Result_Status() && _certBlob != null) {

				InputStream inStream = _certBlob.getBinaryStream();
				
				CertificateFactory cf = CertificateFactory.getInstance("X.509"); 
				_rtnCert = (X509Certificate) cf.generateCertificate(inStream);
				inStream.close();
			}
			
			if(Check_Result_Status())
			{
				PreparedStatement _pstmt1 = null;
				String _tmpCA = "";
				// Walks up the CA chain checking each ancestor's status: level 3 with parent P1
				// loads P1 when i is 3, then P1's parent when i is 2, and stops at 1; the counter
				// is fixed by the first row, and the walk also stops on any error or an empty
				// parent code.
				for(int i=_caHierLvl;i>1 && Check_Result_Status() && (_parentCACode!=null && !_parentCACode.trim().equals(""));i--)
				{						
					_QueryStr = "SELECT PKICERT_FILE_NAME,PKICERT_CERT_FILE,NVL(PKICERTCA_HIER_LVL,0) PKICERTCA_HIER_LVL,PKICERT_CA_CODE,PKICERT_AUTH_ON,PKICERT_IS_REVOKED,PKICERT_REJ_ON "+
								" FROM PKICERTUPLD,PKICERTCA"+
								" WHERE PKICERT_ENTITY_NUM = "+get_entity_num()+" AND PKICERTCA_ENTITY_NUM ="+get_entity_num()+" AND PKICERTCA_ROOT_CA_CD = PKICERT_ROOT_CA_CODE AND PKICERT_CERT_ENT_TYPE = 5 " +
								" AND PKICERT_SYSTEM_CODE =' '  and PKICERT_USER_ID = ' ' and PKICERT_ACC_NUM=0 and PKICERT_CUST_NUM = 0 and PKICERT_ROOT_CA_CODE =? " +
								" AND PKICERT_SL_NUM = (SELECT MAX(PKICERT_SL_NUM) FROM PKICERTUPLD WHERE PKICERT_ENTITY_NUM = "+get_entity_num()+"  AND PKICERT_CERT_ENT_TYPE = 5 " +
								" AND PKICERT_SYSTEM_CODE =' ' and PKICERT_USER_ID = ' ' and PKICERT_ACC_NUM=0 and PKICERT_CUST_NUM = 0 and PKICERT_ROOT_CA_CODE =? )";		

					_pstmt1 = _conn.prepareStatement(_QueryStr);
					_pstmt1.setString(1, _parentCACode);
					_pstmt1.setString(2, _parentCACode);
					_tmpCA = _parentCACode;
					_rs1 = _pstmt1.executeQuery();
					if(_rs1.next()) {
						_parentCACode = _rs1.getString("PKICERT_CA_CODE");
						_caHierLvl = _rs1.getInt("PKICERTCA_HIER_LVL");
						
						// The status message names the CA code that was looked up, saved before
						// the parent code is replaced.
						CheckAuthRejStatus(_tmpCA,_rs1.getString("PKICERT_AUTH_ON"), _rs1.getString("PKICERT_REJ_ON"), _rs1.getString("PKICERT_IS_REVOKED"));
					}else
					{
						Resultobj.setValue("ErrorMsg", "PKI CA Certificate not tagged for the CA Code : "+_parentCACode);
					}
					
					// Each ancestor's statement is closed inside the loop; only the first CA
					// certificate is returned, ancestors are only checked.
					_pstmt1.close();
					_pstmt1 = null;
				}	
			}

		} catch (Exception e) {
			Resultobj.setValue("ErrorMsg", "Error in readCACertificate");
		}finally {
			try{closeConnection(_conn);}catch(Exception e){};
		}
		return _rtnCert;
	}	
	
	/*
	 * This function is to read CRL file from DB
	 */
	private X509CRL readCRL() {
		// The CRL is stored as a row in the certificate table under this fixed CA code and parsed
		// with generateCRL; no row yields a null CRL without an error.
		String _CAsysCode = "NCODECRL";
		X509CRL _rtnCrl = null;
		
		Connection _conn = null;
		PreparedStatement _pstmt = null;		
		try
		{

			_QueryStr = "SELECT PKICERT_FILE_NAME,PKICERT_CERT_FILE FROM PKICERTUPLD " +
					"WHERE PKICERT_ENTITY_NUM = "+get_entity_num()+" AND PKICERT_CERT_ENT_TYPE = 5 " +
					" AND PKICERT_SYSTEM_CODE =' '  and PKICERT_USER_ID = ' ' and PKICERT_ACC_NUM=0 and PKICERT_CUST_NUM = 0 and PKICERT_ROOT_CA_CODE =? " +
					" AND PKICERT_SL_NUM = (SELECT MAX(PKICERT_SL_NUM) FROM PKICERTUPLD WHERE PKICERT_ENTITY_NUM = "+get_entity_num()+"  AND PKICERT_CERT_ENT_TYPE = 5 " +
					" AND PKICERT_SYSTEM_CODE =' ' and PKICERT_USER_ID = ' ' and PKICERT_ACC_NUM=0 and PKICERT_CUST_NUM = 0 and PKICERT_ROOT_CA_CODE =? )";

			_conn = openConnection();

			_pstmt = _conn.prepareStatement(_QueryStr);
			_pstmt.setString(1, _CAsysCode);
			_pstmt.setString(2, _CAsysCode);
			
			ResultSet _rs1 = null;
			// Execute query
			_rs1 = _pstmt.executeQuery();				
			Blob _certBlob = null;
			if(_rs1.next()) {
				_certBlob = _rs1.getBlob("PKICERT_CERT_FILE");
			}
			
			if (Check_Result_Status() && _certBlob != null) {

				InputStream inStream = _certBlob.getBinaryStream();
				
				CertificateFactory cf = CertificateFactory.getInstance("X.509"); 
				_rtnCrl = (X509CRL) cf.generateCRL(inStream);
				inStream.close();
			}

		} catch (Exception e) {
			Resultobj.setValue("ErrorMsg", "Error in readCRL");
		}finally {
			try{closeConnection(_conn);}catch(Exception e){};
		}
		return _rtnCrl;
	}		
	/*
	 * This function is to read SHA algorithm based upon user
	 */
	private String getUserShaAlg() {
		String _rtnStr = "";
		
		Connection _conn = null;
		PreparedStatement _pstmt = null;		
		try
		{

			// No parameters are bound; the first row of the join between system codes and the
			// mapping table gives the algorithm, and values other than '1' or '2' give null.
			_QueryStr = "SELECT DECODE(PKISYSCD_MSG_DIGEST_ALG,'1','SHA-256','2','SHA-512') HASHING_ALG FROM PKISYSCD, PKIMAPSYSCD " +
							"WHERE PKISYSCD_ENTITY_NUM = PKIMAP_ENTITY_NUM AND PKISYSCD_ENTITY_NUM = "+get_entity_num()+" AND PKISYSCD_SYSTEM_CODE = PKIMAP_IND_SYS_CODE";

			_conn = openConnection();

			_pstmt = _conn.prepareStatement(_QueryStr);

			
			ResultSet _rs1 = null;
			// Execute query
			_rs1 = _pstmt.executeQuery();				
			if(_rs1.next()) {
				_rtnStr = _rs1.getString("HASHING_ALG");
			}
			
		} catch (Exception e) {
			Resultobj.setValue("ErrorMsg", "Error in getUserShaAlg");
		}finally {
			try{closeConnection(_conn);}catch(Exception e){};
		}
		return _rtnStr;
	}	

	private String getSystemHashAlg(String _sysCode) {
		String _rtnStr = "";
		
		Connection _conn = null;
		PreparedStatement _pstmt = null;		
		try
		{

			// Same decoding as getUserShaAlg, for one given system code.
			_QueryStr = "SELECT DECODE(PKISYSCD_MSG_DIGEST_ALG,'1','SHA-256','2','SHA-512') HASHING_ALG FROM PKISYSCD " +
							"WHERE PKISYSCD_ENTITY_NUM = "+get_entity_num()+" AND PKISYSCD_SYSTEM_CODE = ?";

			_conn = openConnection();

			_pstmt = _conn.prepareStatement(_QueryStr);

			_pstmt.setString(1, _sysCode);
			
			ResultSet _rs1 = null;
			// Execute query
			_rs1 = _pstmt.executeQuery();				
			if(_rs1.next()) {
				_rtnStr = _rs1.getString("HASHING_ALG");
			}
			
		} catch (Exception e) {
			Resultobj.setValue("ErrorMsg", "Error in getUserShaAlg");
		}finally {
			try{closeConnection(_conn);}catch(Exception e){};
		}
		return _rtnStr;
	}	
	
	private void WriteLogUser(String _userID, String _signStatus, String _certEntType, String _errCode, String _errorMsg) throws Exception
	{
		// Builds the input for logWriting; no SYS_CODE is set, so the system code is written as
		// empty.
		DTObject _outDto = new DTObject();
		_outDto.clearMap();
		
		_outDto.setValue("USER_ID",_userID);	
		_outDto.setValue("ERR_CODE",_errCode);
		_outDto.setValue("ERR_DESC",_errorMsg);
		_outDto.setValue("SIG_STATUS",_signStatus);	
		_outDto.setValue("CERT_ENT_TYPE",_certEntType);
		logWriting(_outDto);
	}
	
	public void logWriting(DTObject dtoobj) throws Exception {
		Connection con = null;
		CallableStatement _cstmt = null;
		String _status = "";
		String _sysCode = "";
		String _certEntType = "";
		String _userId = "";
		String _accNum = "0";
		String _custNum = "0";
		String _errCode = "";
		String _errDesc = "";
		
		try {

			// Every value is optional and defaults to an empty string when its key is absent.
			if(dtoobj.containsKey("SIG_STATUS"))
				_status = dtoobj.getValue("SIG_STATUS");
		
			if(dtoobj.containsKey("CERT_ENT_TYPE"))
				_certEntType = dtoobj.getValue("CERT_ENT_TYPE");
			
			if(dtoobj.containsKey("SYS_CODE"))
				_sysCode = dtoobj.getValue("SYS_CODE");
			
			if(dtoobj.containsKey("USER_ID"))
				_userId = dtoobj.getValue("USER_ID");
			
			// Account and customer numbers fall back to "0" when missing or blank, not only when
			// absent.
			if(dtoobj.containsKey("ACC_NUM") && dtoobj.getValue("ACC_NUM")!=null && !dtoobj.getValue("ACC_NUM").trim().equalsIgnoreCase(""))
				_accNum = dtoobj.getValue("ACC_NUM");
			
			if(dtoobj.containsKey("CUST_NUM") && dtoobj.getValue("CUST_NUM")!=null && !dtoobj.getValue("CUST_NUM").trim().equalsIgnoreCase(""))
				_custNum = dtoobj.getValue("CUST_NUM");
			
			if(dtoobj.containsKey("ERR_CODE"))
				_errCode =  dtoobj.getValue("ERR_CODE");
			
			if(dtoobj.containsKey("ERR_DESC"))
				_errDesc = dtoobj.getValue("ERR_DESC");
			
			con = openConnection();
			// The user ID is passed twice, as the fifth and tenth arguments.
			_cstmt = con.prepareCall("CALL SP_UPD_SIGN_ERROR(?,?,?,?,?,?,?,?,?,?)");
			_cstmt.setString(1, get_entity_num());
			_cstmt.setString(2, _status);
			_cstmt.setString(3, _certEntType);
			_cstmt.setString(4, _sysCode);
			_cstmt.setString(5, _userId);
			_cstmt.setString(6, _accNum);
			_cstmt.setString(7, _custNum);
			_cstmt.setString(8, _errCode);
			_cstmt.setString(9, _errDesc);
			_cstmt.setString(10, _userId);
			_cstmt.executeUpdate();

		} catch (Exception e) {
			// Any failure is rethrown as a plain Exception with only its message.
			throw new Exception(e.getLocalizedMessage());
		} finally {
				
			try {
				// Errors on close, including a null connection when opening failed, are ignored.
				con.close();				
			} catch (Exception e) {
			}
		}
	}		
	

	/**
	 * The verifier PKCS#12 file, used by getVerifierDtls for the private key and as a fallback
	 * certificate.
	 */
	String _filePathVerifier = "D:\\PKI\\verifier.pfx";	
	/**
	 * The signer PKCS#12 file; getSignerDtls reads it as set, while readCFMSPrivKeys replaces it
	 * with the path from the PKICERTPATH row.
	 */
	String _filePathSigner = "D:\\PKI\\signer-private.pfx";	
	/**
	 * A single password field opens both the signer and the verifier files.
	 */
	String _passWord = "CHANGE_ME";
	
	X509Certificate _verifierCert = null;
	/**
	 * Keys shared between the load helpers and the signing and verification methods; each load
	 * overwrites them for the whole instance.
	 */
	PrivateKey _signerPrKey = null;
	PrivateKey _verifierPrKey = null;
	PublicKey _signerPubKey = null;
	PublicKey _verifierPubKey = null;
	
	/**
	 * The signer digest algorithm and symmetric-encryption settings, set by readCertificate when
	 * called for the signer.
	 */
	String _signerSHAAlg = "";
	String _signerSymEncReqd = "";
	String _signerSymEncAlg = "";
	

	String _verifierSHAAlg = "";
	String _verifierSymEncReqd = "";
	String _verifierSymEncAlg = "";
	/**
	 * Set by readUserCertificate and used by verifyPKIFromWeb to choose the CA certificate.
	 */
	String _rootCACode = "";
	
	String _crlHttpUrl = "";	
	String _crlLdapUrl = "";
	String _cbd = "";
	/**
	 * "1" selects HSM keys; the field keeps the last value read, starting at "0".
	 */
	String _hasHSM = "0";

}
