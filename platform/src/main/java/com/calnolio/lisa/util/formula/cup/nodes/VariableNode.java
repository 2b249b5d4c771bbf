package com.calnolio.lisa.util.formula.cup.nodes;

import com.calnolio.lisa.util.formula.FormulaResultDataType;
import com.calnolio.lisa.util.formula.cup.DefaultFormulaContext;

import org.jetbrains.annotations.NotNull;

/**
 * A variable of a formula, referred to by name.
 */
public class VariableNode extends ParseTreeNode {

	private final String variableName;

	public VariableNode(@NotNull String variableName) {
		this.variableName = variableName;
	}

	@NotNull
	public String getVariableName() {
		return variableName;
	}

	/** The type the context gives the variable; text where it gives none. */
	@Override
	public FormulaResultDataType getDataType(DefaultFormulaContext context) {
		FormulaResultDataType type = context.getDataType(variableName);
		return type == null ? FormulaResultDataType.STRING : type;
	}

	@Override
	public Object getResult(DefaultFormulaContext context) {
		return context.getValue(variableName);
	}

	@Override
	public String toString() {
		return variableName;
	}
}
