package com.calnolio.lisa.widgets.table;

/**
 * A change of a table's model or format model.
 */
public class LNTableModelEvent {

	/** Rows, columns and values may all have changed. */
	public static final byte TOTAL_RESET = 1;
	/** Only the values changed; rows and columns stay. */
	public static final byte DATA_CHANGED = 2;
	/** Column widths or weights changed. */
	public static final byte COLUMN_WIDTH_CHANGED = 3;

	private final Object source;
	private final byte type;

	public LNTableModelEvent(Object source, byte type) {
		this.source = source;
		this.type = type;
	}

	public Object getSource() {
		return source;
	}

	/** One of {@link #TOTAL_RESET}, {@link #DATA_CHANGED}, {@link #COLUMN_WIDTH_CHANGED}. */
	public byte getType() {
		return type;
	}
}
