package lsi.com.pkiutil;

import java.security.cert.X509CRL;

/**
 * One cached CRL with its effective and next-update dates, which readCrlFromDB stores as
 * DD-MM-YYYY strings. The dates start empty and the CRL starts null until they are set.
 */
public class PKICRLData {

	private String	 _crlEffDate = "" ;
	private String	 _crlNxtUpldDate = "" ;
	private X509CRL _crl = null ;
	

	/**
	 * getter for _crlEffDate
	 * @return
	 */
	public String get_crlEffDate() {
		return _crlEffDate;
	}

	/**
	 * setter for _crlEffDate
	 * @param effDate
	 */
	public void set_crlEffDate(String effDate) {
		_crlEffDate = effDate;
	}

	/**
	 * getter for _crlNxtUpldDate
	 * @return
	 */
	public String get_crlNxtUpldDate() {
		return _crlNxtUpldDate;
	}

	/**
	 * setter for _crlNxtUpldDate
	 * @param nxtUpldDate
	 */
	public void set_crlNxtUpldDate(String nxtUpldDate) {
		_crlNxtUpldDate = nxtUpldDate;
	}

	/**
	 * getter for _crl
	 * @return
	 */
	public X509CRL get_crl() {
		return _crl;
	}

	/**
	 * setter for _crl
	 * @param _crl
	 */
	public void set_crl(X509CRL _crl) {
		this._crl = _crl;
	}
}
