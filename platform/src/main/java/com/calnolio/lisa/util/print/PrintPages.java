/*
 * Lays a printable component out as a grid of pages and paints any single page of it. The
 * constructor measures the header and footer once, picks a scale, and cuts the component's width
 * into column pieces and its height into row pieces, both in component coordinates. The page count
 * is the product of the two piece counts. Each page paints the header, the footer and four
 * clipped, scaled regions of the component: the repeated corner, the repeated column header, the
 * repeated row header and the body piece.
 */
package com.calnolio.lisa.util.print;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a printable component into pages: scaled to the page width or by a fixed scale, cut at the
 * preferred page breaks where they fit, with the repeating row and column header on every page.
 */
final class PrintPages implements Printable {

	/**
	 * Points between the header or footer and the body; added to each measured height.
	 */
	private static final int GAP = 6;

	private final ScalablePrintHandler handler;
	private final PageFormat pageFormat;
	private final List<int[]> columns = new ArrayList<>();
	private final List<int[]> rows = new ArrayList<>();
	private final double scale;
	private final int repeatWidth;
	private final int repeatHeight;
	private final HeaderFooter header;
	private final HeaderFooter footer;
	private final int headerHeight;
	private final int footerHeight;

	PrintPages(ScalablePrintHandler handler, PageFormat pageFormat, Graphics2D measuring) {
		this.handler = handler;
		this.pageFormat = pageFormat;
		ScalablePrintProperties properties = handler.getScalablePrintProperties();
		if (properties == null) {
			properties = new ScalablePrintProperties();
		}
		PrintableComponent component = handler.getPrintableComponent();
		component.preparePrinting();
		Dimension size = component.getPrintSize();
		repeatWidth = component.getHorizontalRepeatingWidth();
		repeatHeight = component.getVerticalRepeatingHeight();
		header = properties.isPrintHeader() ? handler.getHeader() : null;
		footer = properties.isPrintFooter() ? handler.getFooter() : null;
		PrintContext measureContext = new PrintContext(measuring, new Rectangle(size), 0, 1, 1.0);
		headerHeight = header == null ? 0 : header.getHeight(measuring, measureContext) + GAP;
		footerHeight = footer == null ? 0 : footer.getHeight(measuring, measureContext) + GAP;
		double pageWidth = pageFormat.getImageableWidth();
		double pageHeight = pageFormat.getImageableHeight() - headerHeight - footerHeight;
		// Fitting never enlarges: a component 1000 units wide on a 500 point page gets scale 0.5,
		// while one on a 2000 point page stays at 1.0. A component of width 0 uses the fixed scale
		// instead.
		scale = properties.isFitToPageWidth() && size.width > 0 ? Math.min(1.0, pageWidth / size.width) : properties.getScale();
		// The room is converted to component units by dividing by the scale, so at scale 0.5 a 500
		// point page holds 1000 units.
		cut(columns, size.width, repeatWidth, (int) (pageWidth / scale), component.getPreferredHorizontalPageBreaks());
		cut(rows, size.height, repeatHeight, (int) (pageHeight / scale), component.getPreferredVerticalPageBreaks());
	}

	/** Splits 0..total into [start, end) pieces of at most room (less the repeated part). */
	private static void cut(List<int[]> pieces, int total, int repeat, int room, int[] preferredBreaks) {
		int start = repeat;
		// The repeated part is printed on every page, so it is taken out of the room; at least 1
		// unit is kept so the loop always advances.
		int usable = Math.max(1, room - repeat);
		do {
			int end = Math.min(total, start + usable);
			// The latest preferred break inside the piece shortens it. For example, total 1000,
			// repeat 100 and room 400 give [100,400), [400,700) and [700,1000), but a break at 350
			// turns the first piece into [100,350) and the next one starts at 350. The last piece
			// is never shortened.
			if (end < total && preferredBreaks != null) {
				int best = -1;
				for (int br : preferredBreaks) {
					if (br > start && br <= end) {
						best = Math.max(best, br);
					}
				}
				if (best > 0) {
					end = best;
				}
			}
			pieces.add(new int[] { start, Math.max(end, start + 1) });
			start = end;
		} while (start < total);
	}

	int getPageCount() {
		return columns.size() * rows.size();
	}

	PageFormat getPageFormat() {
		return pageFormat;
	}

	@Override
	public int print(Graphics graphics, PageFormat format, int pageIndex) {
		// The format passed in is not used; pages are painted on the format fixed at construction.
		if (pageIndex >= getPageCount()) {
			return NO_SUCH_PAGE;
		}
		paintPage((Graphics2D) graphics, pageIndex);
		return PAGE_EXISTS;
	}

	void paintPage(Graphics2D g, int pageIndex) {
		// Pages run row by row: with 3 column pieces, page 4 is in row 1, column 1.
		int[] row = rows.get(pageIndex / columns.size());
		int[] column = columns.get(pageIndex % columns.size());
		int x0 = (int) pageFormat.getImageableX();
		int y0 = (int) pageFormat.getImageableY();
		int width = (int) pageFormat.getImageableWidth();
		int pageCount = getPageCount();
		g.setColor(Color.BLACK);
		if (header != null) {
			header.paint(g, new PrintContext(g, new Rectangle(), pageIndex, pageCount, scale), x0, y0, width);
		}
		if (footer != null) {
			// The footer's box ends at the bottom of the imageable area; adding GAP back puts the
			// gap above the footer text.
			int footerY = (int) (pageFormat.getImageableY() + pageFormat.getImageableHeight()) - footerHeight + GAP;
			footer.paint(g, new PrintContext(g, new Rectangle(), pageIndex, pageCount, scale), x0, footerY, width);
		}
		int top = y0 + headerHeight;
		// the repeated corner, the repeated column header, the repeated row header, then the body
		paintPart(g, new Rectangle(0, 0, repeatWidth, repeatHeight), x0, top, pageIndex, pageCount);
		paintPart(g, new Rectangle(column[0], 0, column[1] - column[0], repeatHeight), x0 + (int) (repeatWidth * scale), top, pageIndex, pageCount);
		paintPart(g, new Rectangle(0, row[0], repeatWidth, row[1] - row[0]), x0, top + (int) (repeatHeight * scale), pageIndex, pageCount);
		paintPart(g, new Rectangle(column[0], row[0], column[1] - column[0], row[1] - row[0]), x0 + (int) (repeatWidth * scale),
				top + (int) (repeatHeight * scale), pageIndex, pageCount);
	}

	private void paintPart(Graphics2D g, Rectangle area, int x, int y, int pageIndex, int pageCount) {
		// Empty regions are skipped, such as the corner and the row header when nothing repeats at
		// the left.
		if (area.width <= 0 || area.height <= 0) {
			return;
		}
		// Draws on a copy of the graphics so this part's transform and clip do not carry over into
		// the next part.
		Graphics2D part = (Graphics2D) g.create();
		try {
			part.translate(x, y);
			part.scale(scale, scale);
			// The clip is set in scaled component units before the shift, so it limits drawing to
			// the area's size placed at the page position.
			part.clipRect(0, 0, area.width, area.height);
			part.translate(-area.x, -area.y);
			handler.getPrintableComponent().print(new PrintContext(part, area, pageIndex, pageCount, scale));
		} finally {
			part.dispose();
		}
	}
}
