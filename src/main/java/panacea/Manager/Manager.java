/*
 * Shared helpers for data-access code. They carry an entity number and PKI settings, which callers
 * can set directly or let the map in _COLLECTIONobjManager override. They convert dates between
 * dd-mm-yyyy text, dd-MON-yyyy text and Timestamp, escape strings for SQL literals, and open and
 * close JDBC connections looked up through JNDI. set_pki_values reads _pkiEnabled, _srcTablePKI
 * and _srcKeyPKI, so the flag and both source fields must be set before it is called. GetTBAMaxSl
 * opens its own connection with openConnection and closes it with closeConnection, using the
 * entity number from get_entity_num.
 */
package panacea.Manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import panacea.common.ServiceLocator;
import panacea.common.SetJndiConfig;

public class Manager {

	/**
	 * When non-null, this map takes precedence over the plain fields: get_entity_num reads its
	 * ENTITY_NUM entry and get_pki_enabled reads its PKI_ENABLED entry if present.
	 */
	public LinkedHashMap _COLLECTIONobjManager;
		
	// To store entity number
	private String _entityNum = "";
	
	public void set_entity_num(String _entityNum)
	{
		this._entityNum = _entityNum;		
	}
	
	/**
	 * Returns the ENTITY_NUM entry whenever _COLLECTIONobjManager is set, ignoring the value given
	 * to set_entity_num; otherwise returns the stored field, which starts as an empty string.
	 */
	public String get_entity_num()
	{
		if (_COLLECTIONobjManager!=null)
		{
			return _COLLECTIONobjManager.get("ENTITY_NUM").toString();			
		}
		return _entityNum;		
	}	
	
	/**
	 * Table name and key that set_pki_values adds to the additional-data collections before
	 * clearing both.
	 */
	public String _srcTablePKI="";
	public String _srcKeyPKI="";
	public String _pkiEnabled = "";
	public void set_pki_enabled(String _pkiEnabled)
	{
		this._pkiEnabled = _pkiEnabled;
	}
	
	/**
	 * Normalises the flag to "0" or "1": only a PKI_ENABLED entry whose trimmed text is "1"
	 * enables it, so a missing entry, a null or any other text gives "0".
	 */
	public void set_pki_enabled(LinkedHashMap _collObj)
	{			
		_pkiEnabled = "0";
		if (_collObj.containsKey("PKI_ENABLED") && _collObj.get("PKI_ENABLED")!=null)
		{			
			if (_collObj.get("PKI_ENABLED").toString().trim().equals("1"))					
			_pkiEnabled = "1";			
		}
	}
	public String get_pki_enabled()
	{
		if (_COLLECTIONobjManager!=null && _COLLECTIONobjManager.containsKey("PKI_ENABLED"))
		{
			return _COLLECTIONobjManager.get("PKI_ENABLED").toString();		
		}
		return _pkiEnabled;		
	}
	
	/**
	 * When PKI is enabled, appends _srcTablePKI to the ADDN_DATA_VECT vector and maps it to
	 * _srcKeyPKI in the ADDN_DATA_MAP map, reusing collections already in _collObj or creating
	 * them. The source fields are cleared in every case, so each pair is applied once and must be
	 * set again before the next call.
	 */
	public void set_pki_values(LinkedHashMap _collObj)
	{		
		HashMap _addnMap = null;
		if (_pkiEnabled!=null && _pkiEnabled.trim().equals("1"))
		{
			if (_collObj.containsKey("ADDN_DATA_MAP"))
			{
				_addnMap = (HashMap) _collObj.get("ADDN_DATA_MAP");
			}
			else
			{
				_addnMap = new HashMap();
			}
			// A repeated table name replaces its key in the map but is appended again to the
			// vector.
			_addnMap.put(_srcTablePKI, _srcKeyPKI);
			_collObj.put("ADDN_DATA_MAP",_addnMap);
			
			Vector _addnVect = null;
			if (_collObj.containsKey("ADDN_DATA_VECT"))
			{
				_addnVect = (Vector) _collObj.get("ADDN_DATA_VECT");
			}
			else
				_addnVect = new Vector();
			_addnVect.add(_srcTablePKI);
			_collObj.put("ADDN_DATA_VECT",_addnVect);
		}
		_srcTablePKI = "";_srcKeyPKI = "";
	}
	
	
	private DataSource dataSource = null;
	private Connection connDB = null;
	private PreparedStatement prepStmt = null;
	private static final String SQL_QUOTE = "'";
	protected final String NewDataChar = "N";
	protected final String OldDataChar = "O";
	protected final String TableValueSep = "@";

	public Manager() {
		
	}
	
	
	public Timestamp DateToYYYYMMDD(String DateValue) {
		
		return DateToYYYYMMDD(DateValue, "DD-MM-YYYY");
	}
	
