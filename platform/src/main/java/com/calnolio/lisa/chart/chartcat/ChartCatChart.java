/*
 * The chart keeps one model at a time and listens to it; on any event except a roll-over or
 * highlight change it rereads each category's background and trailing line, then repaints. All
 * drawing goes through paintChart, which draws the titles, the legend, and either the pie or the
 * axis-based chart into a given rectangle, recording each drawn data point as a Hit. The on-screen
 * component keeps the hits from its last paint and uses them to answer tooltip, roll-over and
 * popup requests by mouse position. Printing paints into a separate list that is then dropped.
 */
package com.calnolio.lisa.chart.chartcat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import com.calnolio.lisa.chart.AbstractLNChartModel;
import com.calnolio.lisa.chart.LNChart;
import com.calnolio.lisa.chart.LNChartModelEvent;
import com.calnolio.lisa.chart.LNChartModelListener;
import com.calnolio.lisa.util.print.PrintContext;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.table.LNCellBackground;

import ln.base_data.locale.DisplayDataFormatContextManager;

/**
 * A chart drawn with Java 2D: bars, stacked bars, lines, areas or a pie, with title, axis texts,
 * legend, tooltips and a data point's popup. Only the main axis (0) is drawn.
 */
public class ChartCatChart implements LNChart {

	/**
	 * Ten colours are reused in order, so series 10 gets the same colour as series 0.
	 */
	private static final Color[] SERIES_COLORS = { new Color(31, 119, 180), new Color(255, 127, 14),
			new Color(44, 160, 44), new Color(214, 39, 40), new Color(148, 103, 189), new Color(140, 86, 75),
			new Color(227, 119, 194), new Color(127, 127, 127), new Color(188, 189, 34), new Color(23, 190, 207) };
	/**
	 * Every model call in this class passes this axis, so only the main axis's series are read and
	 * drawn.
	 */
	private static final byte AXIS = 0;

	private final ChartComponent component = new ChartComponent();
	/**
	 * A roll-over or highlight change only alters colours, so the category cache is reread only
	 * for other event types; every event triggers a repaint.
	 */
	private final LNChartModelListener modelListener = event -> {
		if (event.getEventType() != LNChartModelEvent.HIGHLIGHT_CHANGED) {
			readCategories();
		}
		component.repaint();
	};
	private AbstractLNChartModel model;
	/**
	 * The categories' backgrounds and lines after them, read when the model tells of a change: they come from the model's source,
	 * which may change (its columns built anew) before the model rebuilds itself and tells of it.
	 */
	private LNCellBackground[] backgrounds = new LNCellBackground[0];
	private boolean[] linesAfter = new boolean[0];

	/**
	 * The listener moves from the old model to the new one, so only the current model triggers
	 * repaints. The cache is read at once because the new model may not have sent any event yet.
	 */
	@Override
	public void setChartModel(AbstractLNChartModel chartModel) {
		if (model != null) {
			model.removeChartModelListener(modelListener);
		}
		model = chartModel;
		if (model != null) {
			model.addChartModelListener(modelListener);
		}
		readCategories();
		component.repaint();
	}

	private void readCategories() {
		// No cache is kept for a missing or invalid model or a pie, because only the axis-based
		// chart draws backgrounds and lines.
		int rows = model == null || !model.isValid() || model.getChartType() == AbstractLNChartModel.TYPE_PIE ? 0 : model.getRowCount();
		backgrounds = new LNCellBackground[rows];
		linesAfter = new boolean[rows];
		for (int x = 0; x < rows; x++) {
			backgrounds[x] = model.getBackground(x);
			linesAfter[x] = model.drawVerticalLineAfter(x);
		}
	}

	@Override
	public JComponent getComponent() {
		return component;
	}

	/** The values are drawn as the model holds them, a negative one below the zero line. */
	@Override
	public void setAbsolute(boolean absolute) {
		component.repaint();
	}

