/*
 * Builds every tree-table row format once, in the private constructor of the single instance, and
 * keeps them in a map keyed by the FORMAT_ ids. Each format combines a foreground colour, a font
 * and a cell background (null leaves that attribute unset) with a row height derived from 18
 * pixels. Some formats then get top or bottom borders added to the object already stored in the
 * map. getRowFormat looks up a format by id, and getChoosableRowFormats lists a fixed subset
 * paired with the display names from rowFormatName.
 */
package com.calnolio.lisa.util;

/**
 * Ids of the row formats of tree tables (colour, weight and indentation of a row).
 */
public final class Resources {

	/**
	 * Created during class initialisation. The constructor can read the FORMAT_ ids and ROW_HEIGHT
	 * even though they are declared further down, because they are compile-time int constants.
	 */
	private static final Resources INSTANCE = new Resources();
	private static final int ROW_HEIGHT = 18;

	/**
	 * Keyed by FORMAT_ id and filled only by the constructor; a second rowFormat call with the
	 * same id would replace the earlier entry.
	 */
	private final java.util.Map<Integer, com.calnolio.lisa.widgets.treetable.LNTreeTableRowFormat> rowFormats = new java.util.HashMap<>();

	private Resources() {
		rowFormat(FORMAT_CONTENT_BLACK, null, null, null, ROW_HEIGHT);
		rowFormat(FORMAT_CONTENT_BLUE, LookAndFeel.COLOR_FOREGROUND_BLUE, null, null, ROW_HEIGHT);
		rowFormat(FORMAT_CONTENT_RED, LookAndFeel.COLOR_FOREGROUND_RED, null, null, ROW_HEIGHT);
		rowFormat(FORMAT_CONTENT_BLUE_LINE, LookAndFeel.COLOR_FOREGROUND_BLUE, null, null, ROW_HEIGHT);
		// The border goes onto the format already stored in the map, so this must follow the
		// rowFormat call for the same id; before that call, get would return null.
		rowFormats.get(FORMAT_CONTENT_BLUE_LINE).getRowFormat().setBorderStyle(javax.swing.SwingConstants.BOTTOM,
				com.calnolio.lisa.widgets.table.LNCellBorderStyle.BORDER_BLUE);
		rowFormat(FORMAT_CONTENT_GRAY, LookAndFeel.COLOR_FOREGROUND_GREY, null, null, ROW_HEIGHT);
		rowFormat(FORMAT_CONTENT_BLACK_BOLD, null, LookAndFeel.FONT_STANDARD_BOLD, null, ROW_HEIGHT);
		rowFormat(FORMAT_CONTENT_TOTAL_SUM, null, LookAndFeel.FONT_STANDARD_BOLD,
				com.calnolio.lisa.widgets.table.LNCellBackground.UNIQUE_GREY_BLUE, ROW_HEIGHT);
		// ROW_HEIGHT / 2 is 9 pixels by integer division.
		rowFormat(FORMAT_EMPTY_HALF_LINEHEIGHT, null, null, null, ROW_HEIGHT / 2);
		rowFormat(FORMAT_EMPTY_HALF_LINEHEIGHT_TRAVERSABLE, null, null, null, ROW_HEIGHT / 2);
		rowFormat(FORMAT_EMPTY_WHOLELINE, null, null, null, ROW_HEIGHT);
		// the separator lines' rows: a single line, a double line (the lines above and below a half-high row)
		rowFormat(FORMAT_EMPTY_SEVERALLINE, null, null, null, ROW_HEIGHT / 2);
		rowFormats.get(FORMAT_EMPTY_SEVERALLINE).getRowFormat().setBorderStyle(javax.swing.SwingConstants.BOTTOM,
				com.calnolio.lisa.widgets.table.LNCellBorderStyle.BLACK);
		rowFormat(FORMAT_EMPTY_DOUBLELINE, null, null, null, ROW_HEIGHT / 2);
		// A black line above and another below a 9-pixel row draw the double separator line.
		rowFormats.get(FORMAT_EMPTY_DOUBLELINE).getRowFormat().setBorderStyle(javax.swing.SwingConstants.TOP,
				com.calnolio.lisa.widgets.table.LNCellBorderStyle.BLACK);
		rowFormats.get(FORMAT_EMPTY_DOUBLELINE).getRowFormat().setBorderStyle(javax.swing.SwingConstants.BOTTOM,
				com.calnolio.lisa.widgets.table.LNCellBorderStyle.BLACK);
		rowFormat(FORMAT_FOLDER_4_STANDARD, null, null, com.calnolio.lisa.widgets.table.LNCellBackground.UNIQUE_LIGHT_GREY, ROW_HEIGHT);
		rowFormat(FORMAT_FOLDER_4_STANDARD_BOLD, null, LookAndFeel.FONT_STANDARD_BOLD,
				com.calnolio.lisa.widgets.table.LNCellBackground.UNIQUE_LIGHT_GREY, ROW_HEIGHT);
		rowFormat(FORMAT_FOLDER_4_STANDARD_RED, LookAndFeel.COLOR_FOREGROUND_RED, null,
				com.calnolio.lisa.widgets.table.LNCellBackground.UNIQUE_LIGHT_GREY, ROW_HEIGHT);
		rowFormat(FORMAT_FOLDER_5_DASHED, null, null, com.calnolio.lisa.widgets.table.LNCellBackground.PATTERN_GRAY, ROW_HEIGHT);
		// The root row is 22 pixels high (18 + 4), the tallest of the formats.
		rowFormat(FORMAT_FOLDER_ROOT, null, LookAndFeel.FONT_STANDARD_BOLD, com.calnolio.lisa.widgets.table.LNCellBackground.UNIQUE_BLUE,
				ROW_HEIGHT + 4);
		rowFormat(FORMAT_FOLDER_1_BLUE, LookAndFeel.COLOR_FOREGROUND_BLUE, LookAndFeel.FONT_STANDARD_BOLD,
				com.calnolio.lisa.widgets.table.LNCellBackground.UNIQUE_LIGHT_BLUE, ROW_HEIGHT);
		rowFormat(FORMAT_FOLDER_6_BLACK, null, LookAndFeel.FONT_STANDARD_BOLD, null, ROW_HEIGHT);
	}

