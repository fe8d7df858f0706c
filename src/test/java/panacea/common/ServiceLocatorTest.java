/*
 * Runs ServiceLocator's JNDI look-ups and DatabaseManager's token-driven SQL against the H2
 * database that TestDb binds into the naming service. The SQL test writes through DatabaseManager,
 * closes it, and then reads the tables through a plain connection from the same DataSource to see
 * what was stored.
 */
package panacea.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceLocatorTest {

	static DataSource ds;

	@BeforeClass
	public static void setUp() throws Exception {
		// TestDb builds and binds the database only once, so every test class that calls it shares
		// one DataSource and its rows.
		ds = TestDb.setUp();
	}

	/**
	 * Builds an object of the interface for binding: toString answers the interface's simple name
	 * and any other method answers null, which is enough because assertSame compares references
	 * and never calls equals.
	 */
	static Object proxy(Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
				(p, m, a) -> m.getName().equals("toString") ? type.getSimpleName() : null);
	}

	@Test
	public void lookUpsThroughTheNamingService() throws Exception {
		ServiceLocator locator = ServiceLocator.getInstance();
		// The name is the one TestDb bound, so the locator must hand back that very instance.
		assertSame(ds, locator.getDataSource("jdbc/middleware/OracleDataSource"));
		assertSame(ds, locator.getDataSource("jdbc/middleware/OracleDataSource"));

		InitialContext ctx = new InitialContext();
		// The subcontext has to exist before a compound name such as "ejb/AccountHome" can be
		// bound under it.
		ctx.createSubcontext("ejb");
		Object remote = proxy(EJBHome.class), local = proxy(EJBLocalHome.class);
		ctx.bind("ejb/AccountHome", remote);
		ctx.bind("ejb/AccountLocalHome", local);
		assertSame(remote, locator.getHome("ejb/AccountHome"));
		assertSame(remote, locator.getHome("ejb/AccountHome")); // from the cache
		assertSame(local, locator.getHome("ejb/AccountLocalHome"));
		assertSame(local, locator.getHome("ejb/AccountLocalHome"));

		ctx.createSubcontext("java:comp").createSubcontext("env").createSubcontext("jms");
		ctx.bind("java:comp/env/jms/QueueFactory", "factory");
		// Only "jms/QueueFactory" is passed in, yet the value bound at
		// "java:comp/env/jms/QueueFactory" comes back, so getJMS resolves the name under
		// java:comp/env.
		assertEquals("factory", locator.getJMS("jms/QueueFactory"));
	}

	/**
	 * Params come as pairs of a type code and a value, all for statement 1; for example
	 * ("SEL_TBA", "S", "PK1") gives one "S" param at position 1 holding "PK1".
	 */
	static Vector statement(String token, Object... params) {
		ParamHolder holder = new ParamHolder();
		holder.setSQLToken(1, token);
		for (int i = 0; i < params.length; i += 2)
			holder.addParam(1, i / 2 + 1, params[i + 1], (String) params[i]);
		return holder.getParams();
	}

	@Test
	public void sqlByToken() throws Exception {
		DatabaseManager dbm = new DatabaseManager();
		dbm.MakeConnection();
		// The "D" value is read day first, as the TBADTL_ENTRY_DATE check below confirms, and an
		// empty "N" value is accepted.
		dbm.Insert_Row(statement("INS_TBA", "N", "1", "S", "DBM", "S", "PK1", "D", "05-03-2026", "N", "", "N", "7"));
		assertTrue(dbm.ValidateSQL(statement("SEL_TBA", "S", "PK1")));
		dbm.Update_Row(statement("UPD_TBA", "N", "8", "S", "PK1"));
		// ValidateSQL answers false when the select finds no row.
		assertEquals(false, dbm.ValidateSQL(statement("SEL_TBA", "S", "PK2")));
		try {
			// An update that touches no row fails with ROW_NOT_PRESENT.
			dbm.Update_Row(statement("UPD_TBA", "N", "8", "S", "PK2"));
			fail();
		} catch (PanaceaException e) {
			assertEquals(PanErrorMsg.ROW_NOT_PRESENT, e.getErrorMessage());
		}
		try {
			// Any PanaceaException passes here; the check is only that an unknown token is
			// refused.
			dbm.Insert_Row(statement("NO_SUCH_TOKEN"));
			fail();
		} catch (PanaceaException e) {
		}
		// binary values: none, and a stream that has not all its bytes at hand
		dbm.Insert_Row(statement("INS_CRL", "S", "DBM_NONE", "IS", null));
		// On this SequenceInputStream, available() reports only the 7 bytes of the first part, yet
		// all 14 bytes must be stored.
		dbm.Insert_Row(statement("INS_CRL", "S", "DBM_STREAM", "IS",
				new SequenceInputStream(new ByteArrayInputStream("part 1,".getBytes()), new ByteArrayInputStream(" part 2".getBytes()))));
		dbm.CloseConnection();
		try (Connection conn = ds.getConnection()) {
			assertTrue(conn.createStatement().executeQuery("SELECT 1 FROM TBAAUTHDTL WHERE TBADTL_MAIN_PK = 'PK1'"
					+ " AND TBADTL_BLOCK_SL = 8 AND TBADTL_ENTRY_DATE = DATE '2026-03-05'").next());
			// DBM_NONE sorts before DBM_STREAM, so the first row is the one stored with no value.
			ResultSet rs = conn.createStatement().executeQuery("SELECT PKICRL_CRL FROM PKICRLDATA WHERE PKICRL_CA_CODE LIKE 'DBM%' ORDER BY PKICRL_CA_CODE");
			assertTrue(rs.next());
			assertNull(rs.getBytes(1));
			assertTrue(rs.next());
			assertEquals("part 1, part 2", new String(rs.getBytes(1)));
		}
	}
}
