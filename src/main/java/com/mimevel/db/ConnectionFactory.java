/*
 * Opens a single, unpooled JDBC connection from the settings in a named config file. The lazily
 * created singleton reads the driver, URL, user and password through Loader, registers the driver
 * with JDBCLoader and asks DriverManager for a connection. Any failure is logged and turned into a
 * RuntimeException, so callers get either a live connection, which they must close, or an
 * exception.
 */
package com.mimevel.db;

import com.mimevel.utils.Loader;

import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ConnectionFactory {

	private static Logger logger = Logger.getLogger(ConnectionFactory.class);

	/**
	 * instance
	 */
	private static ConnectionFactory instance = null;

	/**
	 * db connection login timeout
	 */
	public static final int DBCONN_LOGIN_TIMEOUT = 4;

	/**
	 * construct
	 */
	private ConnectionFactory() {

		logger.debug("initializing instance");
	}

	/**
	 * return the factory instance
	 */
	public static ConnectionFactory getInstance() {

		// Double-checked locking: the unsynchronized check skips the lock once the instance
		// exists, and the second check inside the lock stops two threads that both saw null from
		// creating two instances.
		if (instance == null) {

			synchronized (ConnectionFactory.class) {

				if (instance == null) {

					instance = new ConnectionFactory();
				}
			}
		}

		return instance;
	}
	
	/**
	 * return the connection
	 */
	public Connection getConnection(String configFile) {

		Connection conn = null;
		Loader loader = null;

		// Missing or blank settings surface as a NullPointerException whose message is the key
		// name, such as db.password. Other failures are logged with the config file name, and a
		// loader that is still null means the file itself could not be loaded.
		try {

			loader = new Loader(configFile);
			conn = setupConnection(loader);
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

		// Both catch paths leave conn null, so every failure ends here as an unchecked exception
		// instead of a null return.
		if (conn == null) {
			
			throw new RuntimeException("datasource can't be instantiated");
		}
		
		return conn;
	}

	/**
	 * setup db connection
	 */
	private Connection setupConnection(Loader loader) throws NullPointerException, Exception {

		/*
		 * connection driver name
		 */
		String driver = StringUtils.trimToNull(loader.getString("db.driver.name"));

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

		// Load JDBC driver
		JDBCLoader.loadDriver(driver);

		// A new physical connection is made on every call; nothing is cached or pooled here.
		return DriverManager.getConnection(url, username, pwd);
	}

	/**
	 * finalize
	 */
	@Override
	protected void finalize() throws Throwable {

		/*
		 * Release instance
		 */
		instance = null;
		super.finalize();
	}
}
