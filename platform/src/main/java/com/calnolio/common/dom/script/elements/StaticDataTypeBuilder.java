/*
 * Caches one builder per data type and hands that same instance out on every later request, so
 * builders of one type are identical objects.
 */
package com.calnolio.common.dom.script.elements;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_data.DataType;

/**
 * A {@link DataTypeBuilder} of one fixed type; one instance per type.
 */
public final class StaticDataTypeBuilder implements DataTypeBuilder
{
	private static final Map<DataType<?>, StaticDataTypeBuilder> BUILDERS = new ConcurrentHashMap<>();

	private final DataType<?> dataType;


	private StaticDataTypeBuilder(DataType<?> dataType)
	{
		this.dataType = Objects.requireNonNull(dataType);
	}


	public static StaticDataTypeBuilder getStaticDataTypeBuilder(DataType<?> dataType)
	{
		// Atomic on ConcurrentHashMap, so concurrent calls for one type share one builder; a null
		// type throws.
		return BUILDERS.computeIfAbsent(dataType, StaticDataTypeBuilder::new);
	}


	@Override
	public DataType<?> getDataType()
	{
		return dataType;
	}


	@Override
	public String toString()
	{
		return "StaticDataTypeBuilder[" + dataType + "]";
	}
}