	/** The one instance, holding the row formats. */
	public static Resources getInstance() {
		return INSTANCE;
	}

	/** The row format registered under the id (one of the FORMAT_ constants); null for an unknown id. */
	public com.calnolio.lisa.widgets.treetable.LNTreeTableRowFormat getRowFormat(int id) {
		return rowFormats.get(id);
	}

	/** The formats a user can give a row (the empty separator formats aside), in id order. */
	public java.util.List<com.calnolio.lisa.util.resources.RowFormatResource> getChoosableRowFormats() {
		java.util.List<com.calnolio.lisa.util.resources.RowFormatResource> result = new java.util.ArrayList<>();
		// The order of the list comes from this array, not from the numeric ids:
		// FORMAT_CONTENT_BLUE_LINE (19) comes third. Every id listed here needs a case in
		// rowFormatName, or building the list throws IllegalArgumentException.
		for (int id : new int[] { FORMAT_CONTENT_BLACK, FORMAT_CONTENT_BLUE, FORMAT_CONTENT_BLUE_LINE, FORMAT_CONTENT_RED, FORMAT_CONTENT_GRAY,
				FORMAT_CONTENT_BLACK_BOLD, FORMAT_CONTENT_TOTAL_SUM, FORMAT_FOLDER_4_STANDARD, FORMAT_FOLDER_4_STANDARD_BOLD,
				FORMAT_FOLDER_4_STANDARD_RED, FORMAT_FOLDER_5_DASHED, FORMAT_FOLDER_ROOT, FORMAT_FOLDER_1_BLUE, FORMAT_FOLDER_6_BLACK }) {
			// Each call makes new RowFormatResource objects, each pairing an id with its English
			// display name.
			result.add(new com.calnolio.lisa.util.resources.RowFormatResource(id, ln.base_data.text.Name.valueOf(rowFormatName(id))));
		}
		return result;
	}

