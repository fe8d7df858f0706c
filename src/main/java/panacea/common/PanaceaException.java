/*
 * Checked exception that keeps its message in its own field for getErrorMessage, which returns
 * null when the no-argument constructor is used.
 */
package panacea.common;

import java.sql.ResultSet;

public class PanaceaException extends Exception {

	ResultSet r1;
	private String strErrMessage = null;

	public PanaceaException()
	{
		super();
	}
	/**
	 * Constructor PanaceaException
	 * @param errMessage
	 */
	public PanaceaException(String errMessage) {
		super(errMessage);
		this.strErrMessage = errMessage;
	}


	/**
	 * Method getErrorMessage
	 * @return String
	 */
	public String getErrorMessage() {
		return strErrMessage;

	}

	
}
