/*
 * Saves a ScanTrackerThread holding one Axis call and one string call, then reads the threads and
 * transactions tables back. It checks the thread name, the column each value lands in, and that
 * calls keep the order they were added. A second test shows that a call with a null argument is
 * dropped.
 */
package com.mimevel.scantracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mimevel.db.DBConnection;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.Calendar;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.server.AxisServer;
import org.junit.Test;

public class ScanTrackerThreadTest {

	@Test
	public void savesTheThreadAndItsCallsInOrder() throws Exception {
		DBConnection dbc = new DBConnection("scantracker.db.properties").connect();
		try (InputStream sql = getClass().getClassLoader().getResourceAsStream("scantracker.sql")) {
			dbc.querySimple(new String(sql.readAllBytes(), StandardCharsets.UTF_8));
		}
		MessageContext context = new MessageContext(new AxisServer());
		// Full SOAP envelopes let the stored request and response be checked for the <ask/> and
		// <answer/> body elements.
		context.setRequestMessage(new Message("<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body><ask/></e:Body></e:Envelope>"));
		context.setResponseMessage(new Message("<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body><answer/></e:Body></e:Envelope>"));
		Calendar start = Calendar.getInstance();
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.SECOND, 1);

		ScanTrackerThread thread = new ScanTrackerThread();
		thread.setStartThread(start);
		thread.setEndThread(end);
		// The Axis call is added first although its time is later, so storage order must follow
		// insertion, not time.
		thread.addTransaction(context, "AxisClient", end, end);
		// The apostrophes here and in "P'CC" check that quotes are stored intact.
		thread.addTransaction("<q a='1'/>", "it's", "StringClient", start, end);
		// Taken just before saving, because the thread name must carry a millisecond stamp no
		// earlier than this.
		long before = System.currentTimeMillis();
		thread.saveAllThread("P'CC", "lookup");

		ResultSet rs = dbc.query("select id, thread from threads");
		assertTrue(rs.next());
		int id = rs.getInt(1);
		// Strips the prefix "Thread" + id + "-", e.g. "Thread1-" for id 1, and parses the rest as
		// milliseconds.
		long millis = Long.parseLong(rs.getString(2).substring(("Thread" + id + "-").length()));
		assertTrue(rs.getString(2).startsWith("Thread" + id + "-") && millis >= before);
		// Ordering by row id returns rows in insert order.
		rs = dbc.query("select thread_id, pcc, [user], webservice_method, request, response, client_class from transactions order by _rowid_");
		assertTrue(rs.next());
		assertEquals(id, rs.getInt(1));
		assertEquals("P'CC", rs.getString(2));
		// pcc and user both take saveAllThread's first argument.
		assertEquals("P'CC", rs.getString(3));
		assertEquals("lookup", rs.getString(4));
		assertTrue(rs.getString(5).contains("<ask/>") && rs.getString(6).contains("<answer/>"));
		assertEquals("AxisClient", rs.getString(7));
		assertTrue(rs.next());
		assertEquals("<q a='1'/>", rs.getString(5));
		assertEquals("it's", rs.getString(6));
		assertEquals("StringClient", rs.getString(7));
		// Exactly two calls were saved, no more.
		assertFalse(rs.next());
		dbc.disconnect();
	}

	@Test
	public void addsNoCallWithANullArgument() {
		ScanTrackerThread thread = new ScanTrackerThread();
		Calendar now = Calendar.getInstance();
		// The cast picks the MessageContext overload; each of the three calls has one null
		// argument, and none is added.
		thread.addTransaction((MessageContext) null, "client", now, now);
		thread.addTransaction("request", null, "client", now, now);
		thread.addTransaction("request", "response", "client", now, null);
		assertEquals(0, thread.getTransactions().size());
	}
}
