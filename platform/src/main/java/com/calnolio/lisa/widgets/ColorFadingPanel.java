package com.calnolio.lisa.widgets;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import org.jetbrains.annotations.NotNull;

/**
 * A panel whose background fades from its background color at the top to the fading color at
 * the bottom.
 */
public class ColorFadingPanel extends LNPanel {

	private static final long serialVersionUID = 1L;

	private final Color fadingColor;

	public ColorFadingPanel(@NotNull Color fadingColor) {
		this.fadingColor = fadingColor;
		setOpaque(true);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setPaint(new GradientPaint(0, 0, getBackground(), 0, getHeight(), fadingColor));
			g2.fillRect(0, 0, getWidth(), getHeight());
		} finally {
			g2.dispose();
		}
	}
}
