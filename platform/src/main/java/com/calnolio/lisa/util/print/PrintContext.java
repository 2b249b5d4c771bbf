package com.calnolio.lisa.util.print;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * What a printable component needs to draw one page: the graphics (already translated and scaled
 * to the component's coordinates) and the part of the component the page shows.
 */
public final class PrintContext {

	private final Graphics2D graphics;
	private final Rectangle printArea;
	private final int pageIndex;
	private final int pageCount;
	private final double scale;

	public PrintContext(Graphics2D graphics, Rectangle printArea, int pageIndex, int pageCount, double scale) {
		this.graphics = graphics;
		this.printArea = printArea;
		this.pageIndex = pageIndex;
		this.pageCount = pageCount;
		this.scale = scale;
	}

	public Graphics2D getGraphics() {
		return graphics;
	}

	/** The area of the component, in its own coordinates, that this page shows. */
	public Rectangle getPrintArea() {
		return new Rectangle(printArea);
	}

	/** Counted from 0. */
	public int getPageIndex() {
		return pageIndex;
	}

	public int getPageCount() {
		return pageCount;
	}

	public double getScale() {
		return scale;
	}
}
