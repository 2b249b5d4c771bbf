package com.calnolio.lisa.jdbc;

import java.sql.SQLException;

/**
 * Is given the rows of a query one by one (see ParserJDBCConnection.executeQuery).
 */
public interface JDBCResultSetHandler {

	/**
	 * Reads the current row.
	 *
	 * @return true to stop reading, false to go on with the next row
	 */
	boolean handleRow(JDBCResultSet resultSet) throws SQLException;
}
