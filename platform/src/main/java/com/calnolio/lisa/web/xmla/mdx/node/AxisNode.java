/*
 * Holds one axis clause of a parsed MDX SELECT or its WHERE part, and writes it back as MDX text.
 */
package com.calnolio.lisa.web.xmla.mdx.node;

import com.calnolio.lisa.web.xmla.mdx.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An axis of a SELECT statement (or its WHERE part): the expression placed on it, whether empty
 * tuples are left out, and the dimension properties asked for.
 */
public class AxisNode extends ParseTreeNode {

	@NotNull
	private final Axis axis;
	private final boolean nonEmpty;
	/**
	 * May be null; toString then writes the word null in its place.
	 */
	@Nullable
	private final ParseTreeNode expression;
	@NotNull
	private final List<IdentifierNode> dimensionProperties;

	public AxisNode(@NotNull Axis axis, boolean nonEmpty, @Nullable ParseTreeNode expression,
			@NotNull List<IdentifierNode> dimensionProperties) {
		this.axis = axis;
		this.nonEmpty = nonEmpty;
		this.expression = expression;
		// Copied and wrapped so later changes to the caller's list don't reach the node and
		// callers can't modify it.
		this.dimensionProperties = Collections.unmodifiableList(new ArrayList<>(dimensionProperties));
	}

	@NotNull
	public Axis getAxis() {
		return axis;
	}

	public boolean isNonEmpty() {
		return nonEmpty;
	}

	@Nullable
	public ParseTreeNode getExpression() {
		return expression;
	}

	@NotNull
	public List<IdentifierNode> getDimensionProperties() {
		return dimensionProperties;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (nonEmpty) {
			sb.append("NON EMPTY ");
		}
		sb.append(expression);
		if (!dimensionProperties.isEmpty()) {
			sb.append(" DIMENSION PROPERTIES ");
			// Properties are comma-separated, so two properties a and b give DIMENSION PROPERTIES
			// a, b.
			for (int i = 0; i < dimensionProperties.size(); i++) {
				sb.append(i == 0 ? "" : ", ").append(dimensionProperties.get(i));
			}
		}
		// The slicer has no ON part, so for Axis.FILTER the text is only the expression as written
		// after WHERE; ROWS gives "... ON ROWS".
		if (!axis.isFilter()) {
			sb.append(" ON ").append(axis);
		}
		return sb.toString();
	}
}
