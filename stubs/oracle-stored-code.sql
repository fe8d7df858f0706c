-- Stand-in for the Oracle schema's own stored code, for H2 in Oracle mode (run after schema.sql):
-- PKG_PB_GLOBAL.FN_GET_CURR_BUS_DATE gives today as the current business date, and
-- SP_UPD_SIGN_ERROR writes its arguments as a row of the sign-error log PKISIGNERRLOG.

CREATE SCHEMA IF NOT EXISTS PKG_PB_GLOBAL;

CREATE ALIAS PKG_PB_GLOBAL.FN_GET_CURR_BUS_DATE AS $$
java.sql.Date currBusDate(int entityNum) {
    return java.sql.Date.valueOf(java.time.LocalDate.now());
}
$$;

CREATE TABLE PKISIGNERRLOG (
  ENTITY_NUM VARCHAR2(4), SIGN_STATUS VARCHAR2(1), CERT_ENT_TYPE VARCHAR2(1), SYS_CODE VARCHAR2(20),
  USER_ID VARCHAR2(20), ACC_NUM VARCHAR2(14), CUST_NUM VARCHAR2(12), ERR_CODE VARCHAR2(10),
  ERR_DESC VARCHAR2(1000), ENTD_BY VARCHAR2(20), ENTD_ON DATE DEFAULT SYSDATE
);

CREATE ALIAS SP_UPD_SIGN_ERROR AS $$
void updSignError(java.sql.Connection conn, String entityNum, String status, String certEntType, String sysCode,
        String userId, String accNum, String custNum, String errCode, String errDesc, String entdBy)
        throws java.sql.SQLException {
    try (java.sql.PreparedStatement ps = conn.prepareStatement("INSERT INTO PKISIGNERRLOG (ENTITY_NUM, SIGN_STATUS,"
            + " CERT_ENT_TYPE, SYS_CODE, USER_ID, ACC_NUM, CUST_NUM, ERR_CODE, ERR_DESC, ENTD_BY)"
            + " VALUES (?,?,?,?,?,?,?,?,?,?)")) {
        String[] values = {entityNum, status, certEntType, sysCode, userId, accNum, custNum, errCode, errDesc, entdBy};
        for (int i = 0; i < values.length; i++)
            ps.setString(i + 1, values[i]);
        ps.executeUpdate();
    }
}
$$;
