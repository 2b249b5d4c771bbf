package com.calnolio.summa.client.sections.journal.formbe.format;

/**
 * Format of a single cell. Values are fixed in the constructors; no setter changes them
 * afterwards.
 */
public class CellFormat implements Format {

	/**
	 * FOREGROUND-Konstanten: Unterscheidung zwischen StandardFormat-Zellen und
	 * fehlerhaft gebuchten Zellen
	 */
	public static final byte FOREGROUND_STANDARD = 1;
	public static final byte FOREGROUND_INVALID = 2;

	/**
	 * Default instance without special formatting.
	 */
	public static final CellFormat DEFAULT = new CellFormat(NOT_SET_ALIGNMENT);

	/**
	 * Alignment inside the cell.
	 */
	private int alignment;

	/**
	 * Foreground color.
	 */
	private byte foreground;

	/**
	 * Creates a cell format from alignment with default foreground color
	 * ({@link #FOREGROUND_STANDARD}).
	 * 
	 * @param alignment
	 *            Combination of Cell Alignment (LEFT,CENTER,RIGHT)
	 */
	public CellFormat(int alignment) {
		this.alignment = alignment;
		// With this constructor the foreground is always FOREGROUND_STANDARD, so DEFAULT uses the
		// standard foreground with NOT_SET_ALIGNMENT from Format.
		this.foreground = FOREGROUND_STANDARD;
	}

	/**
	 * Creates a cell format from alignment and foreground color.
	 * 
	 * @param alignment
	 *            Combination of Cell Alignment (LEFT,CENTER,RIGHT)
	 * @param foreground
	 *            Foreground color of the cell (see FOREGROUND_ constants).
	 */
	public CellFormat(int alignment, byte foreground) {
		this.alignment = alignment;
		// The foreground is stored as given and is not checked against the FOREGROUND_ constants.
		this.foreground = foreground;
	}

	/** Cell Alignment */
	public int getAlignment() {
		return alignment;
	}

	/**
	 * Foreground color standard is {@link #FOREGROUND_STANDARD}.
	 */
	public byte getForeground() {
		return foreground;
	}

}
