package com.calnolio.lisa.connections.jdbc;

import org.jetbrains.annotations.NotNull;

/**
 * Quoting for SQL text, in the standard SQL form.
 */
public final class JDBCConstants {

	private JDBCConstants() {
	}

	/** "name", with embedded double quotes doubled. */
	@NotNull
	public static String quoteIdentifier(@NotNull String identifier) {
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}

	/** 'text', with embedded single quotes doubled. */
	@NotNull
	public static String quoteLiteral(@NotNull String literal) {
		return '\'' + literal.replace("'", "''") + '\'';
	}
}
