package com.calnolio.summa.client.sections.journal.formbe.format;

public interface Format {

	/**
	 * Text-Alignments for align inside cells or columns (see ColumnFormat,
	 * CellFormat)
	 */
	public static final int NOT_SET_ALIGNMENT = -1;
	/**
	 * The numbers do not follow left-to-right order (CENTER is 1, LEFT is 2), so never compare
	 * alignments by size.
	 */
	public static final int LEFT_ALIGNMENT = 2;
	public static final int CENTER_ALIGNMENT = 1;
	public static final int RIGHT_ALIGNMENT = 3;
}
