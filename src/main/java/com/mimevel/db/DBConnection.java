/*
 * Wraps one pooled connection from the data source that DataSourceFactory keeps per config file,
 * and tracks each statement and result set it hands out so they can be closed together. Callers
 * construct it with a config file name, call connect or connectBeginTran, run queries, optionally
 * commit or roll back, and finally call disconnect. disconnect closes the tracked JDBC objects,
 * restores the auto-commit mode saved by connectBeginTran and closes the connection, returning it
 * to the pool. Result sets returned by the query methods stay usable only until releaseResources
 * or disconnect runs.
 */
package com.mimevel.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

public class DBConnection {

	private static Logger logger = Logger.getLogger(DBConnection.class);
	
	/** 
	 * definicion de prop para conexión de datasource.
	 */
	public static final String NGPSConnectProp = "ngps.db.properties";
	public static final String VAPanelConnectProp = "va.db.properties";
	
	/**
	 * Holds the auto-commit mode the connection had before connectBeginTran first turned it off.
	 * Null means the mode was never changed, and disconnect then leaves it alone.
	 */
	private Boolean autoCommit = null;
	private DataSource ds = null;
	private Connection connection = null;
	/**
	 * Holds the statements and result sets opened through this object, in creation order; it is
	 * null while disconnected.
	 */
	private List<Object> jdbcObjects = null;

	public DataSource getDs() {
		return ds;
	}

	/**
	 * construct
	 */
	public DBConnection(String configFile) throws Exception {
		// Constructing does not open a connection. It only looks up or builds the shared pool,
		// which throws RuntimeException if the config cannot be used.
		ds = DataSourceFactory.getInstance().getDataSource(configFile);
	}

	/**
	 * conecta al datasource
	 */
	public DBConnection connect() throws SQLException {
		
		// Calling connect again while connected reuses the same connection and keeps the tracked
		// objects and the saved auto-commit mode.
		if (connection == null) {
			
			/*
			 * Dump datasource state
			 */
			dumpDataSourceState();
			
			/*
			 * Connect
			 */
			connection = ds.getConnection();
			
			/*
			 * dbConnection jdbcObjects
			 */
			jdbcObjects = new ArrayList<Object>();
			
			/*
			 * Auto-commit
			 */
			autoCommit = null;
		}
		
		return this;
	}
	
	/**
	 * Dump datasource state
	 */
	private void dumpDataSourceState() {
		
		if (ds instanceof BasicDataSource) {
			
			BasicDataSource bds = (BasicDataSource)ds;
			logger.debug(new StringBuilder("DB active: ").append(bds.getNumActive()).append(":: DB idle: ").append(bds.getNumIdle()).toString());
		}
	}
	
	/**
	 * conecta al datasource y comienza una transacción
	 */
	public DBConnection connectBeginTran() throws SQLException {
		
		/*
		 * Open connection
		 */
		connect();
		
		/*
		 * Setup transaction
		 */
		if (autoCommit == null) {
			
			autoCommit = connection.getAutoCommit();
		}
		// The previous mode is saved once, before it is first turned off, so disconnect can put it
		// back before the connection returns to the pool.
		connection.setAutoCommit(false);
		
		return this;
	}

	/**
	 * disconnect
	 */
	public void disconnect() throws SQLException {
		
		// Closing happens in finally, so the connection is closed even if restoring auto-commit
		// fails. The fields are cleared so that a later connect borrows a fresh connection.
		if (connection != null) {
			
			try {
				
				/*
				 * Release resources
				 */
				releaseResources();
				
				/*
				 * Restore auto-commit
				 */
				if (autoCommit != null) {
					
					connection.setAutoCommit(autoCommit);
				}
			} finally {
				
				try {
					
					connection.close();
				} catch (SQLException ex) {
					/*
					 * Ignore exceptions
					 */
				}
				
				jdbcObjects = null;
				connection = null;
			}
		}
	}

