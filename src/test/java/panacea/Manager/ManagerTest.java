/*
 * Tests Manager's helpers against the H2 test database and its JNDI names: date conversions, SQL
 * quoting and value conversions, the entity and PKI values kept in the collection map, connections
 * by JNDI name, and the next block serial from TBAAUTHDTL. Tests that count database sessions
 * check that Manager closes what it opens.
 */
package panacea.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

import panacea.common.SetJndiConfig;
import panacea.common.TestDb;

public class ManagerTest {

	static JdbcDataSource ds;

	@BeforeClass
	public static void setUp() throws Exception {
		ds = TestDb.setUp();
	}

	@Test
	public void dateConversions() {
		Manager m = new Manager();
		// Input is DD-MM-YYYY, optionally followed by HH-MI-SS; a blank gives null.
		assertEquals(Timestamp.valueOf("2026-03-05 00:00:00"), m.DateToYYYYMMDD("05-03-2026"));
		assertEquals(Timestamp.valueOf("2026-03-05 10:30:00"), m.DateToYYYYMMDD("05-03-2026 10-30-00"));
		assertEquals(null, m.DateToYYYYMMDD(" "));
		// Months come out as upper-case short names, and a date with no time gets midnight.
		assertEquals("05-MAR-2026 00:00:00", Manager.DateToDDMonYear("05-03-2026"));
		assertEquals("05-DEC-2026 10:30:00", Manager.DateToDDMonYear("05-12-2026 10-30-00"));
		// The output keeps the ".0" that Timestamp shows for fractions of a second.
		assertEquals("05-03-2026 10:30:00.0", m.DatetoDDMMYYYY(Timestamp.valueOf("2026-03-05 10:30:00")));
	}

	@Test
	public void conversionsAndEscaping() {
		Manager m = new Manager();
		assertEquals("'O''Brien'", m.escapeString("O'Brien", 20, true));
		// The text is cut to the length before the quotes are doubled: "it's long" cut to 4 is
		// "it's", which becomes "it''s".
		assertEquals("it''s", m.escapeString("it's long", 4, false));
		assertEquals("''", m.escapeString(null, 5, true));
		assertEquals("'Y'", m.booleanToString(true, true));
		assertEquals("N", m.booleanToString(false, false));
		// Lowercase y gives false.
		assertEquals(false, m.stringToBoolean("y"));
		assertEquals(' ', m.stringToChar(""));
		// Trailing zeros are dropped.
		assertEquals("12.5", m.FormatDoubleValue(12.50));
	}

	@Test
	public void entityAndPkiValues() {
		Manager m = new Manager();
		m.set_entity_num("2");
		assertEquals("2", m.get_entity_num());
		LinkedHashMap coll = new LinkedHashMap();
		coll.put("ENTITY_NUM", "3");
		coll.put("PKI_ENABLED", " 1 ");
		m._COLLECTIONobjManager = coll;
		// An ENTITY_NUM in the collection map wins over the value set by set_entity_num.
		assertEquals("3", m.get_entity_num());

		// " 1 " with spaces still counts as enabled.
		m.set_pki_enabled(coll);
		m._srcTablePKI = "ACNTS";
		m._srcKeyPKI = "1|100";
		m.set_pki_values(coll);
		assertEquals("1|100", ((HashMap) coll.get("ADDN_DATA_MAP")).get("ACNTS"));
		assertEquals("ACNTS", ((Vector) coll.get("ADDN_DATA_VECT")).get(0));
		// set_pki_values stores the key under the table name, adds the table to the vector, and
		// then clears the table field.
		assertEquals("", m._srcTablePKI);

		LinkedHashMap off = new LinkedHashMap();
		m.set_pki_enabled(off);
		m.set_pki_values(off);
		// When PKI is not enabled, nothing is added to the map.
		assertTrue(off.isEmpty());
	}

	@Test
	public void connectionsByJndiName() throws Exception {
		Manager m = new Manager();
		Connection conn = m.openConnection();
		assertTrue(conn.getMetaData().getURL().contains("mem:backend"));
		m.closeConnection(conn);
		assertTrue(conn.isClosed());

		JdbcDataSource help = new JdbcDataSource();
		help.setURL("jdbc:h2:mem:help");
		InitialContext ctx = new InitialContext();
		// java/OracleDS is pointed at a second database, and the finally block puts the shared
		// binding back for the other tests.
		ctx.rebind("java/OracleDS", help);
		try {
			SetJndiConfig.setHelpJndiConfig(true);
			assertTrue(m.getHelpConnection().getMetaData().getURL().contains("mem:help"));
			SetJndiConfig.setHelpJndiConfig(false);
			assertTrue(m.getHelpConnection().getMetaData().getURL().contains("mem:backend"));
		} finally {
			ctx.rebind("java/OracleDS", ds);
		}
	}

	@Test
	public void nextBlockSerial() throws Exception {
		// Both rows carry 1 in the column before the serial, and their serials are 1 and 4.
		TestDb.execute(ds, "INSERT INTO TBAAUTHDTL VALUES (1, 'ACNTS', 'K1', DATE '2026-03-05', 1, 1)",
				"INSERT INTO TBAAUTHDTL VALUES (1, 'ACNTS', 'K1', DATE '2026-03-05', 1, 4)");
		int sessions = TestDb.sessions(ds);
		Manager m = new Manager();
		m.set_entity_num("1");
		java.util.Date day = Timestamp.valueOf("2026-03-05 00:00:00");
		// The highest serial plus one is 5; asking with 2 finds no rows, so the serial starts at
		// 1.
		assertEquals(5, m.GetTBAMaxSl("K1", day, 1, "ACNTS"));
		assertEquals(1, m.GetTBAMaxSl("K1", day, 2, "ACNTS"));
		assertEquals(sessions, TestDb.sessions(ds));
	}
}
