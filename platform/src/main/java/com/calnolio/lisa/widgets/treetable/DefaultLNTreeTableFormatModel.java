package com.calnolio.lisa.widgets.treetable;

import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.ui_scaling.dto.UIScaleContext;

/**
 * The format model of a tree table whose nodes name their row format ({@link FormatableNode#getRowFormatID()}): the
 * rows take the format and height registered for that id in {@link Resources}; other nodes and unknown ids get the
 * column formats and default heights.
 */
public class DefaultLNTreeTableFormatModel extends AbstractLNTreeTableFormatModel {

	public DefaultLNTreeTableFormatModel() {
	}

	/** The row format registered for the node's id; null when the node has none. */
	protected LNTreeTableRowFormat getRowFormatOf(Object node) {
		return node instanceof FormatableNode ? Resources.getInstance().getRowFormat(((FormatableNode) node).getRowFormatID()) : null;
	}

	@Override
	public LNCellFormat getRowFormat(Object node, boolean expanded) {
		LNTreeTableRowFormat rowFormat = getRowFormatOf(node);
		if (rowFormat == null) {
			return super.getRowFormat(node, expanded);
		}
		return (expanded ? rowFormat.getExpandedRowFormat() : rowFormat.getRowFormat()).cloneFormat();
	}

	@Override
	public int getRowHeight(Object node, boolean expanded, UIScaleContext scaleContext) {
		LNTreeTableRowFormat rowFormat = getRowFormatOf(node);
		return rowFormat == null ? super.getRowHeight(node, expanded, scaleContext) : rowFormat.getHeight(expanded, scaleContext);
	}
}
