/*
 * Supplies X.509 CRLs per CA code, keeping the latest one in a static map backed by the PKICRLDATA
 * table. getCRL(String, String, String, String) first asks isCRLDownloaded, which fills the map
 * from the database on a miss and judges freshness by the stored next-update date against the
 * business date. When stale or absent, the CRL is fetched from the HTTP URL, else the LDAP URL,
 * parsed, inserted as a new row with the next download serial, and reread into the map. The CRL
 * found is left in a field read by getCRL(), and getCRL records errors in Resultobj as ErrorMsg
 * instead of throwing.
 */
package lsi.com.pkiutil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;


import oracle.sql.BLOB;

import org.bouncycastle.util.encoders.Base64;

import panacea.common.DTObject;
import panacea.common.DateUtility;

/**
 * This class encapsulates methods for downloading/accessing CRLs from LDAP/HTTP(S) servers and the database
 */
public class PKICRLProcess extends PKIManager {
	/**
	 * Shared by all instances and keyed by CA code; entries are only added or replaced by
	 * readCrlFromDB, so once a CA is loaded it stays cached for the life of the class.
	 */
	private static HashMap<String, PKICRLData> _crlMap = new HashMap<String, PKICRLData>();
	/**
	 * Result of the last getCRL(String, String, String, String) call; reset to null at its start,
	 * so it stays null when nothing could be loaded.
	 */
	private X509CRL _rtnCRL = null;
	
	/**
	 * Method to check whether CRL already downloaded or not
	 * if CRL's next Update date is less then then current bus.date
	 * CRL having old CRL
	 * @param _rootCACode
	 * @param _cbd
	 * @return
	 */
	public  boolean isCRLDownloaded(String _rootCACode, String _cbd){
		
		// A cache miss triggers one database read for the business date; if that finds no row, the
		// check below reports not downloaded.
		if(!_crlMap.containsKey(_rootCACode)){
			readCrlFromDB(_rootCACode, _cbd);
		}
		if (_crlMap.containsKey(_rootCACode)) {
			PKICRLData _crldata = _crlMap.get(_rootCACode);
			String _crlNxtUpld = _crldata.get_crlNxtUpldDate();
			
			// Stale once the business date reaches the next-update date: with next update 15-06
			// and business date 14-06 the cached CRL is used, while on 15-06 a new download is
			// forced.
			if (DateUtility.DateGreaterThanOrEqual(_cbd, _crlNxtUpld))
				return false;
			else
				return true;
		} else
			return false;
	}
	
	/**
	 * Loads the highest-serial row stored for this CA on the business date into the cache, with
	 * both dates formatted DD-MM-YYYY as isCRLDownloaded compares them. Nothing is cached when no
	 * row matches, and an exception leaves the cache untouched and sets ErrorMsg.
	 */
	public void readCrlFromDB(String _rootCa, String _cbd) {

		// Local variable; the field of the same name is not set here.
		X509CRL _rtnCRL = null;
		String _queryStr = "";
		PreparedStatement _pstmt = null;
		Connection _conn = null;
		String _crlEffdate = "";
		String _crlNxtUpld = "";
		try {
			// The subquery repeats the entity, CA and download-date filter, so the CA code and the
			// date are each bound twice.
			_queryStr = "SELECT TO_CHAR(PKICRL_EFF_DATE,'DD-MM-YYYY') PKICRL_EFF_DATE,"
					+ "TO_CHAR(PKICRL_NXT_UPLD_DATE ,'DD-MM-YYYY') PKICRL_NXT_UPLD_DATE,"
					+ "PKICRL_CRL FROM PKICRLDATA WHERE PKICRL_ENTITY_NUM = "
					+ get_entity_num()
					+ " AND PKICRL_CA_CODE = ? AND PKICRL_DWNLD_DATE = ? "
					+ " AND PKICRL_DWNLD_SL = (SELECT MAX(PKICRL_DWNLD_SL) FROM PKICRLDATA"
					+ " WHERE PKICRL_ENTITY_NUM = "
					+ get_entity_num()
					+ " AND PKICRL_CA_CODE = ?"
					+ " AND PKICRL_DWNLD_DATE = ?) ";
			_conn = openConnection();
			_pstmt = _conn.prepareStatement(_queryStr);

			_pstmt.setString(1, _rootCa);
			_pstmt.setTimestamp(2, DateToYYYYMMDD(_cbd));
			_pstmt.setString(3, _rootCa);
			_pstmt.setTimestamp(4, DateToYYYYMMDD(_cbd));

			ResultSet _rs1 = _pstmt.executeQuery();
			// At most one row is read; MAX on the serial makes it the latest download of that day.
			if (_rs1.next()) {
				_crlEffdate = _rs1.getString("PKICRL_EFF_DATE");
				_crlNxtUpld = _rs1.getString("PKICRL_NXT_UPLD_DATE");
				
				InputStream inStream = _rs1.getBinaryStream("PKICRL_CRL");
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				_rtnCRL = (X509CRL) cf.generateCRL(inStream);
				inStream.close();
				
			}
			// Put the CRL into the cache map.
			if (_rtnCRL != null) {
				PKICRLData _crlData = new PKICRLData();
				_crlData.set_crl(_rtnCRL);
				_crlData.set_crlEffDate(_crlEffdate);
				_crlData.set_crlNxtUpldDate(_crlNxtUpld);
				_crlMap.put(_rootCa, _crlData);
			}

		} catch (Exception e) {
			Resultobj.setValue("ErrorMsg", "Error in ReadCRL from DB : "
					+ e.getLocalizedMessage());
			e.printStackTrace();
		} finally {
			try {
				closeConnection(_conn);
			} catch (Exception e) {
			}
		}
	}

