/*
 * Tests how PKICRLProcess gets a CA's revocation list, using the shared H2 test database. One test
 * serves the list over HTTP from the JDK's built-in server, and another from an in-memory
 * UnboundID LDAP directory. A third test stores the list in PKICRLDATA and checks that it is taken
 * from there and not downloaded. Each test compares the list that the process holds with the bytes
 * of crl.der.
 */
package lsi.com.pkiutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509CRL;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;

import panacea.common.DTObject;
import panacea.common.TestDb;

public class PKICRLProcessTest {

	static JdbcDataSource ds;
	static byte[] crlBytes;

	@BeforeClass
	public static void setUp() throws Exception {
		ds = TestDb.setUp();
		// The file is read once and is both served by the test servers and stored in the database,
		// so every source gives the same expected bytes.
		crlBytes = Files.readAllBytes(Paths.get("src/test/resources/pki/crl.der"));
	}

	static void assertIsTheTestCrl(X509CRL crl) throws Exception {
		// The DER encoding must match the file byte for byte, which shows that the list was not
		// swapped or re-encoded on the way.
		assertArrayEquals(crlBytes, crl.getEncoded());
	}

	@Test
	public void downloadOverHttp() throws Exception {
		// Port 0 on the loopback address lets the system pick a free port, which is read back when
		// the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/root.crl", exchange -> {
			// The length is announced before the body so the client reads exactly the list's
			// bytes.
			exchange.sendResponseHeaders(200, crlBytes.length);
			exchange.getResponseBody().write(crlBytes);
			exchange.close();
		});
		server.start();
		try {
			// Counting the open database sessions before and after checks that getCRL closes what
			// it opens, even when its store step fails.
			int sessions = TestDb.sessions(ds);
			PKICRLProcess crlProcess = new PKICRLProcess();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/root.crl";
			// The arguments are the CA code, an HTTP URL, an LDAP URL and the process date in
			// DD-MM-YYYY.
			DTObject out = crlProcess.getCRL("HTTPCA", url, "ldap://127.0.0.1:1/cn=unused", "05-03-2026");
			assertIsTheTestCrl(crlProcess.getCRL());
			// storing it is an Oracle PL/SQL block that H2 can't run
			assertTrue(out.getValue("ErrorMsg").startsWith("Error in UpdateCRL : "));
			assertEquals(sessions, TestDb.sessions(ds));
			// a CA with no URL gets no CRL, not the one before
			crlProcess.getCRL("NOURLCA", "", "", "05-03-2026");
			// A second call on the same instance with empty URLs leaves the held list null.
			assertNull(crlProcess.getCRL());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void downloadOverLdap() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=bank");
		// With no schema, the directory accepts the cRLDistributionPoint entry and its binary
		// attribute without checking them against definitions.
		config.setSchema(null);
		// A null socket factory gives a plain LDAP listener, on a free loopback port.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dc=bank", new Attribute("objectClass", "domain"), new Attribute("dc", "bank"));
		server.add("cn=Root CA,dc=bank", new Attribute("objectClass", "cRLDistributionPoint"),
				new Attribute("cn", "Root CA"), new Attribute("certificateRevocationList", crlBytes));
		server.startListening();
		try {
			PKICRLProcess crlProcess = new PKICRLProcess();
			// The HTTP URL is empty, so the directory is the only source; the space in the DN is
			// percent-encoded, as an LDAP URL needs.
			crlProcess.getCRL("LDAPCA", "", "ldap://127.0.0.1:" + server.getListenPort() + "/cn=Root%20CA,dc=bank", "05-03-2026");
			assertIsTheTestCrl(crlProcess.getCRL());
		} finally {
			server.shutDown(true);
		}
	}

	@Test
	public void crlCachedFromTheDatabase() throws Exception {
		try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement(
				"INSERT INTO PKICRLDATA VALUES (1, 'DBCA', DATE '2026-01-01', 1, DATE '2026-01-01', DATE '2026-01-10', SYSDATE, ?)")) {
			ps.setBytes(1, crlBytes);
			ps.executeUpdate();
		}
		PKICRLProcess crlProcess = new PKICRLProcess();
		assertFalse(crlProcess.isCRLDownloaded("NOCA", "01-01-2026"));
		assertTrue(crlProcess.isCRLDownloaded("DBCA", "01-01-2026"));
		assertTrue(crlProcess.isCRLDownloaded("DBCA", "09-01-2026"));
		// The check holds on the row's first day and on the day before its last date, and fails on
		// that last date.
		assertFalse(crlProcess.isCRLDownloaded("DBCA", "10-01-2026"));

		// no download: the URL serves nothing
		DTObject out = crlProcess.getCRL("DBCA", "http://127.0.0.1:1/none", "", "01-01-2026");
		// No error and the expected list, although nothing is served at the URL, so the list came
		// from the stored row.
		assertNull(out.getValue("ErrorMsg"));
		assertIsTheTestCrl(crlProcess.getCRL());
	}
}
