/*
 * Keeps JDBC connections open on the server and lets a client drive them by ID.
 * executeCreateConnection opens a connection through DriverManager and registers it under a fresh
 * ID in the static CONNECTIONS map. Later calls look the connection up by that ID and reach its
 * statements and result sets through IDs held by JdbcCloudConnection. Generic calls go through
 * executeRemoteMethod by reflection, while fetching, batching, updates and queries have their own
 * entry points. A java.sql.Date is wrapped on the way to the client and unwrapped on the way back.
 */
package com.calnolio.summa.servlet.communication.plain;

import com.calnolio.sarah.server.communication.framework.servlet.AbstractPlainServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.plain.cloud.JDBCCloudBridgeServlet;
import com.calnolio.summa.shared.communication.servlet.plain.cloud.JDBCCloudResultSetMetaData;
import com.calnolio.summa.shared.communication.servlet.plain.cloud.JdbcCloudDateWrapper;
import com.calnolio.summa.shared.communication.servlet.plain.cloud.ProxyCallDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server end of the JDBC bridge: the client works with JDBC objects that live here. Connections get an ID, the
 * statements, result sets and meta data they hand out get IDs within their connection (see
 * {@link JdbcCloudConnection}), and the client addresses them by these IDs. Dates travel as
 * {@link JdbcCloudDateWrapper}.
 */
public class JDBCCloudBridgeServletImpl extends AbstractPlainServlet implements JDBCCloudBridgeServlet {

	/** The open connections by ID; they outlive a single servlet call. */
	private static final Map<Integer, JdbcCloudConnection> CONNECTIONS = new ConcurrentHashMap<>();
	/**
	 * getAndIncrement gives each connection its own ID, starting at 1, even when several threads
	 * connect at once.
	 */
	private static final AtomicInteger NEXT_CONNECTION_ID = new AtomicInteger(1);

	@Override
	public int executeCreateConnection(String url, @NotNull Map<Object, Object> jdbcConnectionProperties) throws ServerAccessException {
		Properties properties = new Properties();
		// Copies the client's map into the Properties object that DriverManager takes.
		properties.putAll(jdbcConnectionProperties);
		try {
			Connection connection = DriverManager.getConnection(url, properties);
			// The ID is drawn only after the connect succeeded, so a failed connect uses up no ID.
			int connectionId = NEXT_CONNECTION_ID.getAndIncrement();
			CONNECTIONS.put(connectionId, new JdbcCloudConnection(connection, connectionId));
			return connectionId;
		} catch (SQLException e) {
			throw new ServerAccessException(e);
		}
	}

	@Override
	public void executeCloseConnection(int connectionId) throws ServerAccessException {
		// Removed from the map before closing, so later calls no longer find the ID even if close
		// throws; an unknown or already-closed ID is ignored.
		JdbcCloudConnection connection = CONNECTIONS.remove(connectionId);
		if (connection == null) {
			return;
		}
		try {
			connection.getConnection().close();
		} catch (SQLException e) {
			throw new ServerAccessException(e);
		}
	}

	@Override
	public void executeCloseAutoClosable(int connectionId, long autoClosableId) throws ServerAccessException {
		// The object leaves the connection's registry whether or not it is AutoCloseable; only
		// closeable objects are closed.
		Object object = getConnection(connectionId).removeObjectById(autoClosableId);
		if (object instanceof AutoCloseable) {
			try {
				((AutoCloseable) object).close();
			} catch (Exception e) {
				throw new ServerAccessException(e);
			}
		}
	}

	@Override
	public JDBCCloudResultSetMetaData executeReadMetaData(int connectionId, long resultSetId) throws ServerAccessException {
		try {
			// getObject throws a ServerAccessException if the ID does not name a ResultSet of that
			// connection.
			return new JDBCCloudResultSetMetaData(getObject(connectionId, resultSetId, ResultSet.class).getMetaData());
		} catch (SQLException e) {
			throw new ServerAccessException(e);
		}
	}