	@Override
	public Dimension getPrintSize() {
		// This is a fixed size whatever the model holds; print itself draws into the context's
		// print area.
		return new Dimension(800, 500);
	}

	@Override
	public void print(PrintContext printContext) {
		// A copy of the graphics is used so the translation, clip and antialiasing hint stay out
		// of the caller's context; it is disposed in finally even if painting throws.
		Graphics2D g = (Graphics2D) printContext.getGraphics().create();
		try {
			Rectangle area = printContext.getPrintArea();
			g.translate(area.x, area.y);
			g.clipRect(0, 0, area.width, area.height);
			// Hits from printing are never read, because mouse lookups use only the on-screen
			// component's list.
			paintChart(g, new Rectangle(0, 0, area.width, area.height), new ArrayList<>());
		} finally {
			g.dispose();
		}
	}

	private String text(String key) {
		return DisplayDataFormatContextManager.toDisplayString(model.getTextForKey(key));
	}

	/**
	 * Anything that is not a Number, including null, becomes NaN, which every drawing loop skips:
	 * it gets no bar, dot or slice instead of being drawn as zero.
	 */
	private double value(int x, int y) {
		Object v = model.getValueAt(x, y, AXIS);
		if (!(v instanceof Number)) {
			return Double.NaN;
		}
		return ((Number) v).doubleValue();
	}

	private static Color seriesColor(int y) {
		return SERIES_COLORS[y % SERIES_COLORS.length];
	}

	/** A drawn data point: its shape and its category and series. */
	private static final class Hit {
		final java.awt.Shape shape;
		final int x;
		final int y;

		Hit(java.awt.Shape shape, int x, int y) {
			this.shape = shape;
			this.x = x;
			this.y = y;
		}
	}

