package com.calnolio.lisa.web.xmla.mdx.node;

import org.jetbrains.annotations.NotNull;

/**
 * A calculated member of a WITH part or CREATE MEMBER statement: its name and formula.
 */
public class WithMemberNode extends ParseTreeNode {

	@NotNull
	private final IdentifierNode identifier;
	@NotNull
	private final ParseTreeNode expression;

	public WithMemberNode(@NotNull IdentifierNode identifier, @NotNull ParseTreeNode expression) {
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
		return "MEMBER " + identifier + " AS " + expression;
	}
}