	/**
	 * Only the choosable ids have names; the empty separator ids fall to the default case and
	 * throw.
	 */
	private static String rowFormatName(int id) {
		switch (id) {
			case FORMAT_CONTENT_BLACK: return "Content black";
			case FORMAT_CONTENT_BLUE: return "Content blue";
			case FORMAT_CONTENT_BLUE_LINE: return "Content blue underlined";
			case FORMAT_CONTENT_RED: return "Content red";
			case FORMAT_CONTENT_GRAY: return "Content gray";
			case FORMAT_CONTENT_BLACK_BOLD: return "Content black bold";
			case FORMAT_CONTENT_TOTAL_SUM: return "Total sum";
			case FORMAT_FOLDER_4_STANDARD: return "Folder standard";
			case FORMAT_FOLDER_4_STANDARD_BOLD: return "Folder standard bold";
			case FORMAT_FOLDER_4_STANDARD_RED: return "Folder standard red";
			case FORMAT_FOLDER_5_DASHED: return "Folder dashed";
			case FORMAT_FOLDER_ROOT: return "Folder root";
			case FORMAT_FOLDER_1_BLUE: return "Folder blue";
			case FORMAT_FOLDER_6_BLACK: return "Folder black";
			default: throw new IllegalArgumentException("not a choosable row format: " + id);
		}
	}

	/**
	 * Wraps a fresh LNCellFormat and the height into a row format and registers it under the id,
	 * replacing any earlier format for that id.
	 */
	private void rowFormat(int id, java.awt.Color foreground, LNFont font, com.calnolio.lisa.widgets.table.LNCellBackground background,
			int height) {
		com.calnolio.lisa.widgets.table.LNCellFormat format = new com.calnolio.lisa.widgets.table.LNCellFormat();
		format.setForeground(foreground);
		format.setFont(font);
		format.setBackground(background);
		rowFormats.put(id, new com.calnolio.lisa.widgets.treetable.LNTreeTableRowFormat(format, height));
	}

	/**
	 * The ids are not declared in numeric order, but together they cover 1 to 19 without gaps;
	 * each must stay unique, because the map holds only one format per id.
	 */
	public static final int FORMAT_CONTENT_BLACK = 1;
	public static final int FORMAT_CONTENT_BLUE = 2;
	/** Blue content, underlined. */
	public static final int FORMAT_CONTENT_BLUE_LINE = 19;
	public static final int FORMAT_CONTENT_RED = 3;
	public static final int FORMAT_CONTENT_GRAY = 4;
	public static final int FORMAT_FOLDER_4_STANDARD = 10;
	public static final int FORMAT_FOLDER_4_STANDARD_BOLD = 11;
	public static final int FORMAT_FOLDER_4_STANDARD_RED = 12;
	public static final int FORMAT_FOLDER_5_DASHED = 13;
	public static final int FORMAT_CONTENT_BLACK_BOLD = 5;
	public static final int FORMAT_CONTENT_TOTAL_SUM = 6;
	public static final int FORMAT_EMPTY_HALF_LINEHEIGHT = 7;
	/** Empty rows of separator positions; the half-height one can be stepped onto in the tree. */
	public static final int FORMAT_EMPTY_HALF_LINEHEIGHT_TRAVERSABLE = 8;
	public static final int FORMAT_EMPTY_WHOLELINE = 9;
	public static final int FORMAT_EMPTY_DOUBLELINE = 17;
	public static final int FORMAT_EMPTY_SEVERALLINE = 18;
	public static final int FORMAT_FOLDER_ROOT = 14;
	public static final int FORMAT_FOLDER_1_BLUE = 15;
	public static final int FORMAT_FOLDER_6_BLACK = 16;
}