	private void paintChart(Graphics2D g, Rectangle bounds, List<Hit> hits) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fill(bounds);
		// With no model, only the white background is drawn and no hits are recorded.
		if (model == null) {
			return;
		}
		Font base = g.getFont();
		FontMetrics fm = g.getFontMetrics();
		// The layout runs top down: the title in a bold font two points larger, then the subtitle,
		// then the plot. Each drawn text pushes top down by its line height plus 2.
		int top = bounds.y + 6;
		g.setColor(Color.BLACK);
		String title = text("KEY_title");
		if (!title.isEmpty()) {
			g.setFont(base.deriveFont(Font.BOLD, base.getSize2D() + 2f));
			FontMetrics tfm = g.getFontMetrics();
			g.drawString(title, bounds.x + (bounds.width - tfm.stringWidth(title)) / 2, top + tfm.getAscent());
			top += tfm.getHeight() + 2;
			g.setFont(base);
		}
		String subTitle = text("KEY_subTitle");
		if (!subTitle.isEmpty()) {
			g.drawString(subTitle, bounds.x + (bounds.width - fm.stringWidth(subTitle)) / 2, top + fm.getAscent());
			top += fm.getHeight() + 2;
		}
		// An invalid model shows its error text centred, one line per newline, starting two lines
		// below the titles, and no plot is drawn.
		if (!model.isValid()) {
			int lineY = top + fm.getHeight() * 2;
			for (String line : text("KEY_error").split("\n")) {
				g.drawString(line, bounds.x + (bounds.width - fm.stringWidth(line)) / 2, lineY);
				lineY += fm.getHeight();
			}
			return;
		}
		int rows = model.getRowCount();
		int series = model.getColumnCount(AXIS);
		int legendWidth = 0;
		// The legend is as wide as the widest series label plus 24 px for swatch and gap, capped
		// at a third of the width. For example, in a 600 px chart a 100 px label gives 124 px and
		// a 250 px label gives 200 px.
		if (model.isShowLegend() && series > 0) {
			for (int y = 0; y < series; y++) {
				legendWidth = Math.max(legendWidth, fm.stringWidth(String.valueOf(model.getTextForColumn(y, AXIS))));
			}
			legendWidth = Math.min(legendWidth + 24, bounds.width / 3);
			int ly = top + 10;
			for (int y = 0; y < series; y++) {
				int lx = bounds.x + bounds.width - legendWidth;
				g.setColor(seriesColor(y));
				g.fillRect(lx, ly, 10, 10);
				g.setColor(Color.BLACK);
				g.drawString(String.valueOf(model.getTextForColumn(y, AXIS)), lx + 14, ly + 10);
				ly += fm.getHeight() + 2;
			}
		}
		// The plot leaves 60 px on the left for value labels and 20 px plus the legend on the
		// right. Below it there is room for two text lines (category labels and the x text) plus
		// 10 px.
		Rectangle plot = new Rectangle(bounds.x + 60, top + 10, bounds.width - 80 - legendWidth,
				bounds.y + bounds.height - top - 10 - fm.getHeight() * 2 - 10);
		// A plot too small to draw in, or one with no data, ends painting here; this also keeps
		// the category and bar widths free of division by zero.
		if (plot.width <= 10 || plot.height <= 10 || rows == 0 || series == 0) {
			return;
		}
		// A pie uses only category 0; all other categories are ignored.
		if (model.getChartType() == AbstractLNChartModel.TYPE_PIE) {
			paintPie(g, plot, series, hits);
			return;
		}
		paintXY(g, plot, rows, series, fm, hits);
	}

	private void paintXY(Graphics2D g, Rectangle plot, int rows, int series, FontMetrics fm, List<Hit> hits) {
		byte type = model.getChartType();
		boolean stacked = type == AbstractLNChartModel.TYPE_STACKED_BAR;
		// Since min and max start at 0, the scale always includes zero. A stacked chart is sized
		// by each category's sum of positive and sum of negative values; other types are sized by
		// single values.
		double min = 0;
		double max = 0;
		for (int x = 0; x < rows; x++) {
			double pos = 0;
			double neg = 0;
			for (int y = 0; y < series; y++) {
				double v = value(x, y);
				if (Double.isNaN(v)) {
					continue;
				}
				if (stacked) {
					if (v >= 0) {
						pos += v;
					} else {
						neg += v;
					}
				} else {
					max = Math.max(max, v);
					min = Math.min(min, v);
				}
			}
			max = Math.max(max, pos);
			min = Math.min(min, neg);
		}
		// When every value is zero or missing, the range would be empty and divide by zero below,
		// so one unit is added.
		if (max == min) {
			max = min + 1;
		}
		double range = max - min;
		// Aim for about five ticks. For example, values 0 to 37 give a rough step of 7.4, which
		// niceStep rounds to 10, so the axis becomes 0 to 40.
		double step = niceStep(range / 5);
		max = Math.ceil(max / step) * step;
		min = Math.floor(min / step) * step;
		range = max - min;
		// the value labels fit left of the plot (2.500.000 is wider than the 60 px it is first given)
		int labelWidth = 0;
		// The loop runs to max plus half a step so that rounding drift from the repeated additions
		// cannot drop the top tick.
		for (double v = min; v <= max + step / 2; v += step) {
			labelWidth = Math.max(labelWidth, fm.stringWidth(formatValue(v)) + 8);
		}
		// When a label is wider than the 60 px margin, the plot moves right and narrows by the
		// excess, so its right edge stays put.
		if (labelWidth > 60) {
			plot.x += labelWidth - 60;
			plot.width -= labelWidth - 60;
		}
		double categoryWidth = plot.width / (double) rows;
		// backgrounds and separators per category
		for (int x = 0; x < rows; x++) {
			// The cache can be shorter than the current row count when the source changed before
			// the model reported it; categories beyond it get no background.
			LNCellBackground background = x < backgrounds.length ? backgrounds[x] : null;
			int cx = plot.x + (int) (x * categoryWidth);
			if (background != null) {
				g.setColor(background.getColor());
				// The width is rounded up so that truncated positions leave no gap between
				// neighbouring backgrounds.
				g.fillRect(cx, plot.y, (int) Math.ceil(categoryWidth), plot.height);
			}
		}
		// grid and value labels
		g.setColor(Color.LIGHT_GRAY);
		for (double v = min; v <= max + step / 2; v += step) {
			// Values map linearly, with min at the bottom edge and max at the top. For example, on
			// a 0 to 40 scale over 200 px, the value 10 sits 50 px above the bottom.
			int py = plot.y + plot.height - (int) ((v - min) / range * plot.height);
			g.setColor(Color.LIGHT_GRAY);
			g.drawLine(plot.x, py, plot.x + plot.width, py);
			g.setColor(Color.DARK_GRAY);
			String label = formatValue(v);
			g.drawString(label, plot.x - 4 - fm.stringWidth(label), py + fm.getAscent() / 2);
		}
		int zeroY = plot.y + plot.height - (int) ((0 - min) / range * plot.height);
		g.setColor(Color.BLACK);
		g.drawLine(plot.x, zeroY, plot.x + plot.width, zeroY);
		g.drawLine(plot.x, plot.y, plot.x, plot.y + plot.height);
		// category labels and separators
		for (int x = 0; x < rows; x++) {
			String label = String.valueOf(model.getTextForRow(x));
			int cx = plot.x + (int) (x * categoryWidth);
			int lw = fm.stringWidth(label);
			// A label wider than its category is drawn only on every n-th category, where n is how
			// many categories it spans, so neighbours do not overlap. For example, 50 px labels in
			// 20 px categories appear at 0, 3, 6 and so on.
			if (lw <= categoryWidth || x % Math.max(1, (int) Math.ceil(lw / categoryWidth)) == 0) {
				g.setColor(Color.DARK_GRAY);
				g.drawString(label, cx + (int) (categoryWidth - lw) / 2, plot.y + plot.height + fm.getAscent() + 2);
			}
			if (x < linesAfter.length && linesAfter[x]) {
				g.setColor(Color.GRAY);
				// The separator sits on the right edge of category x.
				int lx = plot.x + (int) ((x + 1) * categoryWidth);
				g.drawLine(lx, plot.y, lx, plot.y + plot.height);
			}
		}
		String xText = text("KEY_x");
		g.setColor(Color.BLACK);
		g.drawString(xText, plot.x + (plot.width - fm.stringWidth(xText)) / 2,
				plot.y + plot.height + fm.getHeight() * 2 + 2);
		String yText = text("KEY_yLeft");
		if (!yText.isEmpty()) {
			g.drawString(yText, plot.x - 55, plot.y - 4);
		}
		// Each series becomes a line through the category centres. NaN values are skipped, so the
		// line joins the points on either side; each point is a 7 px square used as the hit
		// target.
		if (type == AbstractLNChartModel.TYPE_LINE || type == AbstractLNChartModel.TYPE_AREA) {
			for (int y = 0; y < series; y++) {
				Polygon area = new Polygon();
				int lastX = -1;
				int lastY = -1;
				for (int x = 0; x < rows; x++) {
					double v = value(x, y);
					if (Double.isNaN(v)) {
						continue;
					}
					int px = plot.x + (int) ((x + 0.5) * categoryWidth);
					int py = plot.y + plot.height - (int) ((v - min) / range * plot.height);
					// The area polygon starts on the zero line below the first point and closes on
					// the zero line below the last one after the loop.
					if (area.npoints == 0) {
						area.addPoint(px, zeroY);
					}
					area.addPoint(px, py);
					g.setColor(seriesColor(y));
					g.setStroke(new BasicStroke(2f));
					if (lastX >= 0) {
						g.drawLine(lastX, lastY, px, py);
					}
					Rectangle dot = new Rectangle(px - 3, py - 3, 7, 7);
					g.setColor(pointColor(x, y));
					g.fill(dot);
					hits.add(new Hit(dot, x, y));
					lastX = px;
					lastY = py;
				}
				// The area is filled with alpha 80 of 255 after its line and dots are drawn, so it
				// lies translucently over them.
				if (type == AbstractLNChartModel.TYPE_AREA && area.npoints > 1) {
					area.addPoint(lastX, zeroY);
					Color c = seriesColor(y);
					g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 80));
					g.fillPolygon(area);
				}
				g.setStroke(new BasicStroke(1f));
			}
			return;
		}
		// Stacked bars take 70% of the category; side-by-side bars share 80% of it, leaving 10% on
		// each side. For example, a 100 px category with 4 series gives 20 px bars starting at 10,
		// 30, 50 and 70.
		double barWidth = stacked ? categoryWidth * 0.7 : categoryWidth * 0.8 / series;
		for (int x = 0; x < rows; x++) {
			double pos = 0;
			double neg = 0;
			for (int y = 0; y < series; y++) {
				double v = value(x, y);
				if (Double.isNaN(v)) {
					continue;
				}
				double from;
				double to;
				int bx;
				if (stacked) {
					// Positive values stack up from the running positive total and negative ones
					// down from the running negative total. For example, the values 5, -2, 3 give
					// the spans 0..5, -2..0 and 5..8.
					from = v >= 0 ? pos : neg + v;
					to = v >= 0 ? pos + v : neg;
					if (v >= 0) {
						pos += v;
					} else {
						neg += v;
					}
					bx = plot.x + (int) (x * categoryWidth + (categoryWidth - barWidth) / 2);
				} else {
					from = Math.min(0, v);
					to = Math.max(0, v);
					bx = plot.x + (int) (x * categoryWidth + categoryWidth * 0.1 + y * barWidth);
				}
				int y1 = plot.y + plot.height - (int) ((to - min) / range * plot.height);
				int y2 = plot.y + plot.height - (int) ((from - min) / range * plot.height);
				// Each bar is one pixel narrower than its slot so that neighbours stay apart, and
				// at least 1 px in each direction, so a zero value still leaves a bar that can be
				// hovered.
				Rectangle bar = new Rectangle(bx, y1, Math.max(1, (int) barWidth - 1), Math.max(1, y2 - y1));
				g.setColor(pointColor(x, y));
				g.fill(bar);
				hits.add(new Hit(bar, x, y));
			}
		}
	}

	/**
	 * A roll-over takes precedence over a highlight, which takes precedence over the series
	 * colour.
	 */
	private Color pointColor(int x, int y) {
		if (model.isRollOver(x, y, AXIS)) {
			return model.getRollOverColor();
		}
		if (model.isHighlighted(x, y, AXIS)) {
			return model.getHightLightColor();
		}
		return seriesColor(y);
	}

	/**
	 * Slices share the circle by absolute value, so a negative value takes as much room as its
	 * positive. For example, 30 and -10 give 270 and 90 degrees. Slices start at 90 degrees (the
	 * top) and run clockwise, because their extents are negative.
	 */
	private void paintPie(Graphics2D g, Rectangle plot, int series, List<Hit> hits) {
		double total = 0;
		for (int y = 0; y < series; y++) {
			double v = value(0, y);
			if (!Double.isNaN(v)) {
				total += Math.abs(v);
			}
		}
		// When all values are zero or missing, no pie is drawn; this also avoids dividing by zero
		// below.
		if (total == 0) {
			return;
		}
		// The pie is the largest circle that fits, centred in the plot.
		int d = Math.min(plot.width, plot.height);
		int px = plot.x + (plot.width - d) / 2;
		int py = plot.y + (plot.height - d) / 2;
		double start = 90;
		for (int y = 0; y < series; y++) {
			double v = value(0, y);
			if (Double.isNaN(v) || v == 0) {
				continue;
			}
			double extent = -Math.abs(v) / total * 360;
			java.awt.geom.Arc2D arc = new java.awt.geom.Arc2D.Double(px, py, d, d, start, extent,
					java.awt.geom.Arc2D.PIE);
			g.setColor(pointColor(0, y));
			g.fill(arc);
			g.setColor(Color.WHITE);
			g.draw(arc);
			hits.add(new Hit(arc, 0, y));
			start += extent;
		}
	}

	/**
	 * The step is rounded up to 1, 2, 5 or 10 times the power of ten at or below it. For example,
	 * 0.37 gives 0.5 and 740 gives 1000. The input is positive here because max is always above
	 * min.
	 */
	private static double niceStep(double rough) {
		double exp = Math.pow(10, Math.floor(Math.log10(rough)));
		double f = rough / exp;
		return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * exp;
	}

	/** The value of an axis tick, grouped in the user's format (1.500). */
	static String formatValue(double v) {
		java.text.DecimalFormat format = DisplayDataFormatContextManager.getDisplayDataFormatContext().getNumberFormat();
		// Whole numbers show no decimals; all others show exactly two.
		format.setMinimumFractionDigits(v == Math.rint(v) ? 0 : 2);
		format.setMaximumFractionDigits(v == Math.rint(v) ? 0 : 2);
		return format.format(v);
	}

	/** The component the chart is drawn on; it tracks the mouse for tooltips, roll-over and popups. */
	private final class ChartComponent extends JComponent {

		private static final long serialVersionUID = 1L;
		/**
		 * Each paint refills this list and the mouse handlers read it, so hit tests match what was
		 * last drawn.
		 */
		private final List<Hit> hits = new ArrayList<>();

		ChartComponent() {
			setPreferredSize(new Dimension(500, 300));
			// Any non-null tooltip text registers the component with Swing's tooltip manager,
			// which then asks getToolTipText at each mouse position.
			setToolTipText("");
			MouseAdapter mouse = new MouseAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					// The model is told which point is under the mouse; any repaint comes back
					// through the model listener if the model fires a change.
					Hit hit = hitAt(e.getX(), e.getY());
					if (model != null) {
						if (hit == null) {
							model.clearRollOver();
						} else {
							model.setRollOver(hit.x, hit.y, AXIS);
						}
					}
				}

				@Override
				public void mouseExited(MouseEvent e) {
					if (model != null) {
						model.clearRollOver();
					}
				}

				@Override
				public void mousePressed(MouseEvent e) {
					maybeShowPopup(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					// The popup trigger is checked on both press and release, because platforms
					// differ in which of the two is the trigger.
					maybeShowPopup(e);
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		/** A data point's popup: the actions the model offers for it (e.g. a value changed). */
		private void maybeShowPopup(MouseEvent e) {
			Hit hit = e.isPopupTrigger() && model != null ? hitAt(e.getX(), e.getY()) : null;
			if (hit != null) {
				PopupManager.showPopup(model.getUserActionList(hit.x, hit.y, AXIS), this, e.getX(), e.getY(), false);
			}
		}

		private Hit hitAt(int px, int py) {
			// The search runs from the last drawn hit so that the topmost shape wins where shapes
			// overlap.
			for (int i = hits.size() - 1; i >= 0; i--) {
				if (hits.get(i).shape.contains(px, py)) {
					return hits.get(i);
				}
			}
			return null;
		}

		@Override
		public String getToolTipText(MouseEvent e) {
			if (model == null || !model.isShowTooltip()) {
				return null;
			}
			Hit hit = hitAt(e.getX(), e.getY());
			if (hit == null) {
				return null;
			}
			return model.getTextForColumn(hit.y, AXIS) + " / " + model.getTextForRow(hit.x) + ": "
					+ model.getTextAt(hit.x, hit.y, AXIS);
		}

		@Override
		protected void paintComponent(Graphics g) {
			// The list is cleared before each paint so that shapes from an earlier layout cannot
			// be hit.
			hits.clear();
			paintChart((Graphics2D) g, new Rectangle(0, 0, getWidth(), getHeight()), hits);
		}
	}
}
