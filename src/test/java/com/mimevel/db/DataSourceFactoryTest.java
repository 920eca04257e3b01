/*
 * Checks that DataSourceFactory keeps one BasicDataSource per config file name and builds it from
 * that file and its own constants, and that broken config files fail with one message.
 */
package com.mimevel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.Test;

public class DataSourceFactoryTest {

	@Test
	public void keepsOnePoolPerFileWithItsSettings() {
		BasicDataSource dataSource = (BasicDataSource) DataSourceFactory.getInstance().getDataSource("test.db.properties");
		// The second lookup returns the cached pool, not a new one.
		assertSame(dataSource, DataSourceFactory.getInstance().getDataSource("test.db.properties"));
		assertEquals("jdbc:h2:mem:test;DB_CLOSE_DELAY=-1", dataSource.getUrl());
		assertEquals(2, dataSource.getInitialSize());
		// In DBCP a negative maxIdle means no limit on idle connections.
		assertEquals(-1, dataSource.getMaxIdle());
		// These three settings must equal the factory's public constants rather than values from
		// the file.
		assertEquals(DataSourceFactory.DBPOOL_MAX_ACTIVE, dataSource.getMaxActive());
		assertEquals(DataSourceFactory.DBPOOL_MIN_EVICTABLE_IDLE_TIME_MILLIS, dataSource.getMinEvictableIdleTimeMillis());
		assertEquals(DataSourceFactory.DBPOOL_VALIDATION_QUERY, dataSource.getValidationQuery());
	}

	@Test
	public void failsOnAMissingFileKeyOrDriver() {
		// These are the same four files and message as ConnectionFactoryTest, so both factories
		// report a bad config alike.
		for (String configFile : new String[] { "missing.db.properties", "nopassword.db.properties", "blank.db.properties", "baddriver.db.properties" }) {
			assertEquals(configFile, "datasource can't be instantiated",
				assertThrows(RuntimeException.class, () -> DataSourceFactory.getInstance().getDataSource(configFile)).getMessage());
		}
	}
}
