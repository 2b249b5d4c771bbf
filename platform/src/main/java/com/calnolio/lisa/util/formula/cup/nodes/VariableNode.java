package com.calnolio.lisa.util.formula.cup.nodes;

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

	@Override
	public String toString() {
		return variableName;
	}
}
