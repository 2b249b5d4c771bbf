/*
 * Maps between a POI cell style and the table widget's cell format, in both directions. convert
 * reads alignment, font, four borders and the fill from the cell's style, and matches each colour
 * or border to the nearest predefined table value. initBy and setDataFormat write back through
 * CellUtil, which reuses an equal style of the workbook or makes a new one rather than editing the
 * shared style. Colours go to and from the standard indexed palette by squared RGB distance,
 * except that fill colours in XML workbooks are stored and read as exact RGB. Border positions
 * follow the order top, bottom, left, right on both sides.
 */
package calnolio.plaf.jre.service.excel.poi;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingConstants;

import com.calnolio.lisa.util.LNFont;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;

import calnolio.plaf.jre.service.excel.format.ExcelDoubleDataFormat;
import calnolio.service.excel.ExcelCellFormat;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The format of a {@link POICell}: its POI cell style. Changes pick a style of the workbook with
 * the same settings, or make one. Colours are the nearest of the palette, fills in the XML format
 * the exact ones.
 */
public class POICellFormat implements ExcelCellFormat {

	/** The border positions of the table cell format: top, bottom, left, right. */
	private static final String[] BORDERS = { CellUtil.BORDER_TOP, CellUtil.BORDER_BOTTOM, CellUtil.BORDER_LEFT, CellUtil.BORDER_RIGHT };
	/**
	 * Border colour keys in the same position order as BORDERS.
	 */
	private static final String[] BORDER_COLORS = { CellUtil.TOP_BORDER_COLOR, CellUtil.BOTTOM_BORDER_COLOR,
			CellUtil.LEFT_BORDER_COLOR, CellUtil.RIGHT_BORDER_COLOR };

	@NotNull
	private final POIWorkbook workbook;
	@NotNull
	private final Cell cell;

	POICellFormat(@NotNull POIWorkbook workbook, @NotNull Cell cell) {
		this.workbook = workbook;
		this.cell = cell;
	}

	@Override
	public LNCellFormat convert() {
		CellStyle style = cell.getCellStyle();
		// Only the horizontal alignment is carried over from the style.
		LNCellFormat format = new LNCellFormat(toSwing(style.getAlignment()), true);
		Font font = workbook.getPOIWorkbook().getFontAt(style.getFontIndex());
		// The style's flags are combined as AWT font flags, e.g. bold italic gives BOLD | ITALIC;
		// the size is in whole points.
		format.setFont(new LNFont(font.getFontName(), (font.getBold() ? java.awt.Font.BOLD : 0)
				| (font.getItalic() ? java.awt.Font.ITALIC : 0), font.getFontHeightInPoints()));
		// The normal and automatic colour indices stand for the default colour, so no foreground
		// is set for them.
		if (font.getColor() != Font.COLOR_NORMAL && font.getColor() != HSSFColor.HSSFColorPredefined.AUTOMATIC.getIndex()) {
			format.setForeground(paletteColor(font.getColor()));
		}
		BorderStyle[] borders = { style.getBorderTop(), style.getBorderBottom(), style.getBorderLeft(), style.getBorderRight() };
		short[] borderColors = { style.getTopBorderColor(), style.getBottomBorderColor(), style.getLeftBorderColor(),
				style.getRightBorderColor() };
		for (int position = 0; position < borders.length; position++) {
			// Each border is matched to a table border style by its kind and palette colour; NONE
			// gives null for that position.
			format.setBorderStyle(position, toBorderStyle(borders[position], paletteColor(borderColors[position])));
		}
		if (style.getFillPattern() != FillPatternType.NO_FILL) {
			// A solid fill maps to a plain background, and any other fill pattern to a patterned
			// one.
			format.setBackground(toBackground(fillColor(style), style.getFillPattern() != FillPatternType.SOLID_FOREGROUND));
		}
		return format;
	}

