package com.calnolio.summa.parser.profid;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the Profid loaders share about the Profid database.
 */
public final class ProfidJDBCParser {

	private ProfidJDBCParser() {
	}

	/**
	 * The company key as an SQL string literal, with quotes doubled; null gives the empty key.
	 * For example, O'1 gives 'O''1'.
	 */
	@NotNull
	public static String formatCompanyKey(@Nullable String companyKey) {
		return "'" + (companyKey == null ? "" : companyKey.replace("'", "''")) + "'";
	}
}
