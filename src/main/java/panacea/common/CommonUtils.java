/*
 * Keeps a class-wide map from program ID to PKI value, with every access synchronized so threads
 * share one map.
 */
package panacea.common;

import java.util.HashMap;

public class CommonUtils {
	
	private static HashMap _pkiPgmMap = new HashMap();
	
	public static synchronized void set_pkiValue(String _pgmID, String _pkiValue)
	{
		_pkiPgmMap.put(_pgmID,_pkiValue );	
	}

	public static synchronized String get_pkiValue(String _pgmID)
	{
		String _rtnStr = "";
		if (_pkiPgmMap.containsKey(_pgmID) && _pkiPgmMap.get(_pgmID) != null)
		{
			_rtnStr = _pkiPgmMap.get(_pgmID).toString();
		}
		return _rtnStr;
	}
	
	/**
	 * True once an ID has been stored, even if its value is null, whereas get_pkiValue then
	 * returns "".
	 */
	public static synchronized boolean isPkiValueAssigned(String _pgmID)
	{
		return _pkiPgmMap.containsKey(_pgmID);
	}

}
