package com.calnolio.lisa.web.xmla.mdx.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A SELECT statement: the members and sets of its WITH part, its axes, the cube (or subselect)
 * it reads from, the slicer of its WHERE part and the cell properties asked for.
 */
public class SelectNode extends ParseTreeNode {

	@NotNull
	private final List<ParseTreeNode> withList;
	@NotNull
	private final List<AxisNode> axisList;
	@NotNull
	private final ParseTreeNode from;
	@Nullable
	private final AxisNode filterAxis;
	@NotNull
	private final List<IdentifierNode> cellPropertyList;

	public SelectNode(@NotNull List<ParseTreeNode> withList, @NotNull List<AxisNode> axisList, @NotNull ParseTreeNode from,
			@Nullable AxisNode filterAxis, @NotNull List<IdentifierNode> cellPropertyList) {
		this.withList = Collections.unmodifiableList(new ArrayList<>(withList));
		this.axisList = Collections.unmodifiableList(new ArrayList<>(axisList));
		this.from = from;
		this.filterAxis = filterAxis;
		this.cellPropertyList = Collections.unmodifiableList(new ArrayList<>(cellPropertyList));
	}

	/**
	 * The WithMemberNodes and WithSetNodes of the WITH part.
	 */
	@NotNull
	public List<ParseTreeNode> getWithList() {
		return withList;
	}

	@NotNull
	public List<AxisNode> getAxisList() {
		return axisList;
	}

	@NotNull
	public ParseTreeNode getFrom() {
		return from;
	}

	/**
	 * The WHERE part, or null if there is none.
	 */
	@Nullable
	public AxisNode getFilterAxis() {
		return filterAxis;
	}

	@NotNull
	public List<IdentifierNode> getCellPropertyList() {
		return cellPropertyList;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (!withList.isEmpty()) {
			sb.append("WITH");
			for (ParseTreeNode with : withList) {
				sb.append(' ').append(with);
			}
			sb.append(' ');
		}
		sb.append("SELECT ");
		for (int i = 0; i < axisList.size(); i++) {
			sb.append(i == 0 ? "" : ", ").append(axisList.get(i));
		}
		sb.append(" FROM ").append(from);
		if (filterAxis != null) {
			sb.append(" WHERE ").append(filterAxis);
		}
		if (!cellPropertyList.isEmpty()) {
			sb.append(" CELL PROPERTIES ");
			for (int i = 0; i < cellPropertyList.size(); i++) {
				sb.append(i == 0 ? "" : ", ").append(cellPropertyList.get(i));
			}
		}
		return sb.toString();
	}
}
