/*
 * Tests DBConnection against the database of test.db.properties. The items and notes tables and
 * the ITEMS alias are created once, and each test starts from a new, unconnected DBConnection.
 * Notes is emptied after every test, so each test counts rows from zero. The tests cover querying
 * before connect, what disconnect closes, scrollable paging, stored procedures, prepared
 * statements and transactions.
 */
package com.mimevel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DBConnectionTest {

	private DBConnection dbc;

	/**
	 * the stored procedure ITEMS: the ids of table items
	 */
	public static ResultSet items(Connection connection) throws SQLException {
		// Called through the ITEMS alias, so "{call ITEMS()}" returns ids 1 to 10 in order.
		return connection.createStatement().executeQuery("select id from items order by id");
	}

	@BeforeClass
	public static void createTables() throws Exception {
		DBConnection dbc = new DBConnection("test.db.properties").connect();
		// system_range(1, 10) fills items with ids 1 to 10 named item1 to item10, which the name,
		// count and paging assertions rely on.
		dbc.querySimple("create table items (id int primary key, name varchar(20)); insert into items select x, 'item' || x from system_range(1, 10);"
			+ "create table notes (id int auto_increment primary key, text varchar(20));"
			+ "create alias ITEMS for 'com.mimevel.db.DBConnectionTest.items'");
		dbc.disconnect();
	}

	@Before
	public void open() throws Exception {
		dbc = new DBConnection("test.db.properties");
	}

	@After
	public void close() throws Exception {
		// connect() comes first because a test may end disconnected; it returns the DBConnection,
		// so the delete chains onto it.
		dbc.connect().querySimple("delete from notes");
		dbc.disconnect();
	}

	private List<Integer> ids(ResultSet rs) throws SQLException {
		List<Integer> ids = new ArrayList<Integer>();
		while (rs.next()) {
			ids.add(rs.getInt(1));
		}
		return ids;
	}

	private int count(String table) throws SQLException {
		ResultSet rs = dbc.query("select count(*) from " + table);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void queriesAndClosesWhatItOpened() throws Exception {
		// A query before connect fails with SQLException instead of opening a connection on its
		// own.
		assertThrows(SQLException.class, () -> dbc.query("select 1"));
		assertTrue(dbc.connect().isConnected());
		ResultSet rs = dbc.query("select name from items where id = 2");
		Statement stmt = rs.getStatement();
		assertTrue(rs.next());
		assertEquals("item2", rs.getString(1));
		dbc.disconnect();
		assertFalse(dbc.isConnected());
		// disconnect closed the result set and its statement, not just the connection.
		assertTrue(rs.isClosed() && stmt.isClosed());
		dbc.connect();
		assertEquals(10, count("items"));
	}

	@Test
	public void pagesThroughAResult() throws Exception {
		dbc.connect();
		// The result comes back already on row 3, so getInt works without next(), and next() then
		// continues with 4 to 10.
		ResultSet rs = dbc.queryScrollable("select id from items order by id", 3);
		assertEquals(3, rs.getInt(1));
		assertEquals(Arrays.asList(4, 5, 6, 7, 8, 9, 10), ids(rs));
		// From row 3 with 4 rows you get 4, 5, 6 and 7; from row 8 only 9 and 10 remain, so fewer
		// than 4 come back.
		assertEquals(Arrays.asList(4, 5, 6, 7), ids(dbc.queryScrollableX("select id from items order by id", 3, 4)));
		assertEquals(Arrays.asList(9, 10), ids(dbc.queryScrollableX("select id from items order by id", 8, 4)));
	}

	@Test
	public void callsAStoredProcedure() throws Exception {
		dbc.connect();
		ResultSet scrollable = dbc.queryScrollableStoredProcedure("{call ITEMS()}");
		ResultSet rs = dbc.storedProcedure("{call ITEMS()}");
		assertTrue(scrollable.last());
		assertEquals(10, scrollable.getInt(1));
		assertTrue(rs.absolute(2));
		assertEquals(2, rs.getInt(1));
		// Both calls can scroll, but this one is read-only.
		assertEquals(ResultSet.CONCUR_READ_ONLY, rs.getConcurrency());
		dbc.disconnect();
		assertTrue(scrollable.isClosed() && rs.isClosed());
	}

	@Test
	public void runsPreparedStatements() throws Exception {
		dbc.connect();
		PreparedStatement insert = dbc.prepareStatement("insert into notes (text) values (?)");
		insert.setString(1, "plain");
		assertEquals(1, insert.executeUpdate());
		PreparedStatement keyed = dbc.prepareStatement("insert into notes (text) values (?)", Statement.RETURN_GENERATED_KEYS);
		keyed.setString(1, "keyed");
		keyed.executeUpdate();
		ResultSet keys = keyed.getGeneratedKeys();
		assertTrue(keys.next() && keys.getInt(1) > 0);
		// releaseResources closed both prepared statements yet kept the connection, since count
		// still runs afterwards.
		dbc.releaseResources();
		assertTrue(insert.isClosed() && keyed.isClosed());
		assertEquals(2, count("notes"));
	}

	@Test
	public void commitsAndRollsBack() throws Exception {
		dbc.connectBeginTran();
		dbc.querySimple("insert into notes (text) values ('rolled back')");
		dbc.rollbackTran();
		// count shares the open transaction's connection, so 0 proves the rollback dropped the
		// insert.
		assertEquals(0, count("notes"));
		dbc.querySimple("insert into notes (text) values ('committed')");
		dbc.commitTran();
		dbc.disconnect();
		dbc.connect();
		// A new connection sees the committed row, so commitTran made it durable.
		assertEquals(1, count("notes"));
		dbc.disconnect();
		// A second connectBeginTran keeps the saved mode, so disconnect turns auto-commit back on,
		// which commits the open transaction.
		dbc.connectBeginTran().connectBeginTran().querySimple("insert into notes (text) values ('restored')");
		dbc.disconnect();
		dbc.connect();
		// Two rows: 'committed' and 'restored'.
		assertEquals(2, count("notes"));
	}
}
