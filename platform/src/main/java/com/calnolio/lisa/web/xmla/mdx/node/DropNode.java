/*
 * Represents a parsed DROP MEMBER or DROP SET statement that names its target by an identifier;
 * toString gives, for example, DROP SET [MySet], using the name of the enum constant.
 */
package com.calnolio.lisa.web.xmla.mdx.node;

import org.jetbrains.annotations.NotNull;

/**
 * A DROP MEMBER or DROP SET statement.
 */
public class DropNode extends ParseTreeNode {

	public enum Type {
		MEMBER,
		SET
	}

	@NotNull
	private final Type type;
	@NotNull
	private final IdentifierNode identifier;

	public DropNode(@NotNull Type type, @NotNull IdentifierNode identifier) {
		this.type = type;
		this.identifier = identifier;
	}

	@NotNull
	public Type getType() {
		return type;
	}

	@NotNull
	public IdentifierNode getIdentifier() {
		return identifier;
	}

	@Override
	public String toString() {
		return "DROP " + type + " " + identifier;
	}
}
