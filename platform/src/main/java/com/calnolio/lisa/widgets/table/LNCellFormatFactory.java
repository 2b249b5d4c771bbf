/*
 * Builds the shared cell formats and two factories for new ones. Bold formats take the
 * look-and-feel's table font at bold weight, and label formats add a black border at position 3
 * and are not traversable. createCellFormat turns byte codes for alignment and a style bit set
 * into a fresh format.
 */
package com.calnolio.lisa.widgets.table;

import com.calnolio.lisa.util.LNFont;

import javax.swing.SwingConstants;

/**
 * The shared cell formats. Clone one before changing it.
 */
public final class LNCellFormatFactory {

	public static final LNCellFormat FORMAT_TRAVERSABLE_LEFT = new LNCellFormat(SwingConstants.LEFT, true);
	public static final LNCellFormat FORMAT_TRAVERSABLE_CENTER = new LNCellFormat(SwingConstants.CENTER, true);
	public static final LNCellFormat FORMAT_TRAVERSABLE_RIGHT = new LNCellFormat(SwingConstants.RIGHT, true);

	public static final LNCellFormat FORMAT_NONE_TRAVERSABLE_LEFT = new LNCellFormat(SwingConstants.LEFT, false);
	public static final LNCellFormat FORMAT_NONE_TRAVERSABLE_CENTER = new LNCellFormat(SwingConstants.CENTER, false);
	public static final LNCellFormat FORMAT_NONE_TRAVERSABLE_RIGHT = new LNCellFormat(SwingConstants.RIGHT, false);
	public static final LNCellFormat FORMAT_TRAVERSABLE_LEFT_BOLD = bold(new LNCellFormat(SwingConstants.LEFT, true));
	public static final LNCellFormat FORMAT_COLUMN_LABEL_LEFT = label(SwingConstants.LEFT);
	public static final LNCellFormat FORMAT_COLUMN_LABEL_CENTER = label(SwingConstants.CENTER);
	public static final LNCellFormat FORMAT_ROW_LABEL_COLUMN = label(SwingConstants.LEFT);
	public static final LNCellFormat FORMAT_ROW_SUM_CENTER = new LNCellFormat(SwingConstants.CENTER, true);
	public static final LNCellFormat FORMAT_ROW_SUM_RIGHT = new LNCellFormat(SwingConstants.RIGHT, true);
	public static final LNCellFormat FORMAT_ROW_TOTAL_SUM_LEFT = bold(new LNCellFormat(SwingConstants.LEFT, true));
	public static final LNCellFormat FORMAT_ROW_TOTAL_SUM_CENTER = bold(new LNCellFormat(SwingConstants.CENTER, true));
	public static final LNCellFormat FORMAT_ROW_TOTAL_SUM_RIGHT = bold(new LNCellFormat(SwingConstants.RIGHT, true));
	public static final LNCellFormat FORMAT_CONTENT_TOTAL_SUM_LEFT = bold(new LNCellFormat(SwingConstants.LEFT, true));
	public static final LNCellFormat FORMAT_CONTENT_TOTAL_SUM_RIGHT = bold(new LNCellFormat(SwingConstants.RIGHT, true));
	/**
	 * One LNCheckBox instance serves as editor and renderer for every cell that uses this shared
	 * format.
	 */
	public static final LNCellFormat FORMAT_CHECKBOX_CENTER = createFormatCheckboxCenter();

	/** A centred format whose cells show and edit a Boolean as a check box. */
	public static LNCellFormat createFormatCheckboxCenter() {
		LNCellFormat format = new LNCellFormat(SwingConstants.CENTER, true);
		com.calnolio.lisa.widgets.button.LNCheckBox checkBox = new com.calnolio.lisa.widgets.button.LNCheckBox();
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		format.setCellEditor(checkBox);
		format.setCellRenderer(checkBox.getCellRenderer());
		return format;
	}

	/**
	 * @param horizontalAlignment 0 left, 1 centre, 2 right
	 * @param style               a bit set: 1 bold, 2 label (bottom border), 4 disabled look
	 */
	public static LNCellFormat createCellFormat(boolean traversable, byte horizontalAlignment, byte style) {
		// Any code other than 1 or 2 falls back to LEFT: 2 gives RIGHT, while 0 and 7 both give
		// LEFT.
		int alignment = horizontalAlignment == 1 ? SwingConstants.CENTER : horizontalAlignment == 2 ? SwingConstants.RIGHT : SwingConstants.LEFT;
		LNCellFormat format = new LNCellFormat(alignment, traversable);
		// The bits are tested independently: style 5 (1 and 4) gives a bold, greyed cell without a
		// border.
		if ((style & 1) != 0) {
			bold(format);
		}
		if ((style & 2) != 0) {
			format.setBorderStyle(3, LNCellBorderStyle.BLACK);
		}
		// Always set, so a clear bit 4 writes false rather than keeping a previous value.
		format.setDisabledStyle((style & 4) != 0);
		return format;
	}

	/**
	 * Changes the given format and returns it, so it can wrap a constructor in the field
	 * initialisers.
	 */
	private static LNCellFormat bold(LNCellFormat format) {
		// Read when called, so the constants keep the font the look-and-feel had when the class
		// was initialised; without a "Table.font" entry the format keeps no font and the
		// renderer's default applies.
		java.awt.Font font = javax.swing.UIManager.getFont("Table.font");
		if (font != null) {
			format.setFont(new LNFont(font.getName(), java.awt.Font.BOLD, font.getSize()));
		}
		return format;
	}

	private static LNCellFormat label(int alignment) {
		// Not traversable, so the cursor skips label cells.
		LNCellFormat format = bold(new LNCellFormat(alignment, false));
		format.setBorderStyle(3, LNCellBorderStyle.BLACK);
		return format;
	}

	private LNCellFormatFactory() {
	}
}
