package com.calnolio.lisa.doc.html.dynamicreport;

import com.calnolio.lisa.doc.html.TableBlock;

import org.jetbrains.annotations.NotNull;

/**
 * How a generated report table looks: the layout codes handed to its table block.
 */
public final class DynamicMediaDocumentReportTableAppearance {

	private final byte tableType;
	private final byte horizontalAlignment;
	private final boolean margin;
	private final byte cellPadding;
	private final byte borderType;

	public DynamicMediaDocumentReportTableAppearance(byte tableType, byte horizontalAlignment, boolean margin,
			byte cellPadding, byte borderType) {
		this.tableType = tableType;
		this.horizontalAlignment = horizontalAlignment;
		this.margin = margin;
		this.cellPadding = cellPadding;
		this.borderType = borderType;
	}

	/** A table over the full width with horizontal lines between the rows. */
	@NotNull
	public static DynamicMediaDocumentReportTableAppearance createHorizontalFilled() {
		return new DynamicMediaDocumentReportTableAppearance((byte) 2, (byte) 1, false, (byte) 2, (byte) 2);
	}

	@NotNull
	TableBlock createTableBlock() {
		TableBlock table = new TableBlock(tableType);
		table.setHorizontalAlignment(horizontalAlignment);
		table.setMargin(margin);
		table.setCellPadding(cellPadding);
		table.setBorderType(borderType);
		return table;
	}
}