	/**
	 * Turns dd-mm-yyyy text, optionally followed from position 11 by a dash-separated time, into
	 * dd-MON-yyyy with a time. For example, "05-03-2021" gives "05-MAR-2021 00:00:00" and
	 * "05-03-2021 10-30-00" gives "05-MAR-2021 10:30:00"; null returns null.
	 */
	public static String DateToDDMonYear (String DDMMYear) {
		String returnstring;
		if(DDMMYear==null)return null;
		String[] month = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
		
		// Fixed offsets: characters 0-1 are the day, 3-4 the month (1-12, used minus one as the
		// index into the names), and 6-9 the year.
		returnstring= DDMMYear.substring(0,2)+"-"+month[Integer.parseInt(DDMMYear.substring(3,5))-1] +"-" + DDMMYear.substring(6,10);
		
		if(DDMMYear.trim().length()<11)
		{        		
			returnstring = returnstring + " 00:00:00";        
			
		}
		else{
			
			try
			{
			returnstring = returnstring + " " + DDMMYear.substring(11).replaceAll("-",":");
			System.out.println(returnstring);
			}
			catch (Exception ex){;}
		}
		
		return returnstring;
	}
	
	/**
	 * With the default DD-MM-YYYY format, "05-03-2021" is reordered to "2021-03-05" and given "
	 * 00:00:00" before parsing. Any other format string leaves the date part as given, so it must
	 * already be year-first. Null or blank input returns null.
	 */
	public Timestamp DateToYYYYMMDD(String DateValue, String dateFormat) {
		if (DateValue == null)
			return null;
		try{
			if (DateValue.trim().equalsIgnoreCase(""))
			return null;
		}
		catch(Exception e){
			
		}
		String OriginalDateValue = DateValue;
		
		if (dateFormat.equalsIgnoreCase("DD-MM-YYYY")){
			
			DateValue = DateValue.substring(6, 10) + "-"
					+ DateValue.substring(3, 5) + "-"
					+ DateValue.substring(0, 2) ;
			
		}
		if (OriginalDateValue.trim().length() < 11){
			DateValue = DateValue + " " + "00:00:00";
		}
		else{
			try{
			DateValue = DateValue  + " " + OriginalDateValue.substring(11).replaceAll("-",":");
			}
			catch (Exception ex){;}
		}
		
		// The pattern ends at minutes and parsing leaves trailing ":ss" unread, so "2021-03-05
		// 10:30:45" yields 10:30 with zero seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:mm");
		Date date = null;
		try {
			date = sdf.parse(DateValue);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		Timestamp RetValue = new Timestamp(date.getTime());
		return RetValue;
	}
	
	/**
	 * Uses the yyyy-mm-dd text that java.sql.Date and Timestamp produce: a java.sql.Date for
	 * 2021-03-05 is padded to "2021-03-05 00:00:00" and returned as "05-03-2021 00:00:00".
	 */
	public String DatetoDDMMYYYY(Date datein){
		if (datein == null)
			return null;
		String DateValue;
		DateValue = datein.toString();	
		
		if (DateValue.trim().length() < 11)
		{        		
			DateValue = DateValue + " " + "00:00:00";
		}
		String LocalValue = DateValue.substring(8, 10) + "-"
				+ DateValue.substring(5, 7) + "-"
				+ DateValue.substring(0, 4) + " " + DateValue.substring(11);
		
		return LocalValue;
	}
	 
	/**
	 * Picks the JNDI name from SetJndiConfig.isHelpJndiConfig and keeps the connection in connDB
	 * as well as returning it. Any failure is rethrown as a plain Exception carrying only the
	 * message.
	 */
	public Connection getHelpConnection() throws Exception {
		try
		{	
	        InitialContext iContext = new InitialContext();
	        if (!SetJndiConfig.isHelpJndiConfig())
	        	dataSource=(DataSource) iContext.lookup("jdbc/middleware/OracleDataSource");
	        else	        		        		        
			dataSource=(DataSource) iContext.lookup("java/OracleDS");		
			connDB = dataSource.getConnection();					
		}
		catch (Exception Excep)
		{
			throw new Exception(Excep.getLocalizedMessage());
		}			
		return connDB;
	}
		
	/**
	 * The caller owns the returned connection and should pass it to closeConnection.
	 */
	public Connection openConnection() throws SQLException {
		try {	        			        		
			dataSource= ServiceLocator.getInstance().getDataSource("jdbc/middleware/OracleDataSource");
			connDB = dataSource.getConnection();	
		    System.out.println("conn o"+": " + connDB.hashCode());
			return connDB;					
		} catch (Exception e) {
			throw new SQLException(e.getLocalizedMessage() );
		}
			
	}
		
	public void closeConnection(Connection conn) throws SQLException {
		try {
			System.out.println("conn c"+": " + conn.hashCode());
		    conn.close();
		    conn = null;			
		} catch (SQLException e) {
			throw new SQLException (e.getLocalizedMessage());
		}
	}
		
	public String dateToString(Date date) {
		return null;
	}
		
	/**
	 * Encodes the Y/N flag, wrapped in single quotes when it goes straight into SQL text.
	 */
	public String booleanToString(boolean b, boolean quote) {
		if (b) {
			return (quote ? "'Y'" : "Y");
		} else {
			return (quote ? "'N'" : "N");
		}
	}
		
	/**
	 * Only an exact "Y" is true; null, "y" and "N" all give false.
	 */
	public boolean stringToBoolean(String s) {
		if ((s != null) && s.equals("Y")) {
			return true;
		}
		return false;
	}
		
	/**
	 * Returns the first character, or a space for null or empty input.
	 */
	public char stringToChar(String s) {
		if (s == null)
			return ' ';
		
		char[] list = s.toCharArray();
		if (list.length > 0) {
		    return list[0];
		} else {
			return ' ';
		}
	}

	public String charToString(char c) {
		char[] list = new char[1];
		list[0] = c;
		return new String(list);
	}
		
	/**
	 * Cuts to maxLen characters, doubles each single quote and optionally wraps the result in
	 * quotes: "it's" gives "it''s", or "'it''s'" with quote set. Null gives "" or "''".
	 */
	public String escapeString(String str, int maxLen, boolean quote) {
		if (str == null) {
			if (quote) return "''";
			else return "";
		}
			
		int strLen = str.length();
		if (strLen > maxLen)  {
			str = str.substring(0, maxLen);
		}
		StringBuffer buf = new StringBuffer(strLen + 20); 
		if (quote) buf.append(SQL_QUOTE);
		int start = 0, end = str.indexOf(SQL_QUOTE);
		while (end != -1) {
			buf.append(str.substring(start, end)).append(SQL_QUOTE).append(SQL_QUOTE);
			start = end;
			if ( start < strLen - 1) {
				start++;
				end = str.indexOf(SQL_QUOTE, start);
			} else end = -1;
		}
		if ( (start < strLen) && (!str.endsWith(SQL_QUOTE)))
		buf.append(str.substring(start));
		if (quote) buf.append(SQL_QUOTE);
		return buf.toString();
	}	
	
	/**
	 * Next free block serial in TBAAUTHDTL: the largest TBADTL_BLOCK_SL for this entity, main key,
	 * entry date, detail serial and table, plus one. When no rows match, NVL turns the empty
	 * maximum into 0, so the result is 1.
	 */
	public long GetTBAMaxSl(String prim_key,Date _entrydate,long dtl_sl,String Table_Name) throws SQLException 
    {                 
		
		//Prepare SQL,PreparedStatment 		
		ResultSet rs = null;
		long maxsl = 0;
		
		Connection _conn = null;
		PreparedStatement _pstmt = null;  
  	 	
        try {
                _conn = openConnection();
                //Get next block serial no from TBAAUTHDTL
                
                StringBuffer _sql = new StringBuffer (
                       "SELECT NVL(MAX(TBADTL_BLOCK_SL),0) + 1 AS MAXSL "
                       + "FROM TBAAUTHDTL " 
		               + " WHERE " 
		               +" TBADTL_ENTITY_NUM = ?"
		               +" "
		               +" AND "
		               +" TBAAUTHDTL.TBADTL_MAIN_PK =? "
		               +"and TBAAUTHDTL.TBADTL_ENTRY_DATE =? "
		               +"and TBAAUTHDTL.TBADTL_DTL_SL =? "		               
		               +"AND TBAAUTHDTL.TBADTL_TABLE_NAME =?");
                _pstmt = _conn.prepareStatement(_sql.toString());
                _pstmt.setString(1,get_entity_num());
                _pstmt.setString(2,prim_key);
                // A null entry date is bound as SQL NULL, which no equality test matches, so the
                // result is then 1.
                if(_entrydate == null)
                _pstmt.setTimestamp(3, null);
                else
                _pstmt.setTimestamp(3,new Timestamp(_entrydate.getTime()));
                _pstmt.setLong(4, dtl_sl);
                _pstmt.setString(5,Table_Name);                
                rs = _pstmt.executeQuery();
                if (rs.next()) {
                        maxsl = rs.getLong(1);
                }
                rs.close();

        } catch (SQLException e) { 
        	           		 
        	// The result set is closed before rethrowing; the statement and connection are closed
        	// in the finally block on every path.
        	if(rs != null)try{rs.close();}catch(Exception ie){;}
        	throw e; 
        }
		finally{if (_pstmt != null) _pstmt.close(); if (_conn != null) closeConnection(_conn);}
        
        return maxsl;

    }
	
	/**
	 * Up to ten decimal places with no trailing zeros: 12.5 gives "12.5" and 3.0 gives "3".
	 */
	protected String FormatDoubleValue(double _inValue)
	{
		DecimalFormat DecimalForm = new DecimalFormat("0.##########");
		DecimalForm.setParseIntegerOnly(true);
		return (DecimalForm.format(_inValue));
	}

	
	
}
