/*
 * Draws a spark line as a Swing icon of fixed height. The icon's width follows from the model: a
 * fixed width for a percentage bar, otherwise five pixels per value but at least twenty. paintIcon
 * works on a copy of the graphics, shifted to the icon's corner, and picks one of three painters
 * by the model's type. Any type other than percentage bar or distribution bar is drawn as a line.
 * The bar and line painters share one vertical scale, built from range() and yOf().
 */
package com.calnolio.lisa.widgets.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * A small chart inside a table cell, drawn from a {@link SparkLineModel}.
 */
public class SparkLine implements Icon {

	/** The width a percentage bar takes, in pixels. */
	public static final int PERCENTAGE_WIDTH = 40;
	/** The width each distribution value takes, in pixels. */
	public static final int WIDTH_PER_VALUE = 5;
	/** The smallest width of a distribution chart, in pixels. */
	public static final int MIN_DISTRIBUTION_WIDTH = 20;
	/**
	 * Rows 0 to 11: yOf puts the largest value on row 0 and the smallest on row 11.
	 */
	private static final int HEIGHT = 12;
	private static final Color DEFAULT_PERCENTAGE_COLOR = new Color(0x4A, 0x7E, 0xBB);

	private final SparkLineModel model;

	public SparkLine(@NotNull SparkLineModel model) {
		this.model = model;
	}

	/**
	 * The width a spark line takes.
	 *
	 * @param distributionCount the number of distribution values (ignored for a percentage bar)
	 * @param percentage        whether it is a percentage bar
	 */
	public static int getWidth(int distributionCount, boolean percentage) {
		// For example, 3 values give max(20, 15) = 20 pixels, and 8 values give 40.
		return percentage ? PERCENTAGE_WIDTH : Math.max(MIN_DISTRIBUTION_WIDTH, distributionCount * WIDTH_PER_VALUE);
	}

	@NotNull
	public SparkLineModel getModel() {
		return model;
	}

	@Override
	public int getIconWidth() {
		return getWidth(model.getDistributionCount(), model.getSparkLineType() == SparkLineModel.SparkLineType.Percentage_Bar);
	}

	@Override
	public int getIconHeight() {
		return HEIGHT;
	}

	@Override
	public void paintIcon(Component c, Graphics graphics, int x, int y) {
		// A copy, so the antialiasing and the translation do not stay on the caller's graphics; it
		// is disposed in the finally block.
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.translate(x, y);
			int width = getIconWidth();
			switch (model.getSparkLineType()) {
				case Percentage_Bar:
					paintPercentage(g, width);
					break;
				case Distribution_Bar:
					paintBars(g, width);
					break;
				case Distribution_Line:
				default:
					paintLine(g, width);
					break;
			}
		} finally {
			g.dispose();
		}
	}

	private void paintPercentage(Graphics2D g, int width) {
		// Clamped so the fill stays inside the outline: 150 fills it all and -5 leaves it empty.
		// With width 40, 50 fills round(38 * 0.5) = 19 pixels inside the one-pixel border.
		double percentage = Math.max(0, Math.min(100, model.getPercentage()));
		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(0, 1, width - 1, HEIGHT - 3);
		Color color = model.getPercentageColor();
		g.setColor(color == null ? DEFAULT_PERCENTAGE_COLOR : color);
		g.fillRect(1, 2, (int) Math.round((width - 2) * percentage / 100.0), HEIGHT - 4);
	}

	/** The smallest and largest value, with zero always inside. */
	private double[] range() {
		// Starting both at zero keeps zero inside the range, so all-positive values still get a
		// baseline at the bottom.
		double min = 0;
		double max = 0;
		for (int i = 0; i < model.getDistributionCount(); i++) {
			double value = model.getDistributionValueAt(i);
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		return new double[] {min, max};
	}

	private int yOf(double value, double min, double max) {
		// With no values or only zeros, max equals min; this avoids dividing by zero and uses the
		// bottom row.
		if (max == min) {
			return HEIGHT - 1;
		}
		// For example, with min -2, max 8 and value 3: round(11 * 5 / 10) = round(5.5) = 6.
		return (int) Math.round((HEIGHT - 1) * (max - value) / (max - min));
	}

	private void paintBars(Graphics2D g, int width) {
		int count = model.getDistributionCount();
		if (count == 0) {
			return;
		}
		double[] range = range();
		// The baseline row: positive bars reach up from it and negative ones reach down.
		int zero = yOf(0, range[0], range[1]);
		double barWidth = (double) width / count;
		for (int i = 0; i < count; i++) {
			int y = yOf(model.getDistributionValueAt(i), range[0], range[1]);
			Color color = model.getDistributionColor(i);
			g.setColor(color == null ? Color.DARK_GRAY : color);
			// Edges are rounded from a fractional bar width. With width 20 and 3 values, bars
			// start at 0, 7 and 13 with widths 6, 5 and 6, leaving a free pixel between them.
			int left = (int) Math.round(i * barWidth);
			int right = (int) Math.round((i + 1) * barWidth) - 1;
			// At least one pixel each way, so a zero value still shows as a thin line.
			g.fillRect(left, Math.min(y, zero), Math.max(1, right - left), Math.max(1, Math.abs(zero - y)));
		}
	}

	private void paintLine(Graphics2D g, int width) {
		int count = model.getDistributionCount();
		if (count == 0) {
			return;
		}
		double[] range = range();
		g.setStroke(new BasicStroke(1f));
		// Spreads the points from x 0 to width-1. With width 20 and 5 values, step 4.75 gives x =
		// 0, 5, 10, 14 and 19.
		double step = count == 1 ? 0 : (double) (width - 1) / (count - 1);
		int previousX = 0;
		int previousY = yOf(model.getDistributionValueAt(0), range[0], range[1]);
		for (int i = 1; i < count; i++) {
			int x = (int) Math.round(i * step);
			int y = yOf(model.getDistributionValueAt(i), range[0], range[1]);
			// Each segment takes the colour of its end point, so the first value's colour is used
			// only for a single dot.
			Color color = model.getDistributionColor(i);
			g.setColor(color == null ? Color.DARK_GRAY : color);
			g.drawLine(previousX, previousY, x, y);
			previousX = x;
			previousY = y;
		}
		// A single value draws no segment, so a 3-pixel dot centred horizontally marks it.
		if (count == 1) {
			Color color = model.getDistributionColor(0);
			g.setColor(color == null ? Color.DARK_GRAY : color);
			g.fillOval(width / 2 - 1, previousY - 1, 3, 3);
		}
	}
}
