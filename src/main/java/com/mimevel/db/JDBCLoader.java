/*
 * Ensures a JDBC driver class is registered with DriverManager, and does nothing if a driver with
 * that exact class name is already listed. Otherwise it loads the class through this class's
 * loader, creates an instance and registers it, rechecking after each step in case that step
 * already registered a driver. Each failure is logged and rethrown as a RuntimeException whose
 * message names the cause and the class.
 */
package com.mimevel.db;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * クラス名     JDBCLoader
 * 説明         JDBCドライバロード
 */
public class JDBCLoader {
	
	private static Logger logger = Logger.getLogger(JDBCLoader.class);

	/**
	 * 説明     JDBCドライバロード
	 * @param	driverClassName ドライバクラス名
	 */
	public static void loadDriver(String driverClassName) {
		
		// A null or blank name fails fast, before any class loading.
		driverClassName = StringUtils.trimToNull(driverClassName);
		
		if (driverClassName == null) {
			
			throw new NullPointerException("driverClassName");
		}
		
		// This is the shared message tail. Each failure inserts its cause in front, giving a
		// message made of the cause, then " :: driver class name: " and the name.
		StringBuffer buffer = new StringBuffer(" :: driver class name: ").append(driverClassName);

		try {
			
			/*
			 * Driver ya registrado?
			 */
			if (isDriverRegistered(driverClassName)) {
				
				return;
			}
			
			/*
			 * Descubrimos el class loader
			 */
			ClassLoader classLoader = JDBCLoader.class.getClassLoader();
			
			/*
			 * Cargamos la clase definida por el parametro
			 */
			Class<?> driverClass = classLoader.loadClass(driverClassName);
			
			/*
			 * Driver ya registrado?
			 */
			if (isDriverRegistered(driverClassName)) {

				return;
			}
			
			/*
			 * Cargamos el driver
			 */
			Driver driver = (Driver)driverClass.newInstance();
			
			/*
			 * Driver ya registrado?
			 */
			if (isDriverRegistered(driverClassName)) {

				return;
			}
			
			/*
			 * Register driver
			 */
			DriverManager.registerDriver(driver);
			
			/*
			 * Driver ya registrado?
			 */
			if (!isDriverRegistered(driverClassName)) {

				// A final check confirms that the registration took effect under the expected
				// class name.
				buffer.insert(0, "can't register driver");
				logger.error(buffer.toString());
				throw new RuntimeException(buffer.toString());
			}
		} catch (ClassCastException ex) {
			
			// The cast above throws this when the loaded class does not implement java.sql.Driver.
			buffer.insert(0, "not a JDBC driver");
			logger.error(buffer.toString());
			throw new RuntimeException(buffer.toString(), ex);
		} catch (ClassNotFoundException ex) {
			
			buffer.insert(0, "can't find driver");
			logger.error(buffer.toString());
			throw new RuntimeException(buffer.toString(), ex);
		} catch (InstantiationException ex) {
			
			buffer.insert(0, "can't instantiate driver");
			logger.error(buffer.toString());
			throw new RuntimeException(buffer.toString(), ex);
		} catch (IllegalAccessException ex) {
			
			buffer.insert(0, "can't instantiate driver");
			logger.error(buffer.toString());
			throw new RuntimeException(buffer.toString(), ex);
		} catch (SQLException ex) {
			
			buffer.insert(0, "registering driver");
			logger.error(buffer.toString());
			throw new RuntimeException(buffer.toString(), ex);
		}
	}

	/**
	 * is-driver-registered
	 */
	protected static boolean isDriverRegistered(String driverClassName) {
		
		// DriverManager.getDrivers lists the drivers the caller's class loader can see. The match
		// is on the exact class name, so a subclass or a wrapper does not count.
		Enumeration<Driver> enumeration = DriverManager.getDrivers();
		Driver driver = null;
		String currentClassName = null;
		
		while (true) {
			
			if (enumeration.hasMoreElements() == false) {
				
				break;
			}
			
			driver = enumeration.nextElement();
			currentClassName = driver.getClass().getName();
			
			if (!driverClassName.equals(currentClassName)) {
				
				continue;
			}
			
			return true;
		}
		
		return false;
	}
}
