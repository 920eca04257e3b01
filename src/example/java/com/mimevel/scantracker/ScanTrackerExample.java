/*
 * Runs the schema script on the database of scantracker.db.properties, records two timed calls on
 * one ScanTrackerThread, saves them, and prints every stored thread and call row. One call is
 * given as strings and the other as an Axis MessageContext. The second call starts where the first
 * ends.
 */
package com.mimevel.scantracker;

import com.mimevel.db.DBConnection;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.Calendar;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.server.AxisServer;

/**
 * The library's example: tracks two web-service calls of one thread, saves them with
 * saveAllThread and prints what was stored. Run it with: mvn -q test-compile exec:java
 */
public class ScanTrackerExample {

	/**
	 * The %s takes the body content, so each Axis Message below is built from a complete SOAP
	 * envelope.
	 */
	private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";

	public static void main(String[] args) throws Exception {

		/*
		 * Create the tables
		 */
		DBConnection dbc = new DBConnection("scantracker.db.properties").connect();

		try (InputStream sql = ScanTrackerExample.class.getClassLoader().getResourceAsStream("scantracker.sql")) {

			// The whole script goes in one querySimple call as UTF-8 text, so it may hold several
			// statements.
			dbc.querySimple(new String(sql.readAllBytes(), StandardCharsets.UTF_8));
		}

		/*
		 * Track two calls: one from strings, one from an Axis message context
		 */
		ScanTrackerThread thread = new ScanTrackerThread();
		Calendar start = Calendar.getInstance();
		thread.setStartThread(start);

		// This is a fresh Calendar rather than a clone of start, so the first call ends 120 ms
		// after this line runs.
		Calendar end = Calendar.getInstance();
		end.add(Calendar.MILLISECOND, 120);
		thread.addTransaction("<getFare city=\"O'Hare\"/>", "<fare>120</fare>", "FareClient", start, end);

		MessageContext context = new MessageContext(new AxisServer());
		context.setRequestMessage(new Message(String.format(ENVELOPE, "<getSeat/>")));
		context.setResponseMessage(new Message(String.format(ENVELOPE, "<seat>12A</seat>")));
		// Cloned so that adding 80 ms leaves end unchanged, since end is both the first call's end
		// and the second call's start.
		Calendar later = (Calendar) end.clone();
		later.add(Calendar.MILLISECOND, 80);
		thread.addTransaction(context, "SeatClient", end, later);

		thread.setEndThread(later);
		// The first argument lands in both the pcc and user columns of every saved call, and the
		// second lands in webservice_method.
		thread.saveAllThread("PCC1", "booking");

		/*
		 * Print what was stored
		 */
		ResultSet rs = dbc.query("select id, thread, thread_started, thread_finished from threads");

		while (rs.next()) {

			System.out.println("thread " + rs.getInt(1) + ": " + rs.getString(2) + " from " + rs.getString(3) + " to " + rs.getString(4));
		}

		// Both of the first call's times come before the second call's, so sorting by
		// trans_date_time prints it first.
		rs = dbc.query("select thread_id, trans_date_time, pcc, [user], webservice_method, client_class, request, response from transactions order by trans_date_time");

		while (rs.next()) {

			System.out.println("  call of thread " + rs.getInt(1) + " at " + rs.getString(2) + ", pcc " + rs.getString(3) + ", user " + rs.getString(4)
				+ ", " + rs.getString(5) + " by " + rs.getString(6) + "\n    request:  " + rs.getString(7) + "\n    response: " + rs.getString(8));
		}

		dbc.disconnect();
	}
}