	public X509CRL getCRL() {
		return _rtnCRL;
	}
	
	/**
	 * Loads the CRL for the given CA code from the cache/database, or downloads
	 * and stores it when missing or outdated
	 * @param _rootCACode
	 * @param _httpURL
	 * @param _ldapURL
	 * @param _cbd
	 * @return
	 */
	public DTObject getCRL(String _rootCACode, String _httpURL, String _ldapURL, String _cbd ) {
		String _URLStr = "";
		_rtnCRL = null;
		
		try{
		
		if(!isCRLDownloaded(_rootCACode, _cbd)){
			
			// The HTTP URL wins over LDAP when both are non-blank; with neither, no download is
			// attempted and _rtnCRL stays null.
			if (_httpURL != null && !_httpURL.trim().equals("")) {
				_URLStr = _httpURL;
			} else if (_ldapURL != null && !_ldapURL.trim().equals("")) {
				_URLStr = _ldapURL;
			}
			
			if(_URLStr != null && !_URLStr.trim().equals("")){
				// downloadCRL throws on a URL without "://", which the catch below turns into
				// ErrorMsg.
				_rtnCRL = downloadCRL(_URLStr);
			}
			System.out.println(_rtnCRL);
			if (_rtnCRL != null) {
				// Only a successfully parsed CRL is stored; UpdateCRL also refreshes the cache
				// entry.
				UpdateCRL(_rootCACode, _rtnCRL, _cbd);
			}	
		}else{
			// isCRLDownloaded returns true only after finding this key, so the entry is present
			// here.
			PKICRLData _crldata = _crlMap.get(_rootCACode);
			_rtnCRL =_crldata.get_crl();
		}
		
		}catch(Exception e){
			e.printStackTrace();
			Resultobj.setValue("ErrorMsg", "Error in getCRL : "	+ e.getLocalizedMessage());
		}
		// Returns a copy of the shared result object carrying any ErrorMsg; the CRL itself is read
		// afterwards through getCRL().
		return Resultobj.copyofDTO();
	}
	
