package panacea.common;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Does the host's part for the tests: an H2 database in Oracle mode loaded with the schema and
 * the stand-ins of Oracle's stored code, bound in JNDI under the names the application server uses.
 */
public class TestDb {

	private static JdbcDataSource dataSource;

	public static synchronized JdbcDataSource setUp() throws Exception {
		// Only the first call builds and binds; binding the same JNDI names twice would throw, so
		// later calls return the same data source.
		if (dataSource == null) {
			JdbcDataSource ds = new JdbcDataSource();
			// DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so
			// the loaded schema is not lost between connections.
			ds.setURL("jdbc:h2:mem:backend;MODE=Oracle;DB_CLOSE_DELAY=-1");
			// The second script is read from a path relative to the working directory, not from
			// the classpath.
			execute(ds, "RUNSCRIPT FROM 'classpath:schema.sql'", "RUNSCRIPT FROM 'stubs/oracle-stored-code.sql'");
			Context ctx = new InitialContext();
			// The subcontexts must exist before the nested names can be bound.
			ctx.createSubcontext("jdbc").createSubcontext("middleware");
			ctx.createSubcontext("java");
			ctx.bind("jdbc/middleware/OracleDataSource", ds);
			ctx.bind("java/OracleDS", ds);
			dataSource = ds;
		}
		return dataSource;
	}

	// open connections to the database, this one's included
	public static int sessions(JdbcDataSource ds) throws SQLException {
		try (Connection conn = ds.getConnection(); ResultSet rs = conn.createStatement().executeQuery(
				"SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	public static void execute(JdbcDataSource ds, String... sqls) throws SQLException {
		try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement()) {
			for (String sql : sqls)
				stmt.execute(sql);
		}
	}
}