	/**
	 * The next rows of the result set, at most maxRows; fewer only at its end.
	 */
	@Override
	public ArrayList<Object[]> executeFetchData(int connectionId, long resultSetId, int maxRows) throws ServerAccessException {
		ResultSet resultSet = getObject(connectionId, resultSetId, ResultSet.class);
		ArrayList<Object[]> rows = new ArrayList<>();
		try {
			int columnCount = resultSet.getMetaData().getColumnCount();
			// The size check runs before next(), so the cursor never moves past a row that would
			// not fit; a maxRows of 0 or less returns an empty list without moving.
			while (rows.size() < maxRows && resultSet.next()) {
				Object[] row = new Object[columnCount];
				for (int i = 0; i < columnCount; i++) {
					// JDBC columns are 1-based, hence i + 1.
					row[i] = toClient(resultSet.getObject(i + 1));
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			throw new ServerAccessException(e);
		}
		return rows;
	}

	/**
	 * Calls the method of the JDBC interface on the object with the ID (the connection itself for the connection's
	 * ID). JDBC objects the call returns are registered and come back as a {@link ProxyCallDescriptor}.
	 */
	@Override
	public Object executeRemoteMethod(String method, @NotNull Object[] args, @NotNull Class<?>[] types, long autoClosableId,
			int connectionId) throws ServerAccessException {
		JdbcCloudConnection connection = getConnection(connectionId);
		// autoClosableId selects the target among the objects registered for this connection.
		Object target = connection.getObject(autoClosableId);
		if (target == null) {
			throw new ServerAccessException(Text.valueOf("Unknown JDBC object " + autoClosableId + " of connection " + connectionId));
		}
		Object[] arguments = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			// Date wrappers from the client become java.sql.Date again before the call.
			arguments[i] = fromClient(args[i]);
		}
		try {
			Object result = findPublicMethod(target.getClass(), method, types).invoke(target, arguments);
			// The target leaves the registry only after its close succeeded; if close throws, it
			// stays registered.
			if ("close".equals(method)) {
				connection.removeObject(target);
			}
			// Statements, result sets and database meta data stay on the server and go back as a
			// descriptor with their new ID; result set meta data is copied into
			// JDBCCloudResultSetMetaData instead.
			if (result instanceof Statement || result instanceof ResultSet || result instanceof DatabaseMetaData) {
				return connection.createCallDescriptor(result);
			}
			if (result instanceof ResultSetMetaData) {
				return new JDBCCloudResultSetMetaData((ResultSetMetaData) result);
			}
			return toClient(result);
		} catch (InvocationTargetException e) {
			// The exception thrown inside the invoked method is unwrapped, so the client sees the
			// driver's error rather than the reflection wrapper.
			throw new ServerAccessException(e.getTargetException());
		} catch (IllegalAccessException | NoSuchMethodException | SQLException e) {
			throw new ServerAccessException(e);
		}
	}

	@Override
	public void executeTransferBatches(long autoclosableId, int connectionId, @NotNull List<Object[]> arrayList) throws ServerAccessException {
		// Each parameter array becomes one batch entry; nothing runs until executeBatch.
		PreparedStatement statement = getObject(connectionId, autoclosableId, PreparedStatement.class);
		try {
			for (Object[] parameters : arrayList) {
				setParameters(statement, parameters);
				statement.addBatch();
			}
		} catch (SQLException e) {
			throw new ServerAccessException(e);
		}
	}

	@Override
	public int[] executeBatchesAndTransfer(long autoClosable, int i, @NotNull List<Object[]> arrayList) throws ServerAccessException {
		// executeBatch then runs every pending entry of the statement, including entries added by
		// earlier transfer calls.
		executeTransferBatches(autoClosable, i, arrayList);
		try {
			return getObject(i, autoClosable, PreparedStatement.class).executeBatch();
		} catch (SQLException e) {
			throw new ServerAccessException(e);
		}
	}

	@Override
	public int executeUpdate(long autoClosable, int connectionId, @NotNull Object[] parameters) throws ServerAccessException {
		PreparedStatement statement = getObject(connectionId, autoClosable, PreparedStatement.class);
		try {
			// Under JDBC, parameters set on a prepared statement persist between executions, so
			// any index the array does not cover keeps its earlier value.
			setParameters(statement, parameters);
			return statement.executeUpdate();
		} catch (SQLException e) {
			throw new ServerAccessException(e);
		}
	}

	@Override
	public void executeTransferCurrentBatch(long autoClosable, int connectionId, @NotNull Object[] arrayList) throws ServerAccessException {
		PreparedStatement statement = getObject(connectionId, autoClosable, PreparedStatement.class);
		try {
			setParameters(statement, arrayList);
			statement.addBatch();
		} catch (SQLException e) {
			throw new ServerAccessException(e);
		}
	}

	/**
	 * Runs the query on a new statement; the statement closes with the result set.
	 */
	@Override
	@NotNull
	public ProxyCallDescriptor executeQuery(int connectionId, @NotNull String query) throws ServerAccessException {
		JdbcCloudConnection connection = getConnection(connectionId);
		try {
			Statement statement = connection.getConnection().createStatement();
			try {
				// closeOnCompletion closes the statement once its result set is closed, so the
				// client only has to track the result set's ID.
				statement.closeOnCompletion();
				return connection.createCallDescriptor(statement.executeQuery(query));
			} catch (SQLException e) {
				// When the query fails, no ID for the statement reaches the client, so it is
				// closed here; an error from that close is attached as a suppressed exception.
				try {
					statement.close();
				} catch (SQLException closeException) {
					e.addSuppressed(closeException);
				}
				throw e;
			}
		} catch (SQLException e) {
			throw new ServerAccessException(e);
		}
	}

	@NotNull
	private static JdbcCloudConnection getConnection(int connectionId) throws ServerAccessException {
		JdbcCloudConnection connection = CONNECTIONS.get(connectionId);
		if (connection == null) {
			throw new ServerAccessException(Text.valueOf("Unknown JDBC connection " + connectionId));
		}
		return connection;
	}

	@NotNull
	private static <T> T getObject(int connectionId, long objectId, @NotNull Class<T> type) throws ServerAccessException {
		Object object = getConnection(connectionId).getObject(objectId);
		// A missing object is null and fails isInstance too, so it gets the same "is no" error.
		if (!type.isInstance(object)) {
			throw new ServerAccessException(Text.valueOf("JDBC object " + objectId + " of connection " + connectionId
					+ " is no " + type.getSimpleName()));
		}
		return type.cast(object);
	}

	private static void setParameters(@NotNull PreparedStatement statement, @NotNull Object[] parameters) throws SQLException {
		for (int i = 0; i < parameters.length; i++) {
			Object value = fromClient(parameters[i]);
			if (value == null) {
				// A null parameter goes through setNull with Types.NULL rather than setObject.
				statement.setNull(i + 1, Types.NULL);
			} else {
				statement.setObject(i + 1, value);
			}
		}
	}

	/**
	 * The method as declared by a public class or interface, so that it can be called on driver classes that are
	 * not public themselves.
	 */
	@NotNull
	private static Method findPublicMethod(@NotNull Class<?> type, @NotNull String name, @NotNull Class<?>[] types)
			throws NoSuchMethodException {
		// Walks up from the runtime class; at each level it tries the class itself if public, then
		// its direct interfaces, and returns the first match. For example, a non-public driver
		// class implementing PreparedStatement resolves executeQuery through that interface.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			if (java.lang.reflect.Modifier.isPublic(c.getModifiers())) {
				try {
					return c.getMethod(name, types);
				} catch (NoSuchMethodException __) {
					// look further
				}
			}
			for (Class<?> itf : c.getInterfaces()) {
				try {
					return itf.getMethod(name, types);
				} catch (NoSuchMethodException __) {
					// look further
				}
			}
		}
		// Reached when no public class or interface on the chain declares the method with exactly
		// these parameter types.
		throw new NoSuchMethodException(type.getName() + "." + name);
	}

	@Nullable
	private static Object toClient(@Nullable Object value) {
		// Only java.sql.Date is wrapped; Timestamp and Time values are not subclasses of it and
		// pass unchanged.
		return value instanceof java.sql.Date ? new JdbcCloudDateWrapper((java.sql.Date) value) : value;
	}

	@Nullable
	private static Object fromClient(@Nullable Object value) {
		return value instanceof JdbcCloudDateWrapper ? ((JdbcCloudDateWrapper) value).toDate() : value;
	}
}
