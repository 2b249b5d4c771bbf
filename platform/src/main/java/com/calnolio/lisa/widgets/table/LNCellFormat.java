package com.calnolio.lisa.widgets.table;

import com.calnolio.lisa.util.LNFont;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a table cell is drawn and edited: alignment, colours, font, borders, and the component
 * that edits it (none: the cell is read-only).
 */
public class LNCellFormat {

	private int horizontalAlignment;
	private int verticalAlignment = SwingConstants.CENTER;
	private boolean traversable;
	private boolean drawVertical;
	private boolean disabledStyle;
	private int topMarginHeight;
	private LNCellBackground marginBackground;
	private LNCellContentFormatter cellContentFormatter;
	private LNCellEditor cellEditor;
	private TableCellRenderer cellRenderer;
	private Color foreground;
	private LNCellBackground background;
	private LNFont font;
	private final Map<Integer, LNCellBorderStyle> borderStyles = new HashMap<>();

	/**
	 * @param horizontalAlignment one of SwingConstants.LEFT, CENTER, RIGHT
	 * @param traversable whether the cursor stops at the cell
	 */
	/** A left aligned cell the cursor stops at. */
	public LNCellFormat() {
		this(SwingConstants.LEFT, true);
	}

	public LNCellFormat(int horizontalAlignment, boolean traversable) {
		if (horizontalAlignment != SwingConstants.LEFT && horizontalAlignment != SwingConstants.CENTER
				&& horizontalAlignment != SwingConstants.RIGHT) {
			throw new IllegalArgumentException("bad alignment " + horizontalAlignment);
		}
		this.horizontalAlignment = horizontalAlignment;
		this.traversable = traversable;
	}

	/** A format with all settings of the other (for subclasses that adapt a format). */
	public LNCellFormat(@NotNull LNCellFormat other) {
		this(other.horizontalAlignment, other.traversable);
		init(other);
	}

	/** A copy that can be changed without touching this format. */
	@NotNull
	public LNCellFormat cloneFormat() {
		LNCellFormat copy = new LNCellFormat(horizontalAlignment, traversable);
		copy.cellEditor = cellEditor;
		copy.cellRenderer = cellRenderer;
		copy.foreground = foreground;
		copy.background = background;
		copy.font = font;
		copy.borderStyles.putAll(borderStyles);
		copy.verticalAlignment = verticalAlignment;
		copy.drawVertical = drawVertical;
		copy.disabledStyle = disabledStyle;
		copy.topMarginHeight = topMarginHeight;
		copy.marginBackground = marginBackground;
		copy.cellContentFormatter = cellContentFormatter;
		return copy;
	}

	/** Takes over all settings of the other format. */
	public void init(@NotNull LNCellFormat other) {
		horizontalAlignment = other.horizontalAlignment;
		traversable = other.traversable;
		cellEditor = other.cellEditor;
		cellRenderer = other.cellRenderer;
		foreground = other.foreground;
		background = other.background;
		font = other.font;
		borderStyles.clear();
		borderStyles.putAll(other.borderStyles);
		verticalAlignment = other.verticalAlignment;
		drawVertical = other.drawVertical;
		disabledStyle = other.disabledStyle;
		topMarginHeight = other.topMarginHeight;
		marginBackground = other.marginBackground;
		cellContentFormatter = other.cellContentFormatter;
	}

	/** Back to a left aligned, traversable format without any other setting. */
	public void reset() {
		init(new LNCellFormat(SwingConstants.LEFT, true));
	}

	/** Takes the SwingConstants LEFT, CENTER and RIGHT, and the callers' own codes 1 (centre), 2 (left) and 3 (right). */
	public void setHorizontalAlignment(int horizontalAlignment) {
		if (horizontalAlignment == 1 || horizontalAlignment == 3) {
			horizontalAlignment = horizontalAlignment == 1 ? SwingConstants.CENTER : SwingConstants.RIGHT;
		}
		if (horizontalAlignment != SwingConstants.LEFT && horizontalAlignment != SwingConstants.CENTER
				&& horizontalAlignment != SwingConstants.RIGHT) {
			throw new IllegalArgumentException("bad alignment " + horizontalAlignment);
		}
		this.horizontalAlignment = horizontalAlignment;
	}

	public int getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setVerticalAlignment(int verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	public void setTraversable(boolean traversable) {
		this.traversable = traversable;
	}

	/** Whether the text is drawn vertically (rotated). */
	public boolean isDrawVertical() {
		return drawVertical;
	}

	public void setDrawVertical(boolean drawVertical) {
		this.drawVertical = drawVertical;
	}

	/** Whether the cell is drawn as disabled (greyed). */
	public boolean isDisabledStyle() {
		return disabledStyle;
	}

	public void setDisabledStyle(boolean disabledStyle) {
		this.disabledStyle = disabledStyle;
	}

	public int getTopMarginHeight() {
		return topMarginHeight;
	}

	public void setTopMarginHeight(int topMarginHeight) {
		this.topMarginHeight = topMarginHeight;
	}

	@Nullable
	public LNCellBackground getMarginBackground() {
		return marginBackground;
	}

	public void setMarginBackground(@Nullable LNCellBackground marginBackground) {
		this.marginBackground = marginBackground;
	}

	@Nullable
	public LNCellContentFormatter getCellContentFormatter() {
		return cellContentFormatter;
	}

	public void setCellContentFormatter(@Nullable LNCellContentFormatter cellContentFormatter) {
		this.cellContentFormatter = cellContentFormatter;
	}

	public void clearBorderStyles() {
		borderStyles.clear();
	}

	@Nullable
	public LNFont getLNFont() {
		return font;
	}

	public int getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public boolean isTraversable() {
		return traversable;
	}

	@Nullable
	public LNCellEditor getCellEditor() {
		return cellEditor;
	}

	/** The editor of the cell; null makes the cell read-only. */
	public void setCellEditor(@Nullable LNCellEditor cellEditor) {
		this.cellEditor = cellEditor;
	}

	public boolean isEditable() {
		return cellEditor != null;
	}

	@Nullable
	public TableCellRenderer getCellRenderer() {
		return cellRenderer;
	}

	public void setCellRenderer(@Nullable TableCellRenderer cellRenderer) {
		this.cellRenderer = cellRenderer;
	}

	@Nullable
	public Color getForeground() {
		return foreground;
	}

	public void setForeground(@Nullable Color foreground) {
		this.foreground = foreground;
	}

	@Nullable
	public LNCellBackground getBackground() {
		return background;
	}

	public void setBackground(@Nullable LNCellBackground background) {
		this.background = background;
	}

	@Nullable
	public LNFont getFont() {
		return font;
	}

	public void setFont(@Nullable LNFont font) {
		this.font = font;
	}

	/** The style of the border at the given position; null removes it. */
	public void setBorderStyle(int position, @Nullable LNCellBorderStyle style) {
		if (style == null) {
			borderStyles.remove(position);
		} else {
			borderStyles.put(position, style);
		}
	}

	@Nullable
	public LNCellBorderStyle getBorderStyle(int position) {
		return borderStyles.get(position);
	}
}
