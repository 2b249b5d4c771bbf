package com.calnolio.summa.client.sections.journal.formbe.format;

/**
 * Format of a whole row. Values are fixed in the constructors; no setter changes them afterwards.
 */
public class RowFormat implements Format {

	/**
	 * Row format types (FORMAT_TYPE_ constants).
	 */
	public static final int FORMAT_TYPE_DEFAULT = -1;
	/**
	 * FORMAT_TYPE_ values are distinct identifiers, not an ordering or a bit mask; only
	 * FORMAT_TYPE_DEFAULT is negative.
	 */
	public static final int FORMAT_TYPE_TITLE = 1;
	public static final int FORMAT_TYPE_SUM = 2;
	public static final int FORMAT_TYPE_ITALIC_BLUE = 3;
	public static final int FORMAT_TYPE_TOTAL_SUM = 4;
	public static final int FORMAT_TYPE_UNDERLINED = 5;
	public static final int FORMAT_TYPE_BOLD = 6;
	public static final int FORMAT_TYPE_SUB_TITLE = 7;

	/**
	 * Defaultobject for a FormRow without format instructions.
	 */
	public static final RowFormat DEFAULT = new RowFormat(FORMAT_TYPE_DEFAULT);

	private int rowFormatType;
	private boolean useAlways;

	/*-************************************** Constructor **************************************************-*/

	/**
	 * Creates a format for a row.
	 * 
	 * @param rowFormatType
	 *            Format type from this class (starting with
	 *            FORMAT_TYPE_ )
	 */
	public RowFormat(int rowFormatType) {
		this.rowFormatType = rowFormatType;
		// Without the flag, the row format does not override column formats.
		this.useAlways = false;
	}

	/**
	 * Creates a format for a row.
	 * 
	 * @param rowFormatType
	 *            Format type from this class (starting with
	 *            FORMAT_TYPE_ )
	 * @param useAlways
	 *            Use{@code true} to enforce the format, even if column formats
	 *            are set.
	 */
	public RowFormat(int rowFormatType, boolean useAlways) {
		this.rowFormatType = rowFormatType;
		this.useAlways = useAlways;
	}

	/*-************************************** Getters / Setters **************************************************-*/

	/** Format type (FORMAT_TYPE_ Constants) */
	public int getRowFormatType() {
		return rowFormatType;
	}

	/** Use{@code true} to enforce the format, even if column formats are set */
	public boolean isUseAlways() {
		return useAlways;
	}
}
