package com.calnolio.lisa.util;

/**
 * Ids of the row formats of tree tables (colour, weight and indentation of a row).
 */
public final class Resources {

	private Resources() {
	}

	public static final int FORMAT_CONTENT_BLACK = 1;
	public static final int FORMAT_CONTENT_BLUE = 2;
	public static final int FORMAT_CONTENT_RED = 3;
	public static final int FORMAT_CONTENT_GRAY = 4;
	public static final int FORMAT_FOLDER_4_STANDARD = 10;
	public static final int FORMAT_FOLDER_4_STANDARD_BOLD = 11;
	public static final int FORMAT_FOLDER_4_STANDARD_RED = 12;
	public static final int FORMAT_FOLDER_5_DASHED = 13;
	public static final int FORMAT_CONTENT_BLACK_BOLD = 5;
	public static final int FORMAT_CONTENT_TOTAL_SUM = 6;
	public static final int FORMAT_EMPTY_HALF_LINEHEIGHT = 7;
	public static final int FORMAT_FOLDER_ROOT = 14;
	public static final int FORMAT_FOLDER_1_BLUE = 15;
	public static final int FORMAT_FOLDER_6_BLACK = 16;
}
