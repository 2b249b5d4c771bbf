package com.calnolio.lisa.web.xmla.mdx.node;

import org.jetbrains.annotations.NotNull;

/**
 * A CREATE MEMBER or CREATE SET statement; its node is the member or set created.
 */
public class CreateNode extends ParseTreeNode {

	public enum Type {
		MEMBER,
		SET
	}

	@NotNull
	private final Type type;
	@NotNull
	private final ParseTreeNode node;

	public CreateNode(@NotNull Type type, @NotNull ParseTreeNode node) {
		this.type = type;
		this.node = node;
	}

	@NotNull
	public Type getType() {
		return type;
	}

	/**
	 * The WithMemberNode or WithSetNode created.
	 */
	@NotNull
	public ParseTreeNode getNode() {
		return node;
	}

	@Override
	public String toString() {
		return "CREATE " + node;
	}
}
