package com.calnolio.common.dom.base.data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ln.base_data.DataType;
import ln.base_data.connection.ExcelConnectionConfig;
import ln.base_data.connection.JDBCConnectionConfig;
import ln.base_data.connection.MDXConnectionConfig;
import ln.base_data.connection.MSAnalysisServicesConnectionConfig;
import ln.base_data.connection.OLAPConnectionConfig;
import ln.base_data.num.Float64;
import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.text.Password;
import ln.base_data.text.VarChar;
import ln.base_data.uri.DirectoryURI;
import ln.base_data.uri.FileURI;

/**
 * The kind of a parameter passed to a script or dashboard variable. A parameter is addressed by
 * a key made of its kind and its name.
 */
public enum ParameterDataType {

	BOOL, FILE, STRING, CONNECTION, INTEGER, DOUBLE, DIR, PASSWORD, SCRIPTTABLE, OTHER;

	/** The kind of the parameters of script tables. */
	public static final ParameterDataType SCRIPT_TABLE_PARAMETER_DATA_TYPE = SCRIPTTABLE;

	private static final char SEPARATOR = ':';

	/** The key of the parameter with the name. */
	@NotNull
	public String createKey(@NotNull String parameterName) {
		return name() + SEPARATOR + parameterName;
	}

	/**
	 * A value of an old model file: the "value" attribute of the element, else its text, read as the current type of
	 * the old data type.
	 *
	 * @throws IllegalArgumentException if the text is no value of that type
	 */
	@NotNull
	public ln.base_data.Data<?> loadFromPersistentLegacy(@NotNull ln.xml.LNElement value,
			@NotNull com.calnolio.lisa.datawrapper.legacy.DataType<?> legacyType) {
		String text = value.getValue("value");
		if (text == null) {
			text = value.getText();
		}
		try {
			return (ln.base_data.Data<?>) legacyType.getCurrentDataType().decode(text == null ? "" : text.trim());
		} catch (ln.base_encode.DecodingException e) {
			throw new IllegalArgumentException("no " + legacyType + " value: " + text, e);
		}
	}

	/** The kind of the parameters of the data type; null (no static type) means a script table. */
	@NotNull
	public static ParameterDataType getParameterDataTypeFor(@Nullable DataType<?> dataType) {
		if (dataType == null) {
			return SCRIPTTABLE;
		}
		if (dataType.equals(Bool.TYPE)) {
			return BOOL;
		}
		if (dataType.equals(FileURI.TYPE) || dataType.equals(ExcelConnectionConfig.TYPE)) {
			return FILE;
		}
		if (dataType.equals(VarChar.TYPE)) {
			return STRING;
		}
		if (dataType.equals(JDBCConnectionConfig.TYPE) || dataType.equals(OLAPConnectionConfig.TYPE)
				|| dataType.equals(MDXConnectionConfig.TYPE) || dataType.equals(MSAnalysisServicesConnectionConfig.TYPE)) {
			return CONNECTION;
		}
		if (dataType.equals(Int32.TYPE)) {
			return INTEGER;
		}
		if (dataType.equals(Float64.TYPE)) {
			return DOUBLE;
		}
		if (dataType.equals(DirectoryURI.TYPE)) {
			return DIR;
		}
		if (dataType.equals(Password.TYPE)) {
			return PASSWORD;
		}
		return OTHER;
	}
}
