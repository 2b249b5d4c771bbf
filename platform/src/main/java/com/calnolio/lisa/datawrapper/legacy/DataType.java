package com.calnolio.lisa.datawrapper.legacy;

import com.calnolio.common.dom.base.data.ParameterDataType;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A data type of the old data wrapper, still found in old model files; its values are read as data of a current
 * type.
 */
public interface DataType<T> {

	/** The current data type the values of this type are read as. */
	@NotNull
	ln.base_data.DataType<?> getCurrentDataType();

	/** The kind of script parameter the values of this type are. */
	@NotNull
	default ParameterDataType getParameterDataType() {
		return ParameterDataType.getParameterDataTypeFor(getCurrentDataType());
	}

	/**
	 * The type an old DataType element describes: its "name" attribute names one of {@link DataTypes}.
	 *
	 * @throws IllegalArgumentException if it names none
	 */
	@NotNull
	static DataType<?> createDataTypeFrom(@NotNull LNElement element) {
		return DataTypes.fromString(XMLUtil.getString(element, "name"));
	}
}
