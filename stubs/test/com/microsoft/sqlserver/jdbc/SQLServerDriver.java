/*
 * Stand-in for the SQL Server JDBC driver, which needs a SQL Server that can't be had here. It
 * takes the jdbc:sqlserver: URLs DataStoreMsSql builds and hands each database on to an H2
 * in-memory database in SQL Server mode; it covers just what DataStoreMsSql sends, with
 * CREATE DATABASE creating the database that a later databaseName opens.
 */
package com.microsoft.sqlserver.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLServerDriver implements Driver {

	private static final String PREFIX = "jdbc:sqlserver://";
	private static final Pattern CREATE_DATABASE = Pattern.compile("\\s*CREATE\\s+DATABASE\\s+(\\w+)\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
	private static final Pattern CHAR_CAST = Pattern.compile("as\\s+char\\(", Pattern.CASE_INSENSITIVE);
	private static final Set<String> databases = ConcurrentHashMap.newKeySet();

	static {
		try {
			DriverManager.registerDriver(new SQLServerDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String[] parts = url.substring(PREFIX.length()).split(";");
		String server = parts[0].replaceAll("\\W", "_");
		String database = "master";
		for (String part : parts) {
			if (part.startsWith("databaseName=") && part.length() > "databaseName=".length())
				database = part.substring("databaseName=".length());
		}
		// A database other than master opens only after a CREATE DATABASE through this driver in
		// the same JVM has recorded it under this server's name. This differs from the real
		// driver, which asks the server.
		if (!database.equals("master") && !databases.contains(server + "/" + database.toUpperCase()))
			throw new SQLException("Cannot open database \"" + database + "\" requested by the login.");
		Connection connection = open(server, database, info);
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					if (method.getName().startsWith("prepare"))
						args[0] = rewrite((String) args[0]);
					Object result = invoke(connection, method, args);
					if (result instanceof Statement)
						return statement((Statement) result, method.getReturnType(), server, info);
					return result;
				});
	}

	private static Connection open(String server, String database, Properties info) throws SQLException {
		return DriverManager.getConnection("jdbc:h2:mem:" + server + "_" + database.toUpperCase()
				+ ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", info);
	}

	// SQL Server's LIKE ignores the trailing blanks of a char value, H2's does not
	private static String rewrite(String sql) {
		return CHAR_CAST.matcher(sql).replaceAll("as varchar(");
	}

	private static Statement statement(Statement statement, Class<?> type, String server, Properties info) {
		return (Statement) Proxy.newProxyInstance(SQLServerDriver.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					Matcher create = args != null && args.length > 0 && args[0] instanceof String
							? CREATE_DATABASE.matcher((String) args[0]) : null;
					if (create != null && create.matches()) {
						if (!databases.add(server + "/" + create.group(1).toUpperCase()))
							throw new SQLException("Database '" + create.group(1) + "' already exists.");
						open(server, create.group(1), info).close();
						// The CREATE DATABASE statement never reaches H2: execute gives false and
						// executeUpdate gives 0 once the in-memory database exists. The real
						// driver sends the statement to the server.
						return method.getReturnType() == boolean.class ? Boolean.FALSE : Integer.valueOf(0);
					}
					if (create != null)
						args[0] = rewrite((String) args[0]);
					return invoke(statement, method, args);
				});
	}

	private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		// This gives an empty array, unlike the real driver, which describes its connection
		// properties.
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 12;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
