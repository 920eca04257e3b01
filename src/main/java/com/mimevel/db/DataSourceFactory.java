/*
 * Builds and caches one DBCP connection pool per config file name, shared by every DBConnection
 * that uses that file. getDataSource looks the file up in a synchronized map; on a miss it reads
 * connection settings and pool tuning through Loader, registers the driver with JDBCLoader and
 * stores the configured BasicDataSource. The four connection settings are required, and each pool
 * setting falls back to its constant default when reading it throws. A failed build is logged,
 * nothing is cached and a RuntimeException is thrown, so the next call tries again.
 */
package com.mimevel.db;

import com.mimevel.utils.Loader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DataSourceFactory {
	
	private static Logger logger = Logger.getLogger(DataSourceFactory.class);

	/**
	 * instance
	 */
	private static volatile DataSourceFactory instance = null;
	
	/**
	 * data sources list
	 */
	private Map<String, DataSource> dataSources = null;

	/**
	 * db pool initial-size
	 */
	public static final int DBPOOL_INITIAL_SIZE = 20;
	
	/**
	 * db pool max active
	 */
	public static final int DBPOOL_MAX_ACTIVE = 100;

	/**
	 * db pool max wait (milisegundos)
	 */
	public static final int DBPOOL_MAX_WAIT = 10000;

	/**
	 * db pool max idle
	 */
	public static final int DBPOOL_MAX_IDLE = 40;

	/**
	 * db pool min idle
	 */
	public static final int DBPOOL_MIN_IDLE = 20;
	
	/**
	 * db pool time between eviciction runs millis
	 */
	public static final long DBPOOL_TIME_BETWEEN_EVICTION_RUNS_MILLIS = 5000;
	
	/**
	 * db pool num tests per eviciction run
	 */
	public static final int DBPOOL_NUM_TESTS_PER_EVICTION_RUN = 5;
	
	/**
	 * db pool min evictable idle-time millis
	 */
	public static final long DBPOOL_MIN_EVICTABLE_IDLE_TIME_MILLIS = 600000;
	
	/**
	 * db pool test on borrow
	 */
	public static final boolean DBPOOL_TEST_ON_BORROW = true;
	
	/**
	 * db pool test on return
	 */
	public static final boolean DBPOOL_TEST_ON_RETURN = false;
	
	/**
	 * db pool test while idle
	 */
	public static final boolean DBPOOL_TEST_WHILE_IDLE = false;
	
	/**
	 * db pool validation query
	 */
	public static final String DBPOOL_VALIDATION_QUERY = "select 1";

	/**
	 * db pool validation query timeout (seconds)
	 */
	public static final int DBPOOL_VALIDATION_QUERY_TIMEOUT = 2;
	
	/**
	 * db conn abandoned
	 */
	public static final boolean DBPOOL_REMOVE_ABANDONED = true;
	
	/**
	 * db conn abandoned timeout
	 */
	public static final int DBPOOL_REMOVE_ABANDONED_TIMEOUT = 60;
	
	/**
	 * db conn log abandoned
	 */
	public static final boolean DBPOOL_LOG_ABANDONED = false;

	/**
	 * construct
	 */
	private DataSourceFactory() {

		logger.debug("initializing instance");
		dataSources = Collections.synchronizedMap(new HashMap<String, DataSource>());
	}

	/**
	 * return the factory instance
	 */
	public static DataSourceFactory getInstance() {

		// Double-checked locking on a volatile field: a thread that sees a non-null instance also
		// sees its fully created map.
		if (instance == null) {

			synchronized (DataSourceFactory.class) {

				if (instance == null) {

					instance = new DataSourceFactory();
				}
			}
		}

		return instance;
	}
	
	/**
	 * return the datasource
	 */
	public DataSource getDataSource(String configFile) {

		// Fast path without the class lock. The second lookup under the lock stops two threads
		// that missed together from building two pools for the same file.
		DataSource dataSource = dataSources.get(configFile);
		
		if (dataSource == null) {

			// The lock is class-wide, so building one pool blocks first-time lookups of every
			// other config file until it finishes.
			synchronized (DataSourceFactory.class) {

				dataSource = dataSources.get(configFile);
				
				if (dataSource == null) {
					
					Loader loader = null;

					// A missing or blank required key arrives as a NullPointerException named
					// after the key, such as db.jdbc.url. For other exceptions, a null loader
					// means the config file itself could not be loaded.
					try {

						loader = new Loader(configFile);
						dataSource = setupDataSource(loader);
						// Only a fully configured pool is stored, so a build that fails partway
						// leaves no entry.
						dataSources.put(configFile, dataSource);
					} catch (NullPointerException ex) {

						StringBuilder builder = new StringBuilder();
						builder.append("required config parameter in DBConnection is not set :: ");
						builder.append("name: ").append(ex.getMessage());
						logger.error(builder.toString(), ex);
					} catch (Exception ex) {

						StringBuilder builder = new StringBuilder();

						if (loader == null) {

							builder.append("can´t load config properties :: ");
						} else {

							builder.append("can´t find required parameters :: ");
						}

						builder.append("configFile: ").append(configFile);
						logger.error(builder.toString(), ex);
					}
				}
			}
		}

		// dataSource is null here only when the build failed, so callers never receive a null data
		// source.
		if (dataSource == null) {
			
			throw new RuntimeException("datasource can't be instantiated");
		}
		
		return dataSource;
	}

	/**
	 * setup the data source
	 */
	private DataSource setupDataSource(Loader loader) throws NullPointerException, Exception {

		/*
		 * connection driver name
		 */
		String driver = StringUtils.trimToNull(loader.getString("db.driver.name"));

		// trimToNull turns missing, empty and whitespace-only values into null, so each of these
		// four keys must hold visible text.
		if (driver == null) {

			throw new NullPointerException("db.driver.name");
		}

		/*
		 * connection URL
		 */
		String url = StringUtils.trimToNull(loader.getString("db.jdbc.url"));

		if (url == null) {

			throw new NullPointerException("db.jdbc.url");
		}

		logger.debug(new StringBuilder("db pool URL: ").append(url).toString());

		/*
		 * connection username
		 */
		String username = StringUtils.trimToNull(loader.getString("db.username"));

		if (username == null) {

			throw new NullPointerException("db.username");
		}

		/*
		 * connection password
		 */
		String pwd = StringUtils.trimToNull(loader.getString("db.password"));

		if (pwd == null) {

			throw new NullPointerException("db.password");
		}
		
		/*
		 * Crete datasource
		 */
		BasicDataSource dataSource = new BasicDataSource();
		
		/*
		 * Load JDBC driver
		 */
		JDBCLoader.loadDriver(driver);
		
		// By this point JDBCLoader has either registered the driver or thrown a RuntimeException.
		// getDataSource's general catch logs that exception as missing parameters.
		dataSource.setDriverClassName(driver);
		dataSource.setUrl(url);
		dataSource.setUsername(username);
		dataSource.setPassword(pwd);
		
		// Each tuning key follows the same pattern: start from the constant, read and parse the
		// key, and restore the constant if that throws. For example, db.pool.initialSize=50 gives
		// an initial size of 50.
		int param = DBPOOL_INITIAL_SIZE;
		
		try {
			param = parseInt(StringUtils.trimToNull(loader.getString("db.pool.initialSize")));
		} catch (Exception ex) {
			param = DBPOOL_INITIAL_SIZE;
		}
		
		dataSource.setInitialSize(param);
		
		param = DBPOOL_MAX_WAIT;
		
		try {
			param = parseInt(StringUtils.trimToNull(loader.getString("db.pool.maxWait")));
		} catch (Exception ex) {
			param = DBPOOL_MAX_WAIT;
		}
		
		dataSource.setMaxWait(param);
		
		param = DBPOOL_MAX_ACTIVE;
		
		try {
			param = parseInt(StringUtils.trimToNull(loader.getString("db.pool.maxActive")));
		} catch (Exception ex) {
			param = DBPOOL_MAX_ACTIVE;
		}
		
		dataSource.setMaxActive(param);
		
		param = DBPOOL_MAX_IDLE;
		
		try {
			param = parseInt(StringUtils.trimToNull(loader.getString("db.pool.maxIdle")));
		} catch (Exception ex) {
			param = DBPOOL_MAX_IDLE;
		}
		
		dataSource.setMaxIdle(param);
		
		param = DBPOOL_MIN_IDLE;
		
		try {
			param = parseInt(StringUtils.trimToNull(loader.getString("db.pool.minIdle")));
		} catch (Exception ex) {
			param = DBPOOL_MIN_IDLE;
		}
		
		dataSource.setMinIdle(param);

		boolean bln = DBPOOL_TEST_ON_BORROW;
		
		try {
			bln = parseBoolean(StringUtils.trimToNull(loader.getString("db.pool.testOnBorrow")));
		} catch (Exception ex) {
			bln = DBPOOL_TEST_ON_BORROW;
		}
		
		dataSource.setTestOnBorrow(bln);

		bln = DBPOOL_TEST_ON_RETURN;

		try {
			bln = parseBoolean(StringUtils.trimToNull(loader.getString("db.pool.testOnReturn")));
		} catch (Exception ex) {
			bln = DBPOOL_TEST_ON_RETURN;
		}
		
		dataSource.setTestOnReturn(bln);

		bln = DBPOOL_TEST_WHILE_IDLE;

		try {
			bln = parseBoolean(StringUtils.trimToNull(loader.getString("db.pool.testWhileIdle")));
		} catch (Exception ex) {
			bln = DBPOOL_TEST_WHILE_IDLE;
		}
		
		dataSource.setTestWhileIdle(bln);

		// With the defaults, the evictor runs every 5000 ms, examines 5 idle connections per run
		// and closes any that have been idle for at least 600000 ms, which is ten minutes.
		long millis = DBPOOL_TIME_BETWEEN_EVICTION_RUNS_MILLIS;
		
		try {
			millis = parseLong(StringUtils.trimToNull(loader.getString("db.pool.timeBetweenEvictionRunsMillis")));
		} catch (Exception ex) {
			millis = DBPOOL_TIME_BETWEEN_EVICTION_RUNS_MILLIS;
		}
		
		dataSource.setTimeBetweenEvictionRunsMillis(millis);

		param = DBPOOL_NUM_TESTS_PER_EVICTION_RUN;
		
		try {
			param = parseInt(StringUtils.trimToNull(loader.getString("db.pool.numTestsPerEvictionRun")));
		} catch (Exception ex) {
			param = DBPOOL_NUM_TESTS_PER_EVICTION_RUN;
		}
		
		dataSource.setNumTestsPerEvictionRun(param);
		
		millis = DBPOOL_MIN_EVICTABLE_IDLE_TIME_MILLIS;

		try {
			millis = parseLong(StringUtils.trimToNull(loader.getString("db.pool.minEvictableIdleTimeMillis")));
		} catch (Exception ex) {
			millis = DBPOOL_MIN_EVICTABLE_IDLE_TIME_MILLIS;
		}
		
		dataSource.setMinEvictableIdleTimeMillis(millis);

		// The validation query runs when a connection is borrowed, because testOnBorrow defaults
		// to true. It is limited by the timeout below, in seconds.
		String query = DBPOOL_VALIDATION_QUERY;

		try {
			query = StringUtils.trimToNull(loader.getString("db.pool.validationQuery"));
		} catch (Exception ex) {
			query = DBPOOL_VALIDATION_QUERY;
		}
		
		dataSource.setValidationQuery(query);

		param = DBPOOL_VALIDATION_QUERY_TIMEOUT;
		
		try {
			param = parseInt(StringUtils.trimToNull(loader.getString("db.pool.validationQueryTimeout")));
		} catch (Exception ex) {
			param = DBPOOL_VALIDATION_QUERY_TIMEOUT;
		}

		dataSource.setValidationQueryTimeout(param);
		
		// Abandoned-connection removal lets the pool reclaim connections that were borrowed but
		// left unused for removeAbandonedTimeout seconds, 60 by default. logAbandoned controls
		// whether the stack trace of the borrower is logged.
		bln = DBPOOL_REMOVE_ABANDONED;

		try {
			bln = parseBoolean(StringUtils.trimToNull(loader.getString("db.pool.removeAbandoned")));
		} catch (Exception ex) {
			bln = DBPOOL_REMOVE_ABANDONED;
		}
		
		dataSource.setRemoveAbandoned(bln);

		param = DBPOOL_REMOVE_ABANDONED_TIMEOUT;

		try {
			param = parseInt(StringUtils.trimToNull(loader.getString("db.pool.removeAbandonedTimeout")));
		} catch (Exception ex) {
			param = DBPOOL_REMOVE_ABANDONED_TIMEOUT;
		}
		
		dataSource.setRemoveAbandonedTimeout(param);
		
		bln = DBPOOL_LOG_ABANDONED;
		
		try {
			bln = parseBoolean(StringUtils.trimToNull(loader.getString("db.pool.logAbandoned")));
		} catch (Exception ex) {
			bln = DBPOOL_LOG_ABANDONED;
		}
		
		dataSource.setLogAbandoned(bln);

		return dataSource;
	}
	
	/**
	 * parse boolean function
	 */
	private boolean parseBoolean(String data) {
		
		// Boolean.parseBoolean returns true only for "true" in any letter case; anything else,
		// including null, gives false.
		boolean value = false;
		
		try {
			
			value = Boolean.parseBoolean(data);
		} catch (NumberFormatException ex) {
			/* ignore */
		}
		
		return value;
	}
	
	/**
	 * parse int function
	 */
	private int parseInt(String data) {
		
		// Returns the parsed number, or -1 when data is null or not a decimal int.
		int value = -1;
		
		try {
			
			value = Integer.parseInt(data);
		} catch (NumberFormatException ex) {
			/* ignore */
		}
		
		return value;
	}

	/**
	 * parse long function
	 */
	private long parseLong(String data) {
		
		// Works like parseInt for long values, returning -1 on null or unparsable input.
		long value = -1;
		
		try {
			
			value = Long.parseLong(data);
		} catch (NumberFormatException ex) {
			/* ignore */
		}
		
		return value;
	}
	
	/**
	 * finalize
	 */
	@Override
	protected void finalize() throws Throwable {
		
		if (dataSources != null) {
			
			// Every stored pool was created by setupDataSource as a BasicDataSource, so the cast
			// holds, and close shuts down its idle connections.
			Iterator<Map.Entry<String, DataSource>> iterator = dataSources.entrySet().iterator();
			
			while (iterator.hasNext()) {
				
				((BasicDataSource)iterator.next().getValue()).close();
			}
			
			dataSources.clear();
			dataSources = null;
		}
		
		/*
		 * Release instance
		 */
		instance = null;
		super.finalize();
	}
}
