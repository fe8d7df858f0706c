/*
 * Holds string values by key and named tables of grid rows, and moves a table's rows in and out of
 * the grid's XML. Every table method goes through getDTDObject, which creates a table the first
 * time its name is used, so a table lookup does not return null. Column names are kept apart from
 * row cells and are read only by the by-name cell lookup; loading XML fills the rows and leaves
 * the columns as they were.
 */
package panacea.common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Data transfer object: string values by key, and named tables of grid rows
 * loaded from and given back as the web grid's XML
 * (&lt;rows&gt;&lt;row id="1"&gt;&lt;cell&gt;A&lt;/cell&gt;...&lt;/row&gt;...&lt;/rows&gt;).
 */
public class DTObject {

	private HashMap<String, String> _valueMap = new HashMap<String, String>();
	private HashMap<String, DTDObject> _tableMap = new HashMap<String, DTDObject>();

	/**
	 * A named table of grid rows with its column names
	 */
	public static class DTDObject {
		private List<String> _columns = new ArrayList<String>();
		/**
		 * Each row is its own array, sized by the cells it was loaded with, so rows need not match
		 * the column count or each other.
		 */
		private List<String[]> _rows = new ArrayList<String[]>();

		public int getRowCount() {
			return _rows.size();
		}
	}

	public void clearMap() {
		_valueMap.clear();
		_tableMap.clear();
	}

	public void setValue(String _key, String _value) {
		_valueMap.put(_key, _value);
	}

	public String getValue(String _key) {
		return _valueMap.get(_key);
	}

	public boolean containsKey(String _key) {
		return _valueMap.containsKey(_key);
	}

	public DTObject copyofDTO() {
		DTObject _rtnObj = new DTObject();
		_rtnObj._valueMap.putAll(_valueMap);
		for (String _tableName : _tableMap.keySet()) {
			// Tables are rebuilt with cloned row arrays, so changing a cell in the copy leaves the
			// original's rows as they were; the cells are immutable strings and can be shared.
			DTDObject _table = _rtnObj.getDTDObject(_tableName);
			_table._columns.addAll(_tableMap.get(_tableName)._columns);
			for (String[] _row : _tableMap.get(_tableName)._rows)
				_table._rows.add(_row.clone());
		}
		return _rtnObj;
	}

	/**
	 * A plain read also adds an empty table under an unknown name, and that table then shows up in
	 * copies.
	 */
	public DTDObject getDTDObject(String _tableName) {
		if (!_tableMap.containsKey(_tableName))
			_tableMap.put(_tableName, new DTDObject());
		return _tableMap.get(_tableName);
	}

	public void addColumn(String _tableName, int _colIndex, String _colName) {
		List<String> _columns = getDTDObject(_tableName)._columns;
		// Pads with empty names up to the index: on a table with no columns, addColumn(t, 2,
		// "AMT") gives ["", "", "AMT"].
		while (_columns.size() <= _colIndex)
			_columns.add("");
		_columns.set(_colIndex, _colName);
	}

	public String getDTDObject(String _tableName, int _rowIndex, int _colIndex) {
		return getDTDObject(_tableName)._rows.get(_rowIndex)[_colIndex];
	}

	public String getDTDObject(String _tableName, int _rowIndex, String _colName) {
		List<String> _columns = getDTDObject(_tableName)._columns;
		for (int i = 0; i < _columns.size(); i++) {
			// The match ignores case and the first one wins; the name only picks the index, so the
			// row must still have a cell at that position.
			if (_columns.get(i).equalsIgnoreCase(_colName))
				return getDTDObject(_tableName, _rowIndex, i);
		}
		throw new IllegalArgumentException("Column not found : " + _colName);
	}

	public void setXMLDTDObject(String _tableName, String _xmlString) throws Exception {
		List<String[]> _rows = getDTDObject(_tableName)._rows;
		// The rows are dropped before parsing, so a document that fails to parse leaves the table
		// empty.
		_rows.clear();
		DocumentBuilderFactory _factory = DocumentBuilderFactory.newInstance();
		_factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		NodeList _rowList = _factory.newDocumentBuilder()
				.parse(new InputSource(new StringReader(_xmlString))).getElementsByTagName("row");
		for (int i = 0; i < _rowList.getLength(); i++) {
			// Cells are taken in document order, and the row's id attribute is not read.
			NodeList _cells = ((Element) _rowList.item(i)).getElementsByTagName("cell");
			String[] _row = new String[_cells.getLength()];
			for (int j = 0; j < _row.length; j++)
				_row[j] = _cells.item(j).getTextContent();
			_rows.add(_row);
		}
	}

	public String getXMLDTDObject(String _tableName) {
		StringBuffer _xml = new StringBuffer("<rows>");
		List<String[]> _rows = getDTDObject(_tableName)._rows;
		for (int i = 0; i < _rows.size(); i++) {
			_xml.append("<row id=\"").append(i + 1).append("\">");
			for (String _cell : _rows.get(i))
				_xml.append("<cell>").append(_cell.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
						.append("</cell>");
			_xml.append("</row>");
		}
		return _xml.append("</rows>").toString();
	}
}
