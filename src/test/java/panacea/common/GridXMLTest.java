/*
 * Checks three grid helpers that read a rows/row/cell XML string. GetGridDisplay finds a cell by a
 * joined key and a column name, DTObject stores XML under a name and escapes it through
 * getXMLFormat, and gridXML reads cells by row index.
 */
package panacea.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GridXMLTest {

	static final String ROWS = "<rows><row id=\"1\"><cell>100</cell><cell>01</cell><cell>Ann &amp; Co</cell></row>"
			+ "<row id=\"2\"><cell>100</cell><cell>02</cell><cell>Bob</cell></row></rows>";

	@Test
	public void gridDisplayLooksUpByUniqueKeyAndColumn() throws Exception {
		GetGridDisplay grid = new GetGridDisplay();
		// The key columns ACNO,BRANCH join with "|", so row 2 is found as "100|02".
		grid.setXMLDisplay("ACCOUNTS", "ACNO,BRANCH,NAME", ROWS, "ACNO,BRANCH");
		assertEquals("Bob", grid.GetColumnValue("100|02", "NAME"));
		// Spaces around the key and a lower-case column name still match, and the &amp; entity
		// comes back decoded.
		assertEquals("Ann & Co", grid.GetColumnValue(" 100|01 ", "name"));
		// A key with no matching row gives an empty string, not null.
		assertEquals("", grid.GetColumnValue("100|03", "NAME"));
		assertEquals(2, grid.getRowcount());
	}

	@Test
	public void xmlFormatEscapesTheRows() throws Exception {
		DTObject dto = new DTObject();
		dto.setXMLDTDObject("ACCOUNTS", ROWS);
		assertEquals(ROWS, dto.getXMLDTDObject("ACCOUNTS"));
		// a copy's tables are its own
		dto.copyofDTO().setXMLDTDObject("ACCOUNTS", "<rows/>");
		assertEquals(ROWS, dto.getXMLDTDObject("ACCOUNTS"));
		// & is replaced first so that the &lt; and &gt; added later are not escaped a second time;
		// "Ann &amp; Co" becomes "Ann &amp;amp; Co".
		assertEquals(ROWS.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"),
				new GetGridDisplay().getXMLFormat(dto, "ACCOUNTS"));
	}

	@Test
	public void setXMLFormatTakesItsColumnsFromTheSQLStmtManager() throws Exception {
		gridXML grid = new gridXML();
		grid.setXMLFormat("ACCOUNTS", "panacea.common", ROWS);
		// No column list is passed here, so NAME and BRANCH resolve through the ACCOUNTS token and
		// the package; row indexes start at 0.
		assertEquals("Ann & Co", grid.GetValue(0, "NAME"));
		assertEquals("02", grid.GetValue(1, "BRANCH"));
		assertEquals(2, grid.getRowcount());
		gridXML noColumns = new gridXML();
		noColumns.setXMLFormat("NO_COLUMN_LIST", "panacea.common", ROWS);
		// A token without a column list yields no rows.
		assertEquals(0, noColumns.getRowcount());
	}
}
