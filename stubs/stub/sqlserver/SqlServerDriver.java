package stub.sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for Microsoft SQL Server and its JDBC driver, which can't run here. It accepts
 * jdbc:sqlserver-stub:REST and hands the work to H2 at jdbc:h2:REST in MODE=MSSQLServer, which
 * already knows scope_identity() and [user]. It adds only what H2 lacks, on the statements of its
 * connections: executeQuery of a ';'-separated batch runs each statement in order and returns the
 * first result set, skipping update counts as the SQL Server driver does, and T-SQL's
 * "select alias = expression" runs as "select expression as alias".
 */
public class SqlServerDriver implements Driver {

	private static final String PREFIX = "jdbc:sqlserver-stub:";

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		// H2 is opened through its driver class, not DriverManager, so any class loader works.
		Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=MSSQLServer", info);
		return (Connection) proxy(Connection.class, (p, method, args) -> {
			Object result = invoke(h2, method, args);
			return method.getName().equals("createStatement") ? batchStatement(h2, (Statement) result) : result;
		});
	}

	private static Statement batchStatement(Connection h2, Statement target) {
		return (Statement) proxy(Statement.class, (p, method, args) -> {
			if (!method.getName().equals("executeQuery")) {
				return invoke(target, method, args);
			}
			ResultSet first = null;
			// splits at the semicolons that stand outside quoted strings
			for (String sql : ((String) args[0]).split(";(?=(?:[^']*'[^']*')*[^']*$)")) {
				sql = sql.trim().replaceFirst("(?is)^select\\s+(\\w+)\\s*=\\s*(.+)$", "select $2 as $1");
				if (sql.isEmpty()) {
					continue;
				}
				if (first != null) {
					try (Statement more = h2.createStatement()) {
						more.execute(sql);
					}
				} else if (target.execute(sql)) {
					first = target.getResultSet();
				}
			}
			if (first == null) {
				throw new SQLException("the batch returned no result set");
			}
			return first;
		});
	}

	private static Object proxy(Class<?> type, InvocationHandler handler) {
		return Proxy.newProxyInstance(SqlServerDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException ex) {
			throw ex.getCause();
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
