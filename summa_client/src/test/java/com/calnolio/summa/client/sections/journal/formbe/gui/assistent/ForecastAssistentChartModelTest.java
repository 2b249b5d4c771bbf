/*
 * Renders a ForecastAssistentChartModel, headless, into a 300×200 image and checks where the
 * forecast's dot lands. The chart is built on a proxy model with two columns: value 1000 in the
 * first and forecast -3055 in the second.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui.assistent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.chart.LNChart;
import com.calnolio.lisa.chart.chartcat.ChartCatChart;

import ln.base_data.text.Text;

class ForecastAssistentChartModelTest {

	/** The Prognoseassistent's preview (absolute, as its dialog sets it) draws a forecast of -3.055 below 1.000, not above. */
	@Test
	void theForecastPreviewDrawsANegativeForecastBelowTheZeroLine() {
		// Set before any AWT component is created, so the chart can paint without a display.
		System.setProperty("java.awt.headless", "true");
		ForecastAssistentModel model = (ForecastAssistentModel) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ForecastAssistentModel.class}, (proxy, method, args) -> switch (method.getName()) {
					case "getColumnCount" -> 2;
					case "getTargetCount" -> 1;
					case "getSelectedRow" -> 0;
					case "getValue" -> (Integer) args[0] == 0 ? 1000.0 : null;
					case "getForecast" -> (Integer) args[0] == 1 ? -3055.0 : null;
					case "getRowLabel" -> Text.NIL;
					case "getColumnLabel" -> "0" + args[0] + "/2026";
					default -> null;
				});
		LNChart chart = new ChartCatChart();
		chart.setChartModel(new ForecastAssistentChartModel(model));
		chart.setAbsolute(true);
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		chart.getComponent().setSize(300, 200);
		chart.getComponent().paint(image.createGraphics());
		// the forecast's dot, in its series' orange
		int dotY = -1;
		// The outer loop stops after the first image row that contains the orange, so dotY is the
		// top of the dot. A value over 100 puts it in the lower half, under the point for 1000.
		for (int y = 0; y < 200 && dotY < 0; y++) {
			for (int x = 0; x < 300; x++) {
				if (image.getRGB(x, y) == new java.awt.Color(255, 127, 14).getRGB()) {
					dotY = y;
				}
			}
		}
		assertTrue(dotY > 100, "forecast drawn at " + dotY);
	}
}
