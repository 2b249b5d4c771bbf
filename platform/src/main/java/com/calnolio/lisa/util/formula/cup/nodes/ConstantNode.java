/*
 * Holds a literal value fixed at parse time and reports it unchanged, whatever the context.
 */
package com.calnolio.lisa.util.formula.cup.nodes;

import com.calnolio.lisa.util.formula.FormulaResultDataType;
import com.calnolio.lisa.util.formula.cup.DefaultFormulaContext;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * A number, text or truth value written in the formula.
 */
public class ConstantNode extends ParseTreeNode {

	@NotNull
	private final Object value;

	/** @param value a BigDecimal, String or Boolean */
	public ConstantNode(@NotNull Object value) {
		this.value = value;
	}

	@Override
	public FormulaResultDataType getDataType(DefaultFormulaContext context) {
		if (value instanceof BigDecimal) {
			return FormulaResultDataType.DECIMAL;
		}
		// Anything that is neither a BigDecimal nor a Boolean counts as text.
		return value instanceof Boolean ? FormulaResultDataType.BOOLEAN : FormulaResultDataType.STRING;
	}

	@Override
	public Object getResult(DefaultFormulaContext context) {
		return value;
	}

	@Override
	public String toString() {
		// Texts are shown in double quotes, while 1.5 and true print bare.
		return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
	}
}
