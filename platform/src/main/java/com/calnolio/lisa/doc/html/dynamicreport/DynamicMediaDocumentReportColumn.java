package com.calnolio.lisa.doc.html.dynamicreport;

import java.io.Serializable;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * A column of a generated report table: the key it is looked up by, its title and the layout
 * codes of its cells (horizontal and vertical alignment).
 */
public class DynamicMediaDocumentReportColumn<K> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final K columnKey;
	private final Data title;
	private final byte horizontalAlignment;
	private final byte verticalAlignment;

	public DynamicMediaDocumentReportColumn(@NotNull K columnKey, @NotNull Data title, byte horizontalAlignment, byte verticalAlignment) {
		this.columnKey = columnKey;
		this.title = title;
		this.horizontalAlignment = horizontalAlignment;
		this.verticalAlignment = verticalAlignment;
	}

	@NotNull
	public K getColumnKey() {
		return columnKey;
	}

	@NotNull
	public Data getTitle() {
		return title;
	}

	public byte getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public byte getVerticalAlignment() {
		return verticalAlignment;
	}
}
