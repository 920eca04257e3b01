/*
 * Checks that JDBCLoader trims the class name, accepts the same driver twice and then reports it
 * registered, and that blank, unknown or non-driver class names fail with distinct messages.
 */
package com.mimevel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JDBCLoaderTest {

	@Test
	public void loadsADriverOnce() {
		// The spaces are trimmed; otherwise the lookup by "org.h2.Driver" below would fail.
		JDBCLoader.loadDriver(" org.h2.Driver ");
		JDBCLoader.loadDriver("org.h2.Driver");
		assertTrue(JDBCLoader.isDriverRegistered("org.h2.Driver"));
	}

	@Test
	public void rejectsBlankUnknownAndNonDriverClasses() {
		assertEquals("driverClassName", assertThrows(NullPointerException.class, () -> JDBCLoader.loadDriver("  ")).getMessage());
		assertEquals("can't find driver :: driver class name: no.such.Driver",
			assertThrows(RuntimeException.class, () -> JDBCLoader.loadDriver("no.such.Driver")).getMessage());
		// A class that exists but isn't a Driver gets a different message from one that can't be
		// found.
		assertEquals("not a JDBC driver :: driver class name: java.lang.Object",
			assertThrows(RuntimeException.class, () -> JDBCLoader.loadDriver("java.lang.Object")).getMessage());
	}
}
