/*
 * Chooses between two branches by a condition. The node holds its three operand subtrees and
 * evaluates them against whatever context it is given.
 */
package com.calnolio.lisa.util.formula.cup.nodes;

import com.calnolio.lisa.util.formula.FormulaResultDataType;
import com.calnolio.lisa.util.formula.cup.DefaultFormulaContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The function IF(condition; then; else).
 */
public class IfFunctionNode extends ParseTreeNode {

	private final ParseTreeNode condition;
	private final ParseTreeNode thenNode;
	private final ParseTreeNode elseNode;

	public IfFunctionNode(@NotNull ParseTreeNode condition, @NotNull ParseTreeNode thenNode,
			@NotNull ParseTreeNode elseNode) {
		this.condition = condition;
		this.thenNode = thenNode;
		this.elseNode = elseNode;
	}

	@NotNull
	public ParseTreeNode getCondition() {
		return condition;
	}

	@NotNull
	public ParseTreeNode getThenNode() {
		return thenNode;
	}

	@NotNull
	public ParseTreeNode getElseNode() {
		return elseNode;
	}

	/** The operands in which variables can occur: condition, then and else. */
	@NotNull
	public List<ParseTreeNode> getPossibleVariableDelegates() {
		return List.of(condition, thenNode, elseNode);
	}

	/** The type of the then branch (both branches give values of one type). */
	@Override
	public FormulaResultDataType getDataType(DefaultFormulaContext context) {
		// Only the then branch is asked, so a formula whose else branch has another type still
		// reports the then branch's type.
		return thenNode.getDataType(context);
	}

	@Override
	public Object getResult(DefaultFormulaContext context) {
		// Only Boolean.TRUE selects the then branch; false, null or a non-Boolean condition
		// selects else. Only the chosen branch is evaluated.
		return Boolean.TRUE.equals(condition.getResult(context)) ? thenNode.getResult(context) : elseNode.getResult(context);
	}

	@Override
	public String toString() {
		// Arguments are separated by semicolons, e.g. IF((a > 1); "x"; "y").
		return "IF(" + condition + "; " + thenNode + "; " + elseNode + ")";
	}
}
