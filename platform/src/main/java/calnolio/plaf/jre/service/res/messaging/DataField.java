/*
 * Gives a named field the data type of its values; a null type throws NullPointerException.
 * valueOf does the same as the protected constructor, which subclasses such as IndexField call
 * with a fixed type.
 */
package calnolio.plaf.jre.service.res.messaging;

import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.DataType;

/**
 * A column holding values of one data type.
 */
public class DataField<T extends Data> extends Field<T> {

	private final DataType<T> dataType;

	protected DataField(String name, DataType<T> dataType, boolean optional) {
		super(name, optional);
		this.dataType = Objects.requireNonNull(dataType);
	}

	public static <T extends Data> DataField<T> valueOf(String name, DataType<T> dataType, boolean optional) {
		return new DataField<>(name, dataType, optional);
	}

	public DataType<T> getDataType() {
		return dataType;
	}
}
