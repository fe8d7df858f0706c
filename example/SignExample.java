import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;

import lsi.com.pkiutil.PKISignAndVerify;

/**
 * Signs a text for a system with the key file that PKICERTPATH names, and verifies it back against
 * the system's certificate in PKICERTUPLD.
 * It does the host's part first: the application server's JNDI names (simple-jndi, set up by
 * jndi.properties on the classpath) bound to an H2 database in Oracle mode that holds the schema.
 */
public class SignExample {

	public static void main(String[] args) throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		// MODE=Oracle lets the Oracle-flavoured schema scripts run, and DB_CLOSE_DELAY=-1 keeps
		// the in-memory database alive after this try block closes its connection, so the library
		// later finds these rows through JNDI.
		ds.setURL("jdbc:h2:mem:example;MODE=Oracle;DB_CLOSE_DELAY=-1");
		String keyFile = new File("src/test/resources/pki/signer.p12").getAbsolutePath();
		try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement()) {
			stmt.execute("RUNSCRIPT FROM 'classpath:schema.sql'");
			stmt.execute("RUNSCRIPT FROM 'stubs/oracle-stored-code.sql'");
			stmt.execute("INSERT INTO PKICERTPATH VALUES ('CFMS', '" + keyFile + "', 0)");
			// the system's certificate, that its signatures are verified against
			stmt.execute("INSERT INTO PKICERTUPLD (PKICERT_ENTITY_NUM, PKICERT_CERT_ENT_TYPE, PKICERT_SYSTEM_CODE, PKICERT_SL_NUM,"
					+ " PKICERT_CERT_FILE) VALUES (1, '1', 'CFMS', 1, FILE_READ('src/test/resources/pki/signer.der'))");
		}

		Context ctx = new InitialContext();
		// The parent contexts have to exist before names under them can be bound.
		ctx.createSubcontext("jdbc").createSubcontext("middleware");
		ctx.createSubcontext("java");
		// Both names point at the same database, so a lookup under either sees the rows inserted
		// above.
		ctx.bind("jdbc/middleware/OracleDataSource", ds);
		ctx.bind("java/OracleDS", ds);

		String text = args.length > 0 ? args[0] : "Transfer 1000.00 from 1001 to 2002";
		PKISignAndVerify pki = new PKISignAndVerify();
		// With true the result carries the text itself, which the two-argument verify gives back.
		String signed = pki.signCFMSData("CFMS", text, true);
		byte[] back = pki.verifyCFMSSignedData("CFMS", signed);
		System.out.println("Signed text : " + signed);
		System.out.println("Text back   : " + new String(back));
	}
}
