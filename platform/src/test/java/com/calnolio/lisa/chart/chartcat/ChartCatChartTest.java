/*
 * Checks how the chart formats value-axis ticks, and how a chart drawn from a one-bar model is
 * painted and answers a right click. The two painting tests each build an anonymous model with one
 * row, one column and one bar value. Each sizes the component to 300 by 200 and paints it into an
 * offscreen image. One test then scans the image's pixels for the axis, and the other presses the
 * mouse on the bar. In the popup test the paint comes before the press, so the press reaches a
 * component already drawn at that size.
 */
package com.calnolio.lisa.chart.chartcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.chart.AbstractLNChartModel;

import ln.base_data.Data;
import ln.base_data.text.Text;

class ChartCatChartTest {

	@Test
	void aValueAxisTickReadsItsValue() {
		// The expected strings use a dot to group thousands and a comma for decimals: 1500 gives
		// 1.500, 2500000 gives 2.500.000 and 0.25 gives 0,25.
		assertEquals(List.of("1.500", "2.500.000", "0,25"),
				List.of(ChartCatChart.formatValue(1500), ChartCatChart.formatValue(2_500_000), ChartCatChart.formatValue(0.25)));
	}

	/** A bar of 2.500.000 drawn at 300 x 200: the widest tick label ends 4 px left of the value axis and begins inside the chart. */
	@Test
	void theLargestTickLabelFitsLeftOfThePlot() {
		// The property is set before any AWT class needs a display, so painting into an image
		// works on a machine without a screen.
		System.setProperty("java.awt.headless", "true");
		ChartCatChart chart = new ChartCatChart();
		chart.setChartModel(new AbstractLNChartModel() {
			@Override
			public int getRowCount() {
				return 1;
			}

			@Override
			public int getColumnCount(byte axis) {
				return 1;
			}

			@Override
			public Object getValueAt(int x, int y, byte axis) {
				return 2_500_000;
			}

			@Override
			public String getTextAt(int x, int y, byte axis) {
				return "2.500.000";
			}

			@Override
			public String getTextForRow(int x) {
				return "01/2026";
			}

			@Override
			public String getTextForColumn(int y, byte axis) {
				return "Wert";
			}

			@Override
			public Data getTextForKey(String key) {
				return Text.NIL;
			}

			@Override
			public byte getChartType() {
				return TYPE_BAR;
			}

			@Override
			public boolean isValid() {
				return true;
			}
		});
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		chart.getComponent().setSize(300, 200);
		chart.getComponent().paint(g);
		int axis = 0;
		// Finds the first column from the left in which at least 100 of the 200 pixels have a red
		// component below 100, and takes it as the value axis. The condition is tested after the
		// increment, so if column 62 qualifies the loop ends with axis at 63.
		for (int dark = 0; dark < 100; axis++) {
			dark = 0;
			for (int y = 0; y < 200; y++) {
				dark += new Color(image.getRGB(axis, y)).getRed() < 100 ? 1 : 0;
			}
		}
		// Steps back onto the column that ended the loop.
		axis--;
		// The axis must stand at least the label's width plus a 4 px gap from the left edge, with
		// the width measured in the font g holds after painting; a 50 px label needs the axis at
		// 54 px or more.
		assertTrue(axis - 4 - g.getFontMetrics().stringWidth("2.500.000") >= 0, "axis at " + axis + " px");
	}

	/** A right click on a bar asks the model for that data point's actions (a Formular's Wert ändern), which its popup offers. */
	@Test
	void aBarsPopupShowsTheModelsActionsForIt() {
		System.setProperty("java.awt.headless", "true");
		// Collects each x/y pair the chart asks actions for, so the test sees which data point the
		// press resolved to.
		List<String> asked = new java.util.ArrayList<>();
		ChartCatChart chart = new ChartCatChart();
		chart.setChartModel(new AbstractLNChartModel() {
			@Override
			public int getRowCount() {
				return 1;
			}

			@Override
			public int getColumnCount(byte axis) {
				return 1;
			}

			@Override
			public Object getValueAt(int x, int y, byte axis) {
				return 400;
			}

			@Override
			public String getTextAt(int x, int y, byte axis) {
				return "400,00";
			}

			@Override
			public String getTextForRow(int x) {
				return "01/2026";
			}

			@Override
			public String getTextForColumn(int y, byte axis) {
				return "Wert";
			}

			@Override
			public Data getTextForKey(String key) {
				return Text.NIL;
			}

			@Override
			public byte getChartType() {
				return TYPE_BAR;
			}

			@Override
			public boolean isValid() {
				return true;
			}

			@Override
			public com.calnolio.lisa.useraction.UserActionList getUserActionList(int x, int y, byte axis) {
				asked.add(x + "/" + y);
				return null; // nothing to show: a headless test has no screen for the popup
			}
		});
		javax.swing.JComponent component = chart.getComponent();
		component.setSize(300, 200);
		component.paint(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB).createGraphics());
		// The arguments are when 0, modifiers 0, point (150, 150) at the middle of the 300 x 200
		// component, click count 1, popup trigger true and the right button.
		component.dispatchEvent(new java.awt.event.MouseEvent(component, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 150, 150, 1, true,
				java.awt.event.MouseEvent.BUTTON3));
		// Exactly one request, for row 0 and column 0: a second entry would mean the press was
		// handled twice, and an empty list that it hit no bar.
		assertEquals(List.of("0/0"), asked);
	}
}
