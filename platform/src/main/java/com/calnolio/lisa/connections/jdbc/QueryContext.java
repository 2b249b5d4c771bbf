/*
 * Holds the SQL text of one query for DefaultJDBCConnection.executeQuery; it can't be changed once
 * made.
 */
package com.calnolio.lisa.connections.jdbc;

import org.jetbrains.annotations.NotNull;

/**
 * The SQL text of a query to run.
 */
public final class QueryContext {

	private final String statement;

	private QueryContext(@NotNull String statement) {
		this.statement = statement;
	}

	@NotNull
	public static QueryContext create(@NotNull String statement) {
		return new QueryContext(statement);
	}

	@NotNull
	public String getStatement() {
		return statement;
	}

	@Override
	public String toString() {
		// Printing a context shows its SQL text unchanged.
		return statement;
	}
}