	@Override
	public void initBy(LNCellFormat format) {
		Map<String, Object> properties = new HashMap<>();
		// Every border and the fill are always put, even when the format has none, so borders and
		// fills the cell had before are cleared.
		properties.put(CellUtil.ALIGNMENT, toPOI(format.getHorizontalAlignment()));
		for (int position = 0; position < BORDERS.length; position++) {
			LNCellBorderStyle border = format.getBorderStyle(position);
			// Missing, colourless and corner borders are written as no border.
			if (border == null || border.getColor() == null || border.isCorner()) {
				properties.put(BORDERS[position], BorderStyle.NONE);
			} else {
				// Thickness above 1 becomes MEDIUM; otherwise a dashed border becomes DASHED and
				// the rest THIN.
				properties.put(BORDERS[position], border.getThickness() > 1 ? BorderStyle.MEDIUM
						: border.isDashed() ? BorderStyle.DASHED : BorderStyle.THIN);
				// Border colours are always palette indices, in both file formats.
				properties.put(BORDER_COLORS[position], paletteIndex(border.getColor()));
			}
		}
		LNCellBackground background = format.getBackground();
		if (background == null) {
			properties.put(CellUtil.FILL_PATTERN, FillPatternType.NO_FILL);
		} else {
			properties.put(CellUtil.FILL_PATTERN, background.isPattern() ? FillPatternType.THIN_FORWARD_DIAG : FillPatternType.SOLID_FOREGROUND);
			// XML workbooks take the fill as an exact RGB colour; the binary format has only
			// palette indices.
			if (workbook.getPOIWorkbook() instanceof XSSFWorkbook) {
				properties.put(CellUtil.FILL_FOREGROUND_COLOR_COLOR, new XSSFColor(background.getColor(), null));
			} else {
				properties.put(CellUtil.FILL_FOREGROUND_COLOR, paletteIndex(background.getColor()));
			}
		}
		LNFont font = format.getFont();
		// With neither a font nor a foreground given, the style keeps its current font.
		if (font != null || format.getForeground() != null) {
			properties.put(CellUtil.FONT, font(font, format.getForeground()).getIndex());
		}
		// All properties are applied at once, so only one matching style is looked up or created.
		CellUtil.setCellStyleProperties(cell, properties);
	}

	@Override
	public void setDataFormat(ExcelDoubleDataFormat dataFormat) {
		setDataFormat(dataFormat.getPattern());
	}

	/** Sets the number format, e.g. "#,##0.00" or "dd.mm.yyyy". */
	public void setDataFormat(@NotNull String pattern) {
		// createDataFormat().getFormat returns the pattern's index and adds the pattern to the
		// workbook's formats when it is new.
		CellUtil.setCellStyleProperty(cell, CellUtil.DATA_FORMAT, workbook.getPOIWorkbook().createDataFormat().getFormat(pattern));
	}

	/** The workbook's font like the cell's font, changed to the given one and colour. */
	private Font font(@Nullable LNFont lnFont, @Nullable Color foreground) {
		Workbook poi = workbook.getPOIWorkbook();
		// Attributes the new font doesn't set are kept from the cell's current font.
		Font current = poi.getFontAt(cell.getCellStyle().getFontIndex());
		boolean bold = lnFont == null ? current.getBold() : lnFont.isBold();
		boolean italic = lnFont == null ? current.getItalic() : lnFont.isItalic();
		// POI font heights are in twentieths of a point, so a 10 pt font gives 200.
		short height = lnFont == null ? current.getFontHeight() : (short) (lnFont.getSize() * 20);
		String name = lnFont == null ? current.getFontName() : excelFontName(lnFont);
		short color = foreground == null ? current.getColor() : paletteIndex(foreground);
		// An existing font with all the same attributes is reused, so repeated formatting doesn't
		// add a font each time.
		Font font = poi.findFont(bold, color, height, name, italic, current.getStrikeout(), current.getTypeOffset(), current.getUnderline());
		if (font == null) {
			font = poi.createFont();
			font.setBold(bold);
			font.setItalic(italic);
			font.setFontHeight(height);
			font.setFontName(name);
			font.setColor(color);
			font.setStrikeout(current.getStrikeout());
			font.setTypeOffset(current.getTypeOffset());
			font.setUnderline(current.getUnderline());
		}
		return font;
	}

	/** Java's logical font names mean nothing to Excel; they become Excel's standard font. */
	private static String excelFontName(LNFont font) {
		String family = font.getFamily();
		// For example, "Dialog" becomes "Arial" and "Monospaced" becomes "Courier New"; other
		// family names pass through unchanged.
		return java.awt.Font.SANS_SERIF.equals(family) || java.awt.Font.DIALOG.equals(family) ? "Arial"
				: java.awt.Font.SERIF.equals(family) ? "Times New Roman"
				: java.awt.Font.MONOSPACED.equals(family) || java.awt.Font.DIALOG_INPUT.equals(family) ? "Courier New" : family;
	}

	/**
	 * The alignment of the table cell format: SwingConstants.LEFT, CENTER and RIGHT, and as
	 * callers also write it 1 (center), 2 (left), 3 (right).
	 */
	private static HorizontalAlignment toPOI(int alignment) {
		// SwingConstants.CENTER and RIGHT map directly and 1 and 3 are their other spellings.
		// SwingConstants.LEFT, 2 and any other value give LEFT.
		switch (alignment) {
			case SwingConstants.CENTER:
			case 1:
				return HorizontalAlignment.CENTER;
			case SwingConstants.RIGHT:
			case 3:
				return HorizontalAlignment.RIGHT;
			default:
				return HorizontalAlignment.LEFT;
		}
	}

