/*
 * Draws a highlight as a zigzag underline: paintLayer maps the highlighted offsets to a rectangle
 * within the view and draws the wave along its bottom edge in the painter's color.
 */
package com.calnolio.lisa.widgets.textarea;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Underlines highlighted text with a wavy line (as spelling checkers do).
 */
public class LNSquiggleUnderlineHighlightPainter extends LayeredHighlighter.LayerPainter {

	private final Color color;

	public LNSquiggleUnderlineHighlightPainter(Color color) {
		this.color = color;
	}

	@Override
	public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
		// painted per view by paintLayer
	}

	@Override
	public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view) {
		Rectangle r;
		try {
			Shape shape = view.modelToView(offs0, Position.Bias.Forward, offs1, Position.Bias.Backward, bounds);
			r = shape instanceof Rectangle ? (Rectangle) shape : shape.getBounds();
		} catch (BadLocationException e) {
			// Offsets the view cannot map get nothing painted.
			return null;
		}
		g.setColor(color);
		int y = r.y + r.height - 2;
		// Each 4-pixel step draws a stroke up 2 pixels and one back down, in the rectangle's
		// lowest rows; at x 10 with width 10 the peaks fall at 12, 16 and 20, and the last
		// down-stroke is cut off at 20.
		for (int x = r.x; x < r.x + r.width; x += 4) {
			g.drawLine(x, y, x + 2, y - 2);
			g.drawLine(x + 2, y - 2, Math.min(x + 4, r.x + r.width), y);
		}
		return r;
	}
}
