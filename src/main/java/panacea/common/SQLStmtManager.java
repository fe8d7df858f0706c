package panacea.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Gives the SQL statement for a token, from the statements file SQLStmt.properties
 * that the caller puts on the classpath beside this class (panacea/common/SQLStmt.properties)
 */
public class SQLStmtManager {

	private static SQLStmtManager sqlStmtManager = new SQLStmtManager();
	private Properties _statements = new Properties();

	private SQLStmtManager() {
		try (InputStream _in = SQLStmtManager.class.getResourceAsStream("SQLStmt.properties")) {
			if (_in != null)
				_statements.load(_in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static SQLStmtManager getInstance() {
		return sqlStmtManager;
	}

	public String getSQLStatement(String _token) {
		return _statements.getProperty(_token, "");
	}
}
