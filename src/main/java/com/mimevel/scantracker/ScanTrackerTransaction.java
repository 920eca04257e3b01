/*
 * Holds one timed web-service exchange and writes it as a single row of the transactions table.
 * The exchange arrives either as an Axis message context or as ready-made request and response
 * strings. With a context, the request and response messages are serialized only when the row is
 * saved. saveTransaction builds the insert by concatenation, passing each text value through
 * escapeSql. It needs the parent thread id that the caller produced earlier.
 */
package com.mimevel.scantracker;

import com.mimevel.db.DBConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.xml.soap.SOAPException;

import org.apache.axis.MessageContext;

public class ScanTrackerTransaction {
	
	private MessageContext context;
	private String request;
	private String response;
	private String clientClass;
	private Calendar start;
	private Calendar end;
	
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public ScanTrackerTransaction(MessageContext messageContext, String clientClass, Calendar start, Calendar end) {
		this.context = messageContext;
		this.clientClass = clientClass;
		this.start = start;
		this.end = end;
	}
	
	public ScanTrackerTransaction(String request, String response, String clientClass, Calendar start, Calendar end) {
		this.request = request;
		this.response = response;
		this.clientClass = clientClass;
		this.start = start;
		this.end = end;
	}

	/**
	 * pcc fills both the pcc and [user] columns, and service goes into webservice_method. start
	 * becomes trans_date_time and end becomes response_received; both must be non-null or
	 * formatting throws.
	 */
	public void saveTransaction(DBConnection dbc, Integer threadId, String pcc, String service) throws Exception {
		StringBuilder query = new StringBuilder();
		query.append("insert into transactions (thread_id, trans_date_time, pcc, [user],");
		query.append(" webservice_method, request, response, response_received, client_class) values (");
		
		query.append(threadId+",'"+format.format(start.getTime())+"','"+escapeSql(pcc)+"','"+escapeSql(pcc)+"','"+escapeSql(service)+"',");
		// A context takes precedence over the request and response strings; each constructor sets
		// only one of the two sources.
		if(context != null){
			query.append(new StringBuilder("'").append( escapeSql(getRQFromAxis()) ).append("','").append( escapeSql(getRSFromAxis()) ).append("'").toString());		
		} else {
			query.append(new StringBuilder("'").append(escapeSql(request)).append("','").append(escapeSql(response)).append("'").toString());
		}
		query.append(new StringBuilder(",'").append(format.format(end.getTime())).append("','").append(escapeSql(clientClass)).append("')").toString());
		
		try {
			dbc.querySimple(query.toString());		
		} catch (Exception e) {
			throw e;
		}
	}

	// Doubles single quotes so the value can be embedded in an SQL string literal
	private static String escapeSql(String value) {
		// A null value passes through, and StringBuilder then writes the text null between the
		// quotes. Example: O'Hara becomes O''Hara.
		return value == null ? null : value.replace("'", "''");
	}
	
	public String getRQFromAxis() {
		try {
			// Serializes the request SOAP message into memory; toString decodes the bytes with the
			// platform default charset. Needs a non-null context.
			ByteArrayOutputStream req = new ByteArrayOutputStream();
			context.getRequestMessage().writeTo(req);
			return req.toString();
		} catch (SOAPException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after a SOAPException or IOException, which are printed rather than
		// rethrown, so the saved request column gets the text null.
		return null;
	}
	
	public String getRSFromAxis() {
		try {
			ByteArrayOutputStream res = new ByteArrayOutputStream();			
			// Same as getRQFromAxis but for the response message, with the same null result on a
			// write failure.
			context.getResponseMessage().writeTo(res);
			return res.toString();
		} catch (SOAPException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public MessageContext getContext() {
		return context;
	}

	public Calendar getStart() {
		return start;
	}
	

	public Calendar getEnd() {
		return end;
	}
	
	public String getClientClass() {
		return clientClass;
	}
}
