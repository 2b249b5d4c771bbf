package com.calnolio.lisa.chart;

import java.awt.Dimension;

import javax.swing.JComponent;

import com.calnolio.lisa.util.print.PrintContext;

/**
 * Draws the data of a chart model.
 */
public interface LNChart {

	void setChartModel(AbstractLNChartModel chartModel);

	/** The component showing the chart. */
	JComponent getComponent();

	/** Whether the value axis shows absolute values (negative values drawn as positive). */
	void setAbsolute(boolean absolute);

	/** The size the chart is printed in. */
	Dimension getPrintSize();

	void print(PrintContext printContext);
}
