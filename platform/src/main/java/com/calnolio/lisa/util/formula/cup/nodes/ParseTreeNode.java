package com.calnolio.lisa.util.formula.cup.nodes;

import com.calnolio.lisa.util.formula.FormulaResultDataType;
import com.calnolio.lisa.util.formula.cup.DefaultFormulaContext;

import org.jetbrains.annotations.Nullable;

/**
 * A node of a parsed formula. Operators have a left and (unless unary) a right operand; the other nodes have none.
 */
public abstract class ParseTreeNode {

	@Nullable
	public ParseTreeNode getLeftNode() {
		return null;
	}

	@Nullable
	public ParseTreeNode getRightNode() {
		return null;
	}

	/** The type of value the node gives in the context (by the variables' types). */
	public abstract FormulaResultDataType getDataType(DefaultFormulaContext context);

	/**
	 * The value of the node for the context's variable values: BigDecimal, String, Boolean, a date of the context or
	 * null.
	 */
	@Nullable
	public abstract Object getResult(DefaultFormulaContext context);
}
