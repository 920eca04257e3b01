/*
 * Collects timed request/response records for one tracked run and writes them to a database in a
 * single pass. Callers set the start and end times, add transactions, then call saveAllThread.
 * saveAllThread opens a connection and inserts one threads row. It then reuses that row's
 * generated id as the parent key for every transaction insert before disconnecting. The
 * transaction list is held by reference and exposed through its getter and setter.
 */
package com.mimevel.scantracker;

import com.mimevel.db.DBConnection;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.axis.MessageContext;
import org.apache.log4j.Logger;

public class ScanTrackerThread {
	
	private String threadId;
	private Calendar startThread;
	private Calendar endThread;
	
	/**
	 * Filled by addTransaction and read in insertion order by saveAllThread; setTransactions can
	 * replace it wholesale.
	 */
	private ArrayList<ScanTrackerTransaction> transactions = new ArrayList<ScanTrackerTransaction>();
	
	/**
	 * Millisecond-precision pattern used for the stored start and end times and for the success
	 * log message.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	private Logger logger = null;
	
	public ScanTrackerThread() {
		logger = Logger.getLogger(this.getClass());
	}

	/**
	 * A null argument drops the record silently instead of failing. This variant keeps the Axis
	 * context, so message bodies are read only when the transaction is saved.
	 */
	protected void addTransaction(MessageContext messageContext, String clientClass, Calendar start, Calendar end) {
		if((messageContext != null) && (clientClass != null) && (start != null) && (end != null)) {
			transactions.add( new ScanTrackerTransaction(messageContext, clientClass, start, end) );
		}
	}
	
	/**
	 * Same null rule as the Axis overload, but stores request and response text that is already
	 * serialized.
	 */
	protected void addTransaction(String request, String response, String clientClass, Calendar start, Calendar end) {
		if((request != null) && (response != null) && (clientClass != null) && (start != null) && (end != null)) {
			transactions.add( new ScanTrackerTransaction(request, response, clientClass, start, end) );
		}
	}
	
	/**
	 * startThread and endThread must be set first, or formatting them throws before any insert.
	 * pcc and service are passed unchanged to every transaction row. Exceptions reach the caller
	 * after the finally block has tried to disconnect.
	 */
	public void saveAllThread(String pcc, String service) throws Exception {
		DBConnection dbc = null;
		try {
			// Connection settings come from the named properties resource; this one connection
			// serves the thread insert and all transaction inserts.
			dbc = new DBConnection("scantracker.db.properties").connect();
			// Must run before the loop because each transaction row needs this id as its
			// thread_id.
			Integer id = saveThread(dbc);
			ScanTrackerTransaction transaction;
			for(Iterator<ScanTrackerTransaction> iterator = transactions.iterator();iterator.hasNext();){
				transaction = iterator.next();
				transaction.saveTransaction(dbc, id, pcc, service);
			}
			logger.info( new StringBuilder("Service ").append(service).append(" was saved sucessfully at ").append( format.format(Calendar.getInstance().getTime()) ).toString() );
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on both success and failure so the connection is released; a failure while
			// disconnecting is rethrown.
			try {
				if(dbc != null){
					dbc.disconnect();
				}
			} catch (Exception e) {
				throw e;
			}
		}
		
	}

	/**
	 * Inserts the row with an empty name and reads the new identity in the same batch through
	 * scope_identity, then renames the row from that id. Example: id 42 gives the name Thread42-
	 * followed by the current epoch milliseconds.
	 */
	private Integer saveThread(DBConnection dbc) throws Exception {
		Integer id = 0;
		String query = new StringBuilder("insert into threads (thread,thread_started,thread_finished) values ('',")
			.append("'").append(format.format(startThread.getTime())).append("',").append("'").append(format.format(endThread.getTime())).append("')")
			.append(";").append(" select newid = scope_identity()").toString();
		try {
			ResultSet rs = dbc.query(query);
			// If the batch returns no row, id stays 0 and the later update targets id 0.
			if(rs.next()){
				id = rs.getInt(1);
			}
			// The name is built only after the insert because it embeds the generated id.
			String threadId = new StringBuilder("Thread").append(id).append("-").append(System.currentTimeMillis()).toString();
			query = new StringBuilder("update threads set thread='").append(threadId).append("' where id=").append(id).toString();
			dbc.querySimple(query);
			return id;
		} catch (Exception e) {
			throw e;
		}
		
	}
	
	
	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public ArrayList<ScanTrackerTransaction> getTransactions() {
		return transactions;
	}

	public void setTransactions(ArrayList<ScanTrackerTransaction> transactions) {
		this.transactions = transactions;
	}

	public Calendar getStartThread() {
		return startThread;
	}

	public void setStartThread(Calendar startThread) {
		this.startThread = startThread;
	}

	public Calendar getEndThread() {
		return endThread;
	}

	public void setEndThread(Calendar endThread) {
		this.endThread = endThread;
	}
}
