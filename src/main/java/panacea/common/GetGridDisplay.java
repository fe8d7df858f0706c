/*
 * Indexes the rows of the grid loaded through the inherited setXMLFormatProc by the values of
 * chosen unique columns, then reads single cells by that key; getXMLFormat separately escapes XML
 * text. setXMLDisplay must run before GetColumnValue, since it fills the dtoobj map the lookup
 * reads, and each call rebuilds that map.
 */
package panacea.common;

import java.util.StringTokenizer;

public final class GetGridDisplay extends gridXML 
{
    String Xmlstr;
    DTObject dtoobj = new DTObject(); 
    /**
     * 
     * @param ObjName
     * @param Columdesc
     * @param XmlString
     * @param UniqueColumn
     * @throws Exception
     */
    public void setXMLDisplay(String ObjName,String Columdesc,String XmlString,String UniqueColumn)throws Exception
	{
        setXMLFormatProc(ObjName, Columdesc, XmlString);
        getrowValueKey(UniqueColumn);
    }

    // Maps the "|"-joined values of the unique columns of each row to that row's index
    private void getrowValueKey(String Uniquecol)
    {
        
        // Cleared so that keys from an earlier grid cannot remain.
        dtoobj.clearMap();
        for(int index =0 ; index<clientData.getDTDObject(Table_Name).getRowCount() ;index++)
        {
            String indexKey="";
            StringTokenizer stnSQLTokens = new StringTokenizer(Uniquecol,",");
            int i=0;
            while(stnSQLTokens.hasMoreTokens()) 
            {
                try
                {
                    // Column values are joined with "|" in the order given, so Uniquecol "A,B"
                    // with values 10 and X gives the key "10|X"; a column whose read throws adds
                    // nothing, but i still advances.
                    if (i ==0)

                        indexKey = clientData.getDTDObject(Table_Name, index, stnSQLTokens.nextToken());
                    else
                        indexKey = indexKey + "|" + clientData.getDTDObject(Table_Name, index, stnSQLTokens.nextToken());

                }catch(Exception e){}
                i++;
            }
            dtoobj.setValue(indexKey.trim(),String.valueOf(index));
        }
    }
    public String GetColumnValue(String UniqueKey,String ColumnName)
    {
        String str="";
        int w_index = 0;
        // The key is trimmed to match the trimmed keys stored by getrowValueKey; an unknown key
        // yields "".
        if (dtoobj.containsKey(UniqueKey.trim()))
        {
            w_index=Integer.parseInt(dtoobj.getValue(UniqueKey.trim()));
            str = clientData.getDTDObject(Table_Name, w_index, Get_Col_Index(ColumnName));
            return str;
        }else
            return "";
        
    }

    public String getXMLFormat(DTObject DtoObj,String keyName)
    {
        String Columns="";
        Columns=DtoObj.getXMLDTDObject(keyName);

        // & is replaced first so that the & introduced by &lt; and &gt; is not escaped again.
        Columns = Columns.replaceAll("&", "&amp;");
        Columns = Columns.replaceAll("<", "&lt;");
        Columns = Columns.replaceAll(">", "&gt;");
        return Columns;
    }

}
