package com.calnolio.lisa.doc.html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A table of rows. The bytes are layout codes handed on to the renderer (table type,
 * horizontal alignment, cell padding, border type).
 */
public class TableBlock extends MediaBlock {

	private static final long serialVersionUID = 1L;

	private final byte tableType;
	private byte horizontalAlignment;
	private boolean margin;
	private byte cellPadding;
	private byte borderType;
	private boolean horizontalFill;
	private boolean smallPDFFonts;
	private final List<TableRowBlock> rows = new ArrayList<>();

	public TableBlock(byte tableType) {
		this.tableType = tableType;
	}

	/** Whether the table is printed with smaller fonts in PDF output. */
	public boolean isSmallPDFFonts() {
		return smallPDFFonts;
	}

	public void setSmallPDFFonts(boolean smallPDFFonts) {
		this.smallPDFFonts = smallPDFFonts;
	}

	public byte getTableType() {
		return tableType;
	}

	public byte getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(byte horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
	}

	public boolean isMargin() {
		return margin;
	}

	public void setMargin(boolean margin) {
		this.margin = margin;
	}

	public byte getCellPadding() {
		return cellPadding;
	}

	public void setCellPadding(byte cellPadding) {
		this.cellPadding = cellPadding;
	}

	public byte getBorderType() {
		return borderType;
	}

	public void setBorderType(byte borderType) {
		this.borderType = borderType;
	}

	/** Whether the table takes the full width. */
	public boolean isHorizontalFill() {
		return horizontalFill;
	}

	public void setHorizontalFill(boolean horizontalFill) {
		this.horizontalFill = horizontalFill;
	}

	public void addTableRow(@NotNull TableRowBlock row) {
		rows.add(row);
	}

	@NotNull
	public List<TableRowBlock> getRows() {
		return Collections.unmodifiableList(rows);
	}

	@NotNull
	public TableRowBlock getRow(int index) {
		return rows.get(index);
	}
}
