package com.calnolio.lisa.util.print;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import javax.swing.UIManager;

import com.calnolio.lisa.util.LNFont;

/**
 * One part (left, centre or right) of a page header or footer: text of one or more lines.
 */
public abstract class HeaderFooterPart {

	private Font font = UIManager.getFont("Label.font");

	/** The text for the page; lines are separated by '\n'. */
	protected abstract String createString(PrintContext context);

	public void setFont(LNFont font) {
		this.font = font.getAWTFont();
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Font getFont() {
		return font;
	}

	/**
	 * Draws the text into the box, aligned left (-1), centred (0) or right (1).
	 */
	void paint(Graphics2D g, PrintContext context, int x, int y, int width, int alignment) {
		String text = createString(context);
		if (text == null || text.isEmpty()) {
			return;
		}
		g.setFont(font);
		FontMetrics metrics = g.getFontMetrics();
		int lineY = y + metrics.getAscent();
		for (String line : text.split("\n")) {
			int lineWidth = metrics.stringWidth(line);
			int lineX = alignment < 0 ? x : alignment == 0 ? x + (width - lineWidth) / 2 : x + width - lineWidth;
			g.drawString(line, lineX, lineY);
			lineY += metrics.getHeight();
		}
	}

	/** The height the text needs. */
	int getHeight(Graphics2D g, PrintContext context) {
		String text = createString(context);
		if (text == null || text.isEmpty()) {
			return 0;
		}
		return g.getFontMetrics(font).getHeight() * text.split("\n").length;
	}
}
