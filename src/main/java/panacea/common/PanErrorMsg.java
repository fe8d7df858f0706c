package panacea.common;

/**
 * Common util class for all error messages
 *
 */
public class PanErrorMsg {

	/**
	 * Message for a modification whose row is not found. SUCCESS_FAILURE_KEY is paired with
	 * SUCCESS_VALUE or FAILURE_VALUE.
	 */
	public static final String ROW_NOT_PRESENT = 
		"Record Not Available for Modification";
	/**
	 * A string key for success/failure general messages 
	 */
	public static final String SUCCESS_FAILURE_KEY = "Result";
	/**
	 * A string value for success/failure general messages, indicating success
	 */
	public static final String SUCCESS_VALUE = "SUCCESS";
	/**
	 * A string value for success/failure general messages, indicating failure
	 */
	public static final String FAILURE_VALUE = "FAILURE";


	/**
	 * Constructor as private to prevent object creation
	 */
	private PanErrorMsg() {
		
	}	

	
}
