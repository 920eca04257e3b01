/*
 * Checks that ConnectionFactory opens a distinct, open Connection on each call for the same config
 * file, and that four broken config files all fail with one RuntimeException message.
 */
package com.mimevel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;

import java.sql.Connection;

import org.junit.Test;

public class ConnectionFactoryTest {

	@Test
	public void opensANewConnectionEachCall() throws Exception {
		// Try-with-resources closes both connections, so nothing is left open.
		try (Connection first = ConnectionFactory.getInstance().getConnection("test.db.properties");
				Connection second = ConnectionFactory.getInstance().getConnection("test.db.properties")) {
			assertNotSame(first, second);
			assertFalse(first.isClosed());
		}
	}

	@Test
	public void failsOnAMissingFileKeyOrDriver() {
		// Each file name is the assertion message, so a failure names the config that didn't
		// throw.
		for (String configFile : new String[] { "missing.db.properties", "nopassword.db.properties", "blank.db.properties", "baddriver.db.properties" }) {
			assertEquals(configFile, "datasource can't be instantiated",
				assertThrows(RuntimeException.class, () -> ConnectionFactory.getInstance().getConnection(configFile)).getMessage());
		}
	}
}
