/*
 * Loads rows for one table from an XML string into a DTObject, using a comma-separated string that
 * a package's SQLStmtManager returns for that table name. setXMLFormat fetches that string by
 * reflection and passes it to setXMLFormatProc, which splits it into column names, registers each
 * by index and then hands the XML over. GetValue, Get_Col_Index and getRowcount read Table_Name
 * and columnDef, so setXMLFormatProc must have run first.
 */
package panacea.common;

import java.lang.reflect.Method;
import java.util.StringTokenizer;

public class gridXML {

  String Table_Name = "";
  String Pkg_Name = "";
  String Token_name = "";
  String[] columnDef = null;
  private int w_index;

  private DTObject dtoobj = new DTObject();

  DTObject clientData = new DTObject();
  StringBuffer tagValueBuf=new StringBuffer();

  /**
   * Names match ignoring case, and an unknown name returns 0, so it reads the first column rather
   * than failing.
   */
  public int Get_Col_Index(String Col_Name) {
    for (int i = 0; i < columnDef.length; i++) {
      if (columnDef[i].equalsIgnoreCase(Col_Name)) {
        return i;
      }
    }
    return 0;
  }

  public String GetValue(int RowIndex, String ColumnName) {
    return clientData.getDTDObject(Table_Name, RowIndex, Get_Col_Index(ColumnName));
  }

  // Fetches the column list for Table_Name from the package's SQLStmtManager via reflection
  public String Get_key_Value() {
    Class sqlStmtClass = null;
    Object sqlStmtObject = null;
    Method getDataMethod = null;
    Class[] parameterTypes = {String.class};
    Object[] params = {Table_Name};
    String sqlStmtClassName = null;
    String sqlStmt = null;
    Class[] noParamTypes = new Class[0];
    Object[] noParams = new Object[0];

    // With Pkg_Name "panacea.x", this looks up the class "panacea.x.SQLStmtManager". Each step
    // below swallows its failure and leaves a null for the next step, so any failure returns null.
    sqlStmtClassName = new StringBuffer(Pkg_Name).append(".").append(
      "SQLStmtManager").toString();
    try {
      sqlStmtClass = Class.forName(sqlStmtClassName);
    }catch (ClassNotFoundException e) {}

    try {
      getDataMethod = sqlStmtClass.getDeclaredMethod("getInstance",
                                                       noParamTypes);
    }catch (Exception e) {}
    try {
      // Method.invoke ignores the receiver for a static method, so the Class object passed here
      // only works if getInstance is static.
      sqlStmtObject = getDataMethod.invoke(sqlStmtClass.getClass(),
                                            noParams);
    }catch (Exception e) {}
    try {
      getDataMethod = sqlStmtClass.getDeclaredMethod("getSQLStatement",
          parameterTypes);
    }catch (Exception e) {}
    try {
      sqlStmt = (String) getDataMethod.invoke(sqlStmtObject,
                                              params);
    }catch (Exception e) {}

    return sqlStmt;

  }

  public void setXMLFormat(String Table_Name1, String Pkg_Name1, String XmlString) throws
      Exception {
    this.Table_Name = Table_Name1;
    this.Pkg_Name = Pkg_Name1;
    this.Token_name = Get_key_Value();
    setXMLFormatProc(this.Table_Name, this.Token_name, XmlString);
  }

 public void setXMLFormatProc(String Table_Name1, String Token_name1,
                               String XmlString) throws Exception {

    this.Table_Name=Table_Name1;

    // An empty string returns before columnDef or the XML is set, so any previous columns stay in
    // place.
    if (Token_name1.equalsIgnoreCase("")) {
      return;
    }
    StringTokenizer stnSQLTokens = new StringTokenizer(Token_name1, ",");

    int i = 0;
    // StringTokenizer skips empty tokens, so "A,,B" yields two columns.
    columnDef = new String[stnSQLTokens.countTokens()];
    while (stnSQLTokens.hasMoreTokens()) {
      try {
        columnDef[i] = stnSQLTokens.nextToken();
        i++;
        // i is already incremented, so i - 1 is the slot just filled: "NAME,AGE" registers NAME at
        // 0 and AGE at 1.
        clientData.addColumn(Table_Name1, i - 1, columnDef[i - 1]);
      } catch (Exception e) {
        System.out.println(e.getMessage());
      }
    }
    clientData.setXMLDTDObject(Table_Name1, XmlString);
  }


  public int getRowcount(){
    w_index=clientData.getDTDObject(Table_Name).getRowCount();
    return w_index;
  }

}
