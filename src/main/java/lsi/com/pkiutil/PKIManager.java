package lsi.com.pkiutil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import panacea.Manager.Manager;
import panacea.common.DTObject;
import panacea.common.PanaceaException;

public class PKIManager extends Manager {

	protected DTObject Resultobj = new DTObject(); // contains all the results

	protected static final String ErrorKey = "ErrorMsg"; // key for getting
															// error message

	protected String _QueryStr;

	boolean _debug = true;

	/**
	 * @see Manager#get_entity_num()
	 */
	@Override
	public String get_entity_num() {
		return "1";
	}

	// Clears the Result Object through the clearMap function and resets the
	// error message to empty.
	public void Init_ResultObj() {
		Resultobj.clearMap();
		Resultobj.setValue(ErrorKey, "");
	}

	// This function is used to Check if the Result object contains valid data or
	// not. It returns true if no error message is set, else it returns false.
	protected boolean Check_Result_Status() {
		// A missing error key counts as success, and so does a message that is blank after
		// trimming.
		if (Resultobj.containsKey(ErrorKey)) {
			return (Resultobj.getValue(ErrorKey).trim().equalsIgnoreCase("")) ? true : false;
		} else {
			return true;
		}
	}

	/**
	 * Function which converts a byte array of to an array of unicodes(simply sets 0
	 * as second byte) returns the modified byte array
	 * 
	 */
	public static byte[] toUnicode(byte[] bytes) {
		// Each input byte becomes two, the byte then a zero, so {0x41, 0x42} gives {0x41, 0x00,
		// 0x42, 0x00}.
		byte[] ucbytes = new byte[2 * bytes.length];
		for (int j = 0; j < bytes.length; j++) {

			ucbytes[2 * j] = bytes[j];
			ucbytes[(2 * j) + 1] = 0;
		}
		return ucbytes;
	}

	/**
	 * Method to generate a SHA hash using the algorithm specified by hash alg
	 * 
	 */
	public static String CreateHash(String plainText, String _hashAlg) {
		String _rtnStr = "";
		try {
			MessageDigest md = MessageDigest.getInstance(_hashAlg);
			md.update(plainText.getBytes());
			byte[] mb = md.digest();
			String out = "";

			for (int i = 0; i < mb.length; i++) {
				// A negative byte sign-extends, so -85 gives "ffffffab". Padding and then keeping
				// the last two characters turn that into "ab" and 5 into "05".
				String s = Integer.toHexString(mb[i]);
				while (s.length() < 2) {
					s = "0" + s;
				}
				s = s.substring(s.length() - 2);
				out += s;

			}
			_rtnStr = out;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// This is an empty string when the algorithm is unknown, otherwise two hex characters per
		// digest byte.
		return _rtnStr;
	}

	public static String CreateHash(String plainText) {
		// SHA-512 yields 128 hex characters.
		return PKIManager.CreateHash(plainText, "SHA-512");
	}

	public Timestamp Get_System_Time() throws PanaceaException {
		Timestamp sys_date_time = null;
		ResultSet rs = null;
		Connection _conn = null;
		PreparedStatement _pstmt = null;
		try {
			_conn = openConnection();
			// The date is the current business date for this entity, while the time of day comes
			// from the database clock.
			_pstmt = _conn
					.prepareStatement("SELECT TO_DATE(TRIM(TO_CHAR(PKG_PB_GLOBAL.FN_GET_CURR_BUS_DATE (" + get_entity_num()
							+ "),'DD-MON-YYYY')) || ' ' || TO_CHAR(SYSDATE,'HH24:MI:SS') ,'DD-MON-YYYY HH24:MI:SS') FROM DUAL");
			try {
				rs = _pstmt.executeQuery();
				if (rs.next()) {
					sys_date_time = rs.getTimestamp(1);
				}
				rs.close();
			} catch (SQLException e) {
				if (rs != null)
					try {
						rs.close();
					} catch (Exception ignore) {
					}
				throw new PanaceaException(e.getLocalizedMessage());
			}
		} catch (SQLException e) {
			if (_pstmt != null) // close it before throwing exc
				try {
					_pstmt.close();
				} catch (SQLException ignore) {
					// ignore as we hardly can do anything at this point.Just close
				}
			throw new PanaceaException(e.getLocalizedMessage());
		} finally {
			if (_pstmt != null)// close the sql statement if not already closed
				try {
					_pstmt.close();
				} catch (Exception ignore) {
				}
			if (_conn != null) {
				try {
					closeConnection(_conn);
				} catch (Exception e) {

				}
			}
		}

		// This is null when the query returns no row.
		return sys_date_time;
	}

	public void printMessage(String _inMsg) {
		if (_debug)
			System.out.println(_inMsg);
	}
}