	private static int toSwing(HorizontalAlignment alignment) {
		// Centring across a selection counts as centred; fill, justify, general and the rest count
		// as left.
		switch (alignment) {
			case CENTER:
			case CENTER_SELECTION:
				return SwingConstants.CENTER;
			case RIGHT:
				return SwingConstants.RIGHT;
			default:
				return SwingConstants.LEFT;
		}
	}

	@Nullable
	private static LNCellBorderStyle toBorderStyle(BorderStyle border, Color color) {
		if (border == BorderStyle.NONE) {
			return null;
		}
		// Every heavy kind maps to the one black thick style, whatever its colour.
		if (border == BorderStyle.MEDIUM || border == BorderStyle.THICK || border == BorderStyle.DOUBLE) {
			return LNCellBorderStyle.BLACK_THICK;
		}
		// Thin and hair lines count as solid; dotted, dashed and the other thin line kinds count
		// as dashed.
		boolean dashed = border != BorderStyle.THIN && border != BorderStyle.HAIR;
		LNCellBorderStyle nearest = null;
		// Among thin, non-corner table styles with a colour and the same dashing, the nearest
		// colour wins; on a tie the first one found stays.
		for (LNCellBorderStyle style : LNCellBorderStyle.values()) {
			if (style.getColor() != null && style.getThickness() == 1 && style.isDashed() == dashed && !style.isCorner()
					&& (nearest == null || distance(style.getColor(), color) < distance(nearest.getColor(), color))) {
				nearest = style;
			}
		}
		return nearest;
	}

	private static LNCellBackground toBackground(Color color, boolean pattern) {
		LNCellBackground nearest = null;
		for (LNCellBackground background : LNCellBackground.values()) {
			// Only backgrounds with the same pattern flag compete, and the nearest colour wins.
			if (background.isPattern() == pattern
					&& (nearest == null || distance(background.getColor(), color) < distance(nearest.getColor(), color))) {
				nearest = background;
			}
		}
		return nearest;
	}

	private Color fillColor(CellStyle style) {
		org.apache.poi.ss.usermodel.Color color = style.getFillForegroundColorColor();
		// An XML fill with RGB is read exactly. The & 0xFF turns signed bytes into 0 to 255, e.g.
		// byte -1 gives 255.
		if (color instanceof XSSFColor && ((XSSFColor) color).getRGB() != null) {
			byte[] rgb = ((XSSFColor) color).getRGB();
			return new Color(rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF);
		}
		// Otherwise the fill's palette index is looked up.
		return paletteColor(style.getFillForegroundColor());
	}

	/** The colour of the index in the standard palette; black where it has none. */
	private static Color paletteColor(short index) {
		// The fixed predefined palette is used, not one a workbook may have customised.
		HSSFColor color = HSSFColor.getIndexHash().get((int) index);
		if (color == null) {
			return Color.BLACK;
		}
		short[] rgb = color.getTriplet();
		return new Color(rgb[0], rgb[1], rgb[2]);
	}

	/** The index of the nearest colour of the standard palette. */
	private static short paletteIndex(Color color) {
		// Black is the fallback if no entry qualifies.
		short best = HSSFColor.HSSFColorPredefined.BLACK.getIndex();
		double bestDistance = Double.MAX_VALUE;
		for (Map.Entry<Integer, HSSFColor> entry : HSSFColor.getIndexHash().entrySet()) {
			short[] rgb = entry.getValue().getTriplet();
			double d = distance(new Color(rgb[0], rgb[1], rgb[2]), color);
			// Only indices below the automatic colour's are chosen, so the automatic entry is
			// never written as a colour.
			if (d < bestDistance && entry.getKey() < HSSFColor.HSSFColorPredefined.AUTOMATIC.getIndex()) {
				bestDistance = d;
				best = entry.getKey().shortValue();
			}
		}
		return best;
	}

	private static double distance(Color a, Color b) {
		int r = a.getRed() - b.getRed();
		int g = a.getGreen() - b.getGreen();
		int bl = a.getBlue() - b.getBlue();
		// Squared RGB distance; the root is left out since the value is only compared, e.g.
		// (255,0,0) against (250,10,0) gives 25 + 100 = 125.
		return r * r + g * g + bl * bl;
	}
}
