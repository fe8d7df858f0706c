package panacea.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers on date strings; in the formats "mm" is the month
 */
public class DateUtility {

	private static Date parseDate(String _date, String _format) {
		try {
			return new SimpleDateFormat(_format.replace("mm", "MM")).parse(_date);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid date : " + _date, e);
		}
	}

	// true when _date1 is on or after _date2 (both DD-MM-YYYY)
	public static boolean DateGreaterThanOrEqual(String _date1, String _date2) {
		return !parseDate(_date1, "dd-mm-yyyy").before(parseDate(_date2, "dd-mm-yyyy"));
	}

	public static String Get_Date_Format(String _date, String _fromFormat, String _toFormat) {
		return new SimpleDateFormat(_toFormat.replace("mm", "MM")).format(parseDate(_date, _fromFormat));
	}
}
