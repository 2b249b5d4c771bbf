/*
 * Converts between data values and JDBC. bind sets a prepared-statement parameter according to the
 * value's class. dataType picks a data type for a JDBC column type, and read fetches a column as
 * that type. dataType and read work as a pair: read recognises only the types that dataType
 * returns and reads any other type as text.
 */
package com.calnolio.lisa.connections.jdbc;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.num.DecimalData;
import ln.base_data.num.Float64;
import ln.base_data.num.Int32;
import ln.base_data.num.Int64;
import ln.base_data.num.IntData;
import ln.base_data.num.NumericData;
import ln.base_data.other.Bool;
import ln.base_data.text.AbstractTextData;
import ln.base_data.text.VarChar;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.DateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps data values to JDBC parameters and JDBC columns to data values.
 */
final class JDBCData {

	private JDBCData() {
	}

	/** Binds the value to the 1-based JDBC parameter. */
	static void bind(@NotNull PreparedStatement ps, int jdbcIndex, @Nullable Data value) throws SQLException {
		if (value == null || value.isNIL()) {
			// A null value binds NULL as VARCHAR; a NIL value binds NULL typed by sqlType, as a
			// non-NIL value of its class would bind.
			ps.setNull(jdbcIndex, value == null ? Types.VARCHAR : sqlType(value));
		} else if (value instanceof AbstractTextData) {
			// The tests run in order and the first match decides, so a value matching several
			// classes gets the earlier setter.
			ps.setString(jdbcIndex, ((AbstractTextData<?>) value).stringValue());
		} else if (value instanceof Int32) {
			ps.setInt(jdbcIndex, ((Int32) value).intValue());
		} else if (value instanceof IntData) {
			ps.setLong(jdbcIndex, ((IntData<?>) value).longValue());
		} else if (value instanceof DecimalData) {
			ps.setBigDecimal(jdbcIndex, ((DecimalData<?>) value).bigDecimalValue());
		} else if (value instanceof NumericData) {
			ps.setDouble(jdbcIndex, ((NumericData<?>) value).doubleValue());
		} else if (value instanceof Bool) {
			ps.setBoolean(jdbcIndex, ((Bool) value).booleanValue());
		} else if (value instanceof Date) {
			Date d = (Date) value;
			// The date is rebuilt from year, month and day through LocalDate, so no time of day or
			// zone reaches the SQL DATE.
			ps.setDate(jdbcIndex, java.sql.Date.valueOf(LocalDate.of(d.getYear(), d.getMonth(), d.getDay())));
		} else if (value instanceof DateTime) {
			// Timestamp.valueOf takes the local date-time as it is, with no zone conversion.
			ps.setTimestamp(jdbcIndex, Timestamp.valueOf(((DateTime) value).toJavaLocalDateTime()));
		} else {
			ps.setString(jdbcIndex, value.toString());
		}
	}

	/**
	 * Follows the order of bind's tests, so a NIL value carries the SQL type its non-NIL
	 * counterpart would bind with; any other class gives VARCHAR.
	 */
	private static int sqlType(@NotNull Data value) {
		if (value instanceof AbstractTextData) {
			return Types.VARCHAR;
		} else if (value instanceof Int32) {
			return Types.INTEGER;
		} else if (value instanceof IntData) {
			return Types.BIGINT;
		} else if (value instanceof DecimalData) {
			return Types.DECIMAL;
		} else if (value instanceof NumericData) {
			return Types.DOUBLE;
		} else if (value instanceof Bool) {
			return Types.BOOLEAN;
		} else if (value instanceof Date) {
			return Types.DATE;
		} else if (value instanceof DateTime) {
			return Types.TIMESTAMP;
		}
		return Types.VARCHAR;
	}

	/** The data type for a JDBC column type. */
	@NotNull
	static DataType<?> dataType(int sqlType) {
		switch (sqlType) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return Int32.TYPE;
			case Types.BIGINT:
				return Int64.TYPE;
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
				// All floating and decimal column types, NUMERIC and DECIMAL included, come back
				// as Float64.
				return Float64.TYPE;
			case Types.BIT:
			case Types.BOOLEAN:
				return Bool.TYPE;
			case Types.DATE:
				return Date.TYPE;
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return DateTime.TYPE;
			default:
				// Any other column type, such as CHAR, TIME or BLOB, is read as text through
				// getString.
				return VarChar.TYPE;
		}
	}

	/** Reads the 1-based column as a value of the type; SQL NULL gives NIL. */
	@NotNull
	static Data read(@NotNull ResultSet rs, int jdbcIndex, @NotNull DataType<?> type) throws SQLException {
		// The type is compared by identity, so it must be one of the constants that dataType
		// returns.
		if (type == Int32.TYPE) {
			int v = rs.getInt(jdbcIndex);
			// getInt returns 0 for SQL NULL, so wasNull tells NULL apart from a stored 0; the
			// Int64 and Bool branches work the same way.
			return rs.wasNull() ? Int32.NIL : Int32.valueOf(v);
		} else if (type == Int64.TYPE) {
			long v = rs.getLong(jdbcIndex);
			return rs.wasNull() ? Int64.NIL : Int64.valueOf(v);
		} else if (type == Float64.TYPE) {
			BigDecimal v = rs.getBigDecimal(jdbcIndex);
			// Object getters return null for SQL NULL, so no wasNull check is needed here or for
			// dates and texts.
			return v == null ? Float64.NIL : Float64.valueOf(v.doubleValue());
		} else if (type == Bool.TYPE) {
			boolean v = rs.getBoolean(jdbcIndex);
			return rs.wasNull() ? Bool.NIL : Bool.valueOf(v);
		} else if (type == Date.TYPE) {
			java.sql.Date v = rs.getDate(jdbcIndex);
			return v == null ? Date.NIL : Date.valueOf(v.toLocalDate());
		} else if (type == DateTime.TYPE) {
			Timestamp v = rs.getTimestamp(jdbcIndex);
			return v == null ? DateTime.NIL : DateTime.valueOf(v.toLocalDateTime());
		}
		String v = rs.getString(jdbcIndex);
		return v == null ? VarChar.NIL : VarChar.valueOf(v);
	}
}
