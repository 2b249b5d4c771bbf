package com.calnolio.lisa.util.formula.cup;

import com.calnolio.lisa.util.formula.FormulaResultDataType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values and types of the variables a formula is evaluated with. Numbers are taken as BigDecimal.
 */
public final class DefaultFormulaContext {

	private final Map<String, Object> values;
	private final Map<String, FormulaResultDataType> dataTypes;

	private DefaultFormulaContext(Map<String, Object> values, Map<String, FormulaResultDataType> dataTypes) {
		this.values = values;
		this.dataTypes = dataTypes;
	}

	/** A context with copies of the maps. */
	@NotNull
	public static DefaultFormulaContext create(@NotNull Map<String, ?> values, @NotNull Map<String, FormulaResultDataType> dataTypes) {
		return new DefaultFormulaContext(new HashMap<>(values), new HashMap<>(dataTypes));
	}

	/** The value of the variable; null where it has none. */
	@Nullable
	public Object getValue(@NotNull String variableName) {
		Object value = values.get(variableName);
		if (value instanceof Number && !(value instanceof BigDecimal)) {
			return new BigDecimal(value.toString());
		}
		return value;
	}

	@Nullable
	public FormulaResultDataType getDataType(@NotNull String variableName) {
		return dataTypes.get(variableName);
	}
}