	/**
	 * ejecuta un stored-procedure scrollable.
	 */
	public ResultSet queryScrollableStoredProcedure(String storedProcedure) throws SQLException {

		// Precondition: connect must have been called first, since connection and jdbcObjects are
		// null until then.
		CallableStatement cs = connection.prepareCall(storedProcedure, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		jdbcObjects.add(cs);
		
		ResultSet rs = cs.executeQuery();
		jdbcObjects.add(rs);
		
		return rs;
	}
	
	/**
	 * ejecuta un stored-procedure.
	 */
	public ResultSet storedProcedure(String storedProcedure) throws SQLException {

		// Works like queryScrollableStoredProcedure: the call string is executed as given, and
		// both the statement and its result set are tracked for later closing.
		CallableStatement cs = connection.prepareCall(storedProcedure, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		jdbcObjects.add(cs);
		
		ResultSet rs = cs.executeQuery();
		jdbcObjects.add(rs);
		
		return rs;
	}

	/**
	 * es la conexion iniciada?
	 */
	public boolean isConnected() {
		
		if (connection != null) {
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * ejecuta un query scrollable // Si hay error, devuelve
	 * exception
	 */
	public ResultSet queryScrollable(String SQL, int initialRecord) throws SQLException {

		if (!isConnected()) {
			
			throw new SQLException("[MIMEVEL.COM] :: dbConnection3.query() :: No se puede hacer un query a la base de datos antes de conectar");
		}
		
		Statement scroll_stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		jdbcObjects.add(scroll_stmt);
		
		ResultSet rs = scroll_stmt.executeQuery(SQL);
		jdbcObjects.add(rs);
		
		// absolute moves the cursor onto the given 1-based row, so the caller's next call to next
		// reads the row after it. A value of 0 leaves the cursor before the first row.
		rs.absolute(initialRecord);
		return rs;
	}

	/**
	 * ejecuta un query scrollable // Si hay error, devuelve
	 * exception
	 */
	public ResultSet queryScrollableX(String SQL, int initialRow, int records) throws SQLException {

		if (!isConnected()) {
			
			throw new SQLException("[MIMEVEL.COM] :: dbConnection3.query() :: No se puede hacer un query a la base de datos antes de conectar");
		}
		
		Statement scroll_stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		jdbcObjects.add(scroll_stmt);
		
		// Caps the rows the driver returns. With initialRow 11 and records 10, at most 21 rows are
		// fetched and the cursor is placed on row 11, leaving rows 12 to 21 for next.
		scroll_stmt.setMaxRows(initialRow + records);
		ResultSet rs = scroll_stmt.executeQuery(SQL);
		rs.absolute(initialRow);
		
		jdbcObjects.add(rs);
		return rs;
	}

	/**
	 * ejecuta un query // Si hay error, devuelve
	 * exception
	 */
	public ResultSet query(String SQL) throws SQLException {

		if (!isConnected()) {
			
			throw new SQLException("[MIMEVEL.COM] :: dbConnection3.query() :: No se puede hacer un query a la base de datos antes de conectar");
		}
		
		Statement stmt = connection.createStatement();
		jdbcObjects.add(stmt);
		
		ResultSet rs = stmt.executeQuery(SQL);
		jdbcObjects.add(rs);
		
		return rs;
	}

	/**
	 * ejecuta un query. si hay error, devuelve exception.
	 */
	public void querySimple(String SQL) throws SQLException {

		if (!isConnected()) {
			
			throw new SQLException("[MIMEVEL.COM] :: dbConnection3.querySimple() :: No se puede hacer un query a la base de datos antes de conectar");
		}
		
		// The statement here is closed before returning rather than tracked, since no result set
		// is handed back.
		Statement stmt = null;
		
		try {

			stmt = connection.createStatement();
			stmt.execute(SQL);
		} finally {

			if (stmt != null) {

				try {

					stmt.close();
				} catch (SQLException sqlEx) {

					/*
					 * Ignore exceptions
					 */
				}
			}
		}
	}
	
	/**
	 * Prepare a statement 
	 */
	public PreparedStatement prepareStatement(String sql) throws Exception {
		
		PreparedStatement preparedStatement = connection.prepareStatement(sql);
		jdbcObjects.add(preparedStatement);
		
		return preparedStatement;
	}
	
	/**
	 * Prepare a statement
	 */
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws Exception {
		
		PreparedStatement preparedStatement = connection.prepareStatement(sql, autoGeneratedKeys);
		jdbcObjects.add(preparedStatement);
		
		return preparedStatement;
	}
	
	/**
	 * rollback transaction
	 */
	public void rollbackTran() throws SQLException {

		connection.rollback();
	}

	/**
	 * commit transaction
	 */
	public void commitTran() throws SQLException {

		connection.commit();
	}
	
	/**
	 * Release resources
	 */
	public void releaseResources() {
		
		if (jdbcObjects != null) {
			
			// Closing from the last added object to the first closes each result set before the
			// statement that produced it.
			for (int idx = jdbcObjects.size() - 1 ; idx >= 0 ; idx--) {
				
				closeObject(jdbcObjects.get(idx));
			}
			
			jdbcObjects.clear();
		}
	}
	
	/**
	 * Close object
	 */
	private void closeObject(Object object) {
		
		if (object == null) {
			
			return;
		}
		
		try {
			
			// Only Statement, which covers prepared and callable statements, and ResultSet are
			// closed. Close errors are logged at debug level and skipped so the loop continues.
			if (object instanceof Statement) {
				
				((Statement)object).close();
			} else if (object instanceof ResultSet) {
				
				((ResultSet)object).close();
			} else {
				
				logger.warn(new StringBuilder("unhandled object type :: class: ").append(object.getClass().getCanonicalName()).toString());
			}
		} catch (SQLException ex) {
			
			logger.debug("closing JDBC object", ex);
		}
	}
	
	/**
	 * finalize
	 */
	@Override
	protected void finalize() throws Throwable {
		
		disconnect();
		super.finalize();
	}
}
