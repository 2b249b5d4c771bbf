package com.calnolio.lisa.web.xmla.mdx.node;

import org.jetbrains.annotations.NotNull;

/**
 * A named set of a WITH part or CREATE SET statement: its name and formula.
 */
public class WithSetNode extends ParseTreeNode {

	@NotNull
	private final IdentifierNode identifier;
	@NotNull
	private final ParseTreeNode expression;

	public WithSetNode(@NotNull IdentifierNode identifier, @NotNull ParseTreeNode expression) {
		this.identifier = identifier;
		this.expression = expression;
	}

	@NotNull
	public IdentifierNode getIdentifier() {
		return identifier;
	}

	@NotNull
	public ParseTreeNode getExpression() {
		return expression;
	}

	@Override
	public String toString() {
		return "SET " + identifier + " AS " + expression;
	}
}
