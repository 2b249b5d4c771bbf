package com.calnolio.lisa.chart;

import java.awt.Dimension;

import javax.swing.JComponent;

import com.calnolio.lisa.util.print.PrintContext;
import com.calnolio.lisa.util.print.PrintableComponent;

/**
 * Draws the data of a chart model.
 */
public interface LNChart extends PrintableComponent {

	void setChartModel(AbstractLNChartModel chartModel);

	/** The component showing the chart. */
	JComponent getComponent();

	/** Whether the value axis shows the values themselves (as the model holds them, with their sign). */
	void setAbsolute(boolean absolute);

	/** The size the chart is printed in. */
	@Override
	Dimension getPrintSize();

	@Override
	void print(PrintContext printContext);

	/** A chart is drawn as it is shown; there is nothing to prepare. */
	@Override
	default void preparePrinting() {
	}

	/** A chart has no places where a page should rather break. */
	@Override
	default int[] getPreferredVerticalPageBreaks() {
		return new int[0];
	}

	@Override
	default int[] getPreferredHorizontalPageBreaks() {
		return new int[0];
	}

	/** Nothing of a chart is repeated on further pages. */
	@Override
	default int getHorizontalRepeatingWidth() {
		return 0;
	}

	@Override
	default int getVerticalRepeatingHeight() {
		return 0;
	}
}
