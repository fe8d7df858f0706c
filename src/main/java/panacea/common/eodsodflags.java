package panacea.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import panacea.Manager.Manager;

/**
 * Class to call the package PKG_EODSOD_FLAGS for EOD/SOD process...
 */
public class eodsodflags extends Manager {
  private String errorMsg = "";

  public String getErrorMsg() {
    return errorMsg;
  }

  public void setErrorMsg(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  /** Method to execute the package to start/stop the Eod or Sod or Day Change processes.
  * * It takes a call to the PKG_EODSOD_FLAGS to execute the Stored Procedures.
  * @param _Userid String object containing the user-id
  * @param _ProcessName String object containing the Process name
  * @param _Currentdate String object containing the current date
  * @param _Previousdate String object containing the previous date
  * @param _Sodeodflag String object containing the eod/sod/day change flag
  * @param _condb Connection object to obtain a DB connection
  */
  public void startProcess(String _Userid, String _ProcessName,
                           String _Currentdate, String _Previousdate,
                           String _Sodeodflag, Connection _condb) {
    PreparedStatement _Stmt = null;
    // Reset on every call, so an empty message afterwards means the block ran without
    // SQLException. The message does not carry the database error text.
    errorMsg = "";

    // Values are passed as bind parameters
    StringBuffer sqlBuffer = new StringBuffer(" BEGIN ");

    sqlBuffer.append("PKG_EODSOD_FLAGS.PV_USER_ID := ");
    sqlBuffer.append("?");
    sqlBuffer.append(";");

    sqlBuffer.append("PKG_EODSOD_FLAGS.PV_PROCESS_NAME := ");
    sqlBuffer.append("?");
    sqlBuffer.append(";");

    sqlBuffer.append("PKG_EODSOD_FLAGS.PV_CURRENT_DATE := ");
    // Both date strings must be in day-month-four-digit-year form, or TO_DATE fails and only
    // errorMsg is set.
    sqlBuffer.append("TO_DATE(").append("?");
    sqlBuffer.append(",").append(
        "'DD-MM-YYYY')");
    sqlBuffer.append(";");

    sqlBuffer.append("PKG_EODSOD_FLAGS.PV_PREVIOUS_DATE := ");
    sqlBuffer.append("TO_DATE(").append("?");
    sqlBuffer.append(",").append(
        "'DD-MM-YYYY')");
    sqlBuffer.append(";");

    sqlBuffer.append("PKG_EODSOD_FLAGS.PV_EODSODFLAG := ");
    sqlBuffer.append("?");
    sqlBuffer.append(";");

    sqlBuffer.append("PKG_EODSOD_FLAGS.PV_ERROR_MSG := ");
    // PV_ERROR_MSG gets a one-space literal rather than a placeholder, so the block has exactly
    // five bind parameters.
    sqlBuffer.append("'").append(" ").append("'");
    sqlBuffer.append(";");

    sqlBuffer.append(" END ;");

    try {
      _Stmt = _condb.prepareStatement(sqlBuffer.toString());
      // Indexes follow placeholder order: user id, process name, current date, previous date,
      // flag.
      _Stmt.setString(1, _Userid);
      _Stmt.setString(2, _ProcessName);
      _Stmt.setString(3, _Currentdate);
      _Stmt.setString(4, _Previousdate);
      _Stmt.setString(5, _Sodeodflag);

      // The connection belongs to the caller and is neither committed nor closed here. Only the
      // statement is closed.
      _Stmt.execute();
    }catch (SQLException e) {
      errorMsg = "Error in startProcess";
    }finally {
      try {
        // Close errors are ignored and never change errorMsg.
        if (_Stmt != null) _Stmt.close();
      }catch (SQLException e) {}
    }
  }
}