	/**
	 * Stores a downloaded CRL as a new PKICRLDATA row for the business date and reloads it into
	 * the cache; the insert and the BLOB write share one transaction that is rolled back on any
	 * failure.
	 */
	private void UpdateCRL(String _CAcode, X509CRL _rtncrl, String _cbd){
		
		Date _crlEffDate = null;
		Date _crlNxtUpd = null;
		String _crlEffDate1 = "";
		String _crlNxtUpd1 = "";
		_crlEffDate = _rtncrl.getThisUpdate();
		_crlNxtUpd = _rtncrl.getNextUpdate();
		String _maxSl = "";
		
		Connection _conn = null;
		PreparedStatement _pstmt = null;
		String _queryStr = "";
		
		try {
			// Date.getMonth counts from 0 and getYear from 1900, hence the +1 and +1900 before
			// reformatting to dd-mm-yyyy.
			_crlEffDate1 = _crlEffDate.getDate() + "/"
					+ (_crlEffDate.getMonth() + 1) + "/"
					+ (_crlEffDate.getYear() + 1900);			
			_crlEffDate1 = DateUtility.Get_Date_Format(_crlEffDate1,
					"dd/mm/yyyy", "dd-mm-yyyy");
			_crlNxtUpd1 = _crlNxtUpd.getDate() + "/"
					+ (_crlNxtUpd.getMonth() + 1) + "/"
					+ (_crlNxtUpd.getYear() + 1900);
			_crlNxtUpd1 = DateUtility.Get_Date_Format(_crlNxtUpd1,
					"dd/mm/yyyy", "dd-mm-yyyy");

			// Next serial for this CA and day: with serials 1 and 2 already stored this yields 3,
			// and with none NVL gives 0+1 = 1.
			_queryStr = "SELECT NVL(MAX(PKICRL_DWNLD_SL),0)+1 MAX_SL FROM PKICRLDATA "
					+ "WHERE PKICRL_ENTITY_NUM = "
					+ get_entity_num()
					+ " AND PKICRL_CA_CODE = ? AND PKICRL_DWNLD_DATE = ?";

			_conn = openConnection();
			// Manual commit makes the row and its BLOB content commit together below.
			_conn.setAutoCommit(false);
			_pstmt = _conn.prepareStatement(_queryStr);

			_pstmt.setString(1, _CAcode);
			_pstmt.setTimestamp(2, DateToYYYYMMDD(_cbd));

			ResultSet _rs2 = _pstmt.executeQuery();
			if (_rs2.next()) {
				_maxSl = _rs2.getString("MAX_SL");
			}
			_pstmt = null;
			CallableStatement _cstmt = null;

			// Insert with an empty BLOB and get the locator back to stream the CRL into it
			_queryStr = "BEGIN INSERT INTO PKICRLDATA PKICRLDATA (PKICRL_ENTITY_NUM,PKICRL_CA_CODE,PKICRL_DWNLD_DATE,"
					+ "PKICRL_DWNLD_SL,PKICRL_EFF_DATE,PKICRL_NXT_UPLD_DATE,PKICRL_DWNLD_TIME,"
					+ "PKICRL_CRL) VALUES ("
					+ get_entity_num()
					+ ",?,?,?,?,?,?,EMPTY_BLOB()) RETURN PKICRL_CRL INTO ?; END;";

			// Parameter 7 returns the locator of the empty BLOB just inserted, into which the
			// CRL's DER encoding is then streamed.
			_cstmt = _conn.prepareCall(_queryStr);
			_cstmt.setString(1, _CAcode);
			_cstmt.setTimestamp(2, DateToYYYYMMDD(_cbd));
			_cstmt.setString(3, _maxSl);
			_cstmt.setTimestamp(4, DateToYYYYMMDD(_crlEffDate1));
			_cstmt.setTimestamp(5, DateToYYYYMMDD(_crlNxtUpd1));
			_cstmt.setTimestamp(6, new Timestamp(new Date().getTime()));
			_cstmt.registerOutParameter(7, Types.BLOB);

			_cstmt.execute();

			byte[] tmp1 = _rtncrl.getEncoded();
			OutputStream os = null;
			// Casting to the Oracle BLOB type ties this step to the Oracle JDBC driver.
			BLOB blob1 = (BLOB) _cstmt.getBlob(7);

			os = blob1.getBinaryOutputStream();
			os.write(tmp1);
			os.flush();
			os.close();
			_conn.commit();
			// the cache takes the stored CRL
			readCrlFromDB(_CAcode, _cbd);
		} catch (Exception e) {
			Resultobj.setValue("ErrorMsg", "Error in UpdateCRL : "
					+ e.getLocalizedMessage());
			try{
				// _conn is still null if openConnection failed; the empty catch absorbs that case.
				_conn.rollback();	
			}catch(Exception exp){}
			
			e.printStackTrace();
		} finally {
			try {
				closeConnection(_conn);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Dispatches on the scheme before "://", compared case-insensitively; any other scheme yields
	 * null, and a string without "://" makes substring throw.
	 */
	private X509CRL downloadCRL(String crlDP) throws CertificateException,
	MalformedURLException {
		String protocol = crlDP.substring(0, crlDP.indexOf("://"));
		
		if (protocol.equalsIgnoreCase("ldap")) {
			return ricercaCrlByLDAP(crlDP);	
		} else if (protocol.equalsIgnoreCase("http")) {
			return ricercaCrlByProxyHTTP(new URL(crlDP));	
		} else if (protocol.equalsIgnoreCase("https")) {
			if (initHTTPS())
				return ricercaCrlByProxyHTTPS(new URL(crlDP));
			else
				return null;	
		} else
			return null;
	}

	/**
	 * Looks the URL up through JNDI with the default environment, asking for the
	 * certificateRevocationList attribute, and parses the first value of the first attribute whose
	 * name contains that text. Returns null when the search finds nothing or no such attribute
	 * exists; failures also set ErrorMsg.
	 */
	private X509CRL ricercaCrlByLDAP(String dp) {
		String ldapUrl = dp;
		NamingEnumeration ne = null;
		try {

			// se e' un URL LDAP senza suffisso lo aggiungo
			if (ldapUrl.toLowerCase().indexOf("?certificaterevocationlist") < 0)
				ldapUrl += "?certificaterevocationlist";

			DirContext ctx;

			ctx = new InitialDirContext();

			ne = ctx.search(ldapUrl, "", null);

			if (!ne.hasMore())
				return null;

			ctx.close();

			Attributes attribs = ((SearchResult) ne.next()).getAttributes();

			Attribute a = null;
			NamingEnumeration ae = attribs.getAll();
			while (ae.hasMore()) {
				a = (Attribute) ae.next();
				if (a.getID() != null
						&& a.getID().toLowerCase().indexOf(
								"certificaterevocationlist") != -1) {
					// A value that is not a byte[] makes the cast throw, which the catch reports
					// as ErrorMsg and null.
					return parse((byte[]) a.get(0));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Resultobj.setValue("ErrorMsg", "Error in ricercaCrlByLDAP : "
											+ e.getLocalizedMessage());
			return null;
		}	
		return null;
	}

	/**
	 * Reads the whole response body into memory in 1024-byte chunks, starting with a 102400-byte
	 * buffer that grows as needed, then parses it; any I/O or parse failure yields null with
	 * ErrorMsg set.
	 */
	private X509CRL ricercaCrlByProxyHTTP(URL dp) {
		URLConnection con = null;
		int rd = 0;
		byte[] buff = new byte[1024];
		ByteArrayOutputStream baos = null;
		BufferedInputStream stream = null;

		try {
			con = dp.openConnection();
			con.setDoInput(true);
			stream = new BufferedInputStream(con.getInputStream());
			baos = new ByteArrayOutputStream(10 * 10240);
			while ((rd = stream.read(buff)) != -1)
				baos.write(buff, 0, rd);
			baos.flush();
			return parse(baos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			Resultobj.setValue("ErrorMsg", "Error in ricercaCrlByProxyHTTP : "
											+ e.getLocalizedMessage());
			return null;
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Same as the HTTP reader, but the connection is cast to HttpsURLConnection, so the URL must
	 * use https.
	 */
	private X509CRL ricercaCrlByProxyHTTPS(URL dp) {
		HttpsURLConnection con = null;
		int rd = 0;
		byte[] buff = new byte[1024];
		ByteArrayOutputStream baos = null;
		BufferedInputStream stream = null;
		try {

			con = (HttpsURLConnection) dp.openConnection();
			con.setDoInput(true);
			stream = new BufferedInputStream(con.getInputStream());
			baos = new ByteArrayOutputStream(10 * 10240);
			while ((rd = stream.read(buff)) != -1)
				baos.write(buff, 0, rd);
			baos.flush();

			return parse(baos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			Resultobj.setValue("ErrorMsg", "Error in ricercaCrlByProxyHTTPS : "
											+ e.getLocalizedMessage());
			return null;
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Fetches the default SSLContext, recording any failure under ErrorMsg; returns true on both
	 * paths.
	 */
	private boolean initHTTPS() {
		SSLContext sc = null;

		try {
			sc = SSLContext.getDefault();

		} catch (Exception e) {
			e.printStackTrace();
			Resultobj.setValue("ErrorMsg", "Error in initHTTPS : "+ e.getLocalizedMessage());
		}

		return true;
	}

	/**
	 * parse(byte[] crlEnc)
	 * translate from byte[] to X509CRL
	 * 
	 * @crlEnc byte[]
	 * 
	 * @return X509CRL
	 */
	private X509CRL parse(byte[] crlEnc) throws GeneralSecurityException {
		byte[] crlData;

		// Null input gives null; an invalid CRL makes generateCRL throw to the caller.
		if (crlEnc == null) {
			return null;
		}

		// Accepts Base64 text or raw binary: decoding is tried first and the input bytes are used
		// unchanged if it throws.
		try {
			crlData = Base64.decode(crlEnc);
		} catch (Exception ex) {
			// not base 64.
			crlData = crlEnc;
		}

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509CRL) cf.generateCRL(new ByteArrayInputStream(crlData));
	}
}
