/*
 * Runs named SQL statements on one connection held by the instance, so MakeConnection must come
 * first and CloseConnection last. Each element of params is a vector: element 0 is a key that
 * SQLStmtManager turns into SQL text, and the rest are ParamHolder values bound by setAttribute.
 * Insert_Row and Update_Row run every statement as an update, while ValidateSQL runs each as a
 * query. Failures are rethrown as PanaceaException with the original message.
 */
package panacea.common;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import javax.sql.DataSource;

public class DatabaseManager 
{
	private String strSQL;
	/**
	 * Both are overwritten by each statement, so after a batch they hold only the last statement's
	 * outcome.
	 */
	boolean Row_Available;
	long  Row_Affected;
			
	private DataSource dataSource = null;
	private Connection connDB=null;
	private PreparedStatement prepStmt = null;
			
	public DatabaseManager() 
	{
	}			
	
	public void MakeConnection() throws PanaceaException
	{
		try
		{
			System.out.println("java/OracleDSdubbuku");
			dataSource=ServiceLocator.getInstance().getDataSource("java/OracleDS");
			connDB = dataSource.getConnection();
		}
		catch(Exception e)
		{
			throw new PanaceaException (e.getLocalizedMessage());
		}
	}
	
	public void CloseConnection() throws PanaceaException
	{
		try
		{
			connDB.close();
		}
		catch(Exception e)
		{
			throw new PanaceaException (e.getLocalizedMessage());
		} 
	}
		
	/**
	 * Throws a PanaceaException with no message when the last statement changed no rows; the
	 * earlier statements have already been executed.
	 */
	public void Insert_Row(Vector params)throws PanaceaException
	{	
		Row_Affected = 0;
		//get number of rows affected in each SQL 
		this.executeAllSQLs(params);
		if(Row_Affected==0)
		{
			throw new PanaceaException();
		}
	}
	
	public void Update_Row(Vector params)throws PanaceaException
	{
		Row_Affected = 0;
		//get number of rows affected in each SQL 
		this.executeAllSQLs(params);
		if(Row_Affected==0)
		{
			throw new PanaceaException("Record Not Available for Modification");
		}
	}			
	
	/*Common Method to execute all SQL(s) for Add,Update/Delete Commands and obtain the Rows Affected Value */
	private void executeAllSQLs(Vector params) throws PanaceaException
	{
		Vector sqlParams;
		for(int c=0;c<params.size();c++)
		{
			sqlParams = (Vector)params.get(c);
			try
			{
				strSQL = SQLStmtManager.getInstance().getSQLStatement((String)sqlParams.get(0));				
					
				try
				{
					// The shared statement field is reused for each SQL and closed after each one,
					// whether or not it succeeded.
					prepStmt = connDB.prepareStatement(strSQL);
					for (int i=1;i<sqlParams.size();i++) {
							setAttribute(i,(ParamHolder)sqlParams.elementAt(i));
					}
					Row_Affected = prepStmt.executeUpdate();
					System.out.println("Rows Affected" + Row_Affected);
	 
				}
				finally
				{
					if (prepStmt != null) prepStmt.close();
				}
			}
			catch(Exception e)
			{
	 			throw new PanaceaException (e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Binds at param.getParamIndex(); index is used only in the log line. Codes: S string, B true
	 * only for the text "true", N int with "" as 0, F float, IS stream or BLOB null, D date. Any
	 * other code binds nothing.
	 */
	void setAttribute(int index, ParamHolder param) throws SQLException, IOException 
	{
		System.out.println("Param:"+index+" having value:"+param.getParamObject());
		if (prepStmt == null)
		{
			return;
		}
		

		if (param.getDataType().equals("S")) {
			prepStmt.setString(param.getParamIndex(),(String)param.getParamObject()); 
		} 
		else if (param.getDataType().equals("B")) {
			prepStmt.setBoolean(param.getParamIndex(),(param.getParamObject().toString().equals("true") ? true : false));
		}
		else if (param.getDataType().equals("N")) {
			prepStmt.setInt(param.getParamIndex(),(param.getParamObject().toString().equals("") ? 0: Integer.parseInt((param.getParamObject()).toString())));
		}
		
		else if (param.getDataType().equals("F")) {
			float f = Float.parseFloat((param.getParamObject()).toString());
			prepStmt.setFloat(param.getParamIndex(),f);
		}
		else if (param.getDataType().equals("IS")) {
		      //For BLOB Values - StreamObj  
			  Object StreamObj = param.getParamObject();
			  if (StreamObj == null)
			  {
			        prepStmt.setNull(param.getParamIndex(), Types.BLOB);
			  }
			  else
			  {
			        InputStream is = (InputStream)StreamObj;
                    prepStmt.setBinaryStream(param.getParamIndex(), is);
			  }	                    
        }
		else if (param.getDataType().equals("D")) {
			Object obj = param.getParamObject();
			if (obj instanceof String) {
				String dateStr = (String)obj;
				// dd-mm-yyyy text is reordered into yyyy-mm-dd, so "05-03-2021" becomes
				// "2021-03-05". The literal text "null" binds a null date.
				if (!dateStr.equals("null")) {
					String[] tokens = dateStr.split("-");
					prepStmt.setString(param.getParamIndex(), tokens[2] + "-" + tokens[1] + "-" + tokens[0]);
				} 
				else {
					prepStmt.setDate(param.getParamIndex(), null);
				}
			} 
			else if (obj instanceof Date) {
				prepStmt.setDate(param.getParamIndex(), (Date)obj);
			}
		}
	}
			
	/**
	 * Returns whether the last query in the batch found at least one row; the results of earlier
	 * queries are discarded.
	 */
	public boolean ValidateSQL(Vector params)throws PanaceaException
	{
		Vector sqlParams;
		Row_Available = false;
		for(int c=0;c<params.size();c++)
		{
			sqlParams = (Vector)params.get(c);
			try
			{
				strSQL = SQLStmtManager.getInstance().getSQLStatement((String)sqlParams.get(0));
				System.out.println(strSQL);
						
				System.out.println(sqlParams.size());
				try
				{
					prepStmt = connDB.prepareStatement(strSQL);
					for (int i=1;i<sqlParams.size();i++) {
						System.out.println(sqlParams.elementAt(i));
						setAttribute(i,(ParamHolder)sqlParams.elementAt(i));
					}

					Row_Available = (prepStmt.executeQuery().next());
					System.out.println("I AM HERE ");
					System.out.println(Row_Available);
				}
				finally
				{
					if (prepStmt != null) prepStmt.close();
				}			
			}
			catch(Exception e)
			{
				throw new PanaceaException (e.getLocalizedMessage());
			}
		}	
		
		return Row_Available;				
	}			
}
