package com.calnolio.lisa.doc.html;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table cell holding blocks; a header cell is shown as a column or row heading. Text given
 * directly becomes one paragraph.
 */
public class TableDataBlock extends MediaBlock {

	private static final long serialVersionUID = 1L;

	private boolean header;
	private int horizontalSpan = 1;
	private byte horizontalAlignment;
	private byte verticalAlignment;
	private int columnWidth;
	private final List<MediaBlock> blocks = new ArrayList<>();
	// how the cell looks (background, foreground, bold ...), as Swing text attributes; empty for the default look
	private final javax.swing.text.SimpleAttributeSet cellAttributes = new javax.swing.text.SimpleAttributeSet();

	public TableDataBlock(@NotNull MediaBlock... blocks) {
		this(false, blocks);
	}

	public TableDataBlock(boolean header, @NotNull MediaBlock... blocks) {
		this.header = header;
		this.blocks.addAll(Arrays.asList(blocks));
	}

	/** An empty cell that looks as the attributes say (StyleConstants background, foreground, bold ...). */
	public TableDataBlock(@NotNull javax.swing.text.AttributeSet cellAttributes, boolean header) {
		this(header);
		this.cellAttributes.addAttributes(cellAttributes);
	}

	/** The look of the cell (a copy). */
	@NotNull
	public javax.swing.text.AttributeSet getCellAttributes() {
		return cellAttributes.copyAttributes();
	}

	public TableDataBlock(@NotNull Data text) {
		this(false, text);
	}

	public TableDataBlock(boolean header, @NotNull Data text) {
		this(header, new ParagraphBlock(new TextContent(text)));
	}

	public TableDataBlock(@Nullable String text) {
		this(false, text);
	}

	public TableDataBlock(boolean header, @Nullable String text) {
		this(header, new ParagraphBlock(new TextContent(text)));
	}

	public boolean isHeader() {
		return header;
	}

	public void addBlock(@NotNull MediaBlock block) {
		blocks.add(block);
	}

	@NotNull
	public List<MediaBlock> getBlockChildren() {
		return Collections.unmodifiableList(blocks);
	}

	public byte getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(byte horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
	}

	public void setHeader(boolean header) {
		this.header = header;
	}

	/** How many columns the cell spans (1 or more). */
	public int getHorizontalSpan() {
		return horizontalSpan;
	}

	public void setHorizontalSpan(int horizontalSpan) {
		if (horizontalSpan < 1) {
			throw new IllegalArgumentException("span below 1: " + horizontalSpan);
		}
		this.horizontalSpan = horizontalSpan;
	}

	/** The preferred width of the cell's column in points; 0 leaves it to the layout. */
	public int getColumnWidth() {
		return columnWidth;
	}

	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
	}

	public byte getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setVerticalAlignment(byte verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	List<MediaPart> modifiableChildren() {
		return (List) blocks;
	}
}
