package com.calnolio.lisa.util.print;

import java.awt.Graphics2D;

/**
 * The header or footer of a printed page: a left, a centre and a right part. Sized to its
 * contents, its height follows the parts' text; otherwise it has a fixed height.
 */
public class HeaderFooter {

	private static final int DEFAULT_HEIGHT = 20;

	private final boolean sizeToContents;
	private HeaderFooterPart leftComponent;
	private HeaderFooterPart centerComponent;
	private HeaderFooterPart rightComponent;
	private int height = -1;

	public HeaderFooter(boolean sizeToContents) {
		this.sizeToContents = sizeToContents;
	}

	public void setLeftComponent(HeaderFooterPart part) {
		this.leftComponent = part;
	}

	public void setCenterComponent(HeaderFooterPart part) {
		this.centerComponent = part;
	}

	public void setRightComponent(HeaderFooterPart part) {
		this.rightComponent = part;
	}

	/** Fixes the height. */
	public void setHeight(int height) {
		this.height = height;
	}

	/** The height on the page. */
	public int getHeight(Graphics2D g, PrintContext context) {
		if (height >= 0) {
			return height;
		}
		if (!sizeToContents) {
			return DEFAULT_HEIGHT;
		}
		int result = 0;
		for (HeaderFooterPart part : new HeaderFooterPart[] { leftComponent, centerComponent, rightComponent }) {
			if (part != null) {
				result = Math.max(result, part.getHeight(g, context));
			}
		}
		return result;
	}

	/** Draws the three parts into the box. */
	public void paint(Graphics2D g, PrintContext context, int x, int y, int width) {
		if (leftComponent != null) {
			leftComponent.paint(g, context, x, y, width, -1);
		}
		if (centerComponent != null) {
			centerComponent.paint(g, context, x, y, width, 0);
		}
		if (rightComponent != null) {
			rightComponent.paint(g, context, x, y, width, 1);
		}
	}
}
