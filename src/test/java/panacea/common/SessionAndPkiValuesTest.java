/*
 * Checks the session time-out test in SetJndiConfig._sessionCheck and the per-program PKI values
 * kept by CommonUtils. The session is a proxy backed by a map of attributes.
 */
package panacea.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Test;

public class SessionAndPkiValuesTest {

	static HttpSession session(Map<String, Object> attributes) {
		// Every method answers with the map entry for its first argument, which matches
		// getAttribute(name).
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
				new Class[] { HttpSession.class }, (proxy, method, args) -> attributes.get(args[0]));
	}

	@Test
	public void sessionTimeOut() {
		Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put("AUTO_LOG_SEC", "60");
		attrs.put("LAST_ACCESS", new Date(System.currentTimeMillis() - 120000));
		// The last access was 120 s ago against a 60 s limit, so the session counts as expired.
		assertFalse(SetJndiConfig._sessionCheck(session(attrs)));
		attrs.put("LAST_ACCESS", new Date());
		assertTrue(SetJndiConfig._sessionCheck(session(attrs)));
		attrs.put("AUTO_LOG_SEC", "0");
		attrs.put("LAST_ACCESS", new Date(0));
		// A limit of 0 turns the check off, so even a last access at the epoch passes.
		assertTrue(SetJndiConfig._sessionCheck(session(attrs)));
		attrs.clear(); // no time-out set
		assertTrue(SetJndiConfig._sessionCheck(session(attrs)));
	}

	@Test
	public void pkiValuesByProgram() {
		// For a program that was never set, the value is an empty string and isPkiValueAssigned is
		// false.
		assertEquals("", CommonUtils.get_pkiValue("PGM_NONE"));
		assertFalse(CommonUtils.isPkiValueAssigned("PGM_NONE"));
		CommonUtils.set_pkiValue("PGM_NULL", null);
		// Storing null still counts as assigned, but the value reads back as an empty string.
		assertTrue(CommonUtils.isPkiValueAssigned("PGM_NULL"));
		assertEquals("", CommonUtils.get_pkiValue("PGM_NULL"));
		CommonUtils.set_pkiValue("PGM_A", "1");
		assertEquals("1", CommonUtils.get_pkiValue("PGM_A"));
	}
}
