package com.calnolio.summa.client.sections.journal.formbe.format;

/**
 * Format of a column. Values are fixed in the constructors; no setter changes them afterwards.
 */
public class ColumnFormat implements Format {

	/**
	 * Shared "no value" marker for both border and background. Both constant families start at 1,
	 * so -1 never collides with them.
	 */
	public static final byte NOT_SET = -1;
	/** Borders to right of column */
	public static final byte BORDER_BLACK = 1;
	public static final byte BORDER_BLUE_THICK = 2;
	public static final byte BORDER_BLACK_THICK = 3;
	public static final byte BORDER_BLASS_BLAU = 4;

	/** Background */
	public static final byte BACKGROUND_LIGHT_GRAY = 1;
	public static final byte BACKGROUND_PATTERN_GRAY = 2;
	public static final byte BACKGROUND_GREEN = 3;
	public static final byte BACKGROUND_LIGHT_BLUE = 4;

	/**
	 * No border, no background, row formats used, and alignment left unset.
	 */
	public static final ColumnFormat DEFAULT = new ColumnFormat(NOT_SET,
			NOT_SET, true, NOT_SET_ALIGNMENT);

	private byte rightBorderStyle;
	private byte background;
	/** Accept formatKeys from AbstractFormRow */
	private boolean useRowFormat;
	private int alignment;

	/*-************************************** Constructor **************************************************-*/

	/**
	 * Creates a format for a column.
	 * 
	 * @param rightBorderStyle
	 *            Border style of the right cell border (see BORDER_ Constants).
	 * @param useRowFormat
	 *            Flag to use the format keys from the FormRow ands ignore keys
	 *            defined by this creator
	 * @param background
	 *            Background fill of cells in this column  (see BACKGROUND_ Constants).
	 */
	public ColumnFormat(byte rightBorderStyle, byte background,
			boolean useRowFormat) {
		this.rightBorderStyle = rightBorderStyle;
		this.useRowFormat = useRowFormat;
		this.background = background;
	}

	/**
	 * Creates a format for a column.
	 * 
	 * @param rightBorderStyle
	 *            Border style of the right cell border (see BORDER_ Constants).
	 * @param useRowFormat
	 *            Flag to use the format keys from the FormRow ands ignore keys
	 *            defined by this creator
	 * @param background
	 *            Background fill of cells in this column  (see BACKGROUND_ Constants).
	 * @param alignment
	 *            Combination of Cell Alignment (LEFT,CENTER,RIGHT)
	 */
	public ColumnFormat(byte rightBorderStyle, byte background, boolean useRowFormat, int alignment) {
		this.rightBorderStyle = rightBorderStyle;
		this.useRowFormat = useRowFormat;
		// Only this constructor sets the alignment. Pass NOT_SET_ALIGNMENT explicitly if no
		// alignment is wanted.
		this.alignment = alignment;
		this.background = background;
	}

	/*-************************************** Getters / Setters **************************************************-*/

	/** Border style of the right cell border */
	public byte getRightBorderStyle() {
		return rightBorderStyle;
	}

	/** Format of gridrows will be used, if true */
	public boolean isUseRowFormat() {
		return useRowFormat;
	}

	/** columns cell alignment */
	public int getAlignment() {
		return alignment;
	}
	/** Background fill of cells in this column  (see BACKGROUND_ Constants). */
	public byte getBackground() {
		return background;
	}

}
