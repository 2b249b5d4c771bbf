package com.calnolio.lisa.widgets.util;

import java.awt.Color;

/**
 * The data a {@link SparkLine} draws: a row of distribution values as a line or bars, or one percentage as a bar.
 */
public interface SparkLineModel {

	/** How the values are drawn. */
	enum SparkLineType {
		/** The distribution values joined by a line. */
		Distribution_Line,
		/** One bar per distribution value, up for positive and down for negative values. */
		Distribution_Bar,
		/** One horizontal bar filled to the percentage. */
		Percentage_Bar
	}

	/** Where the spark line stands next to the value of the cell. */
	enum SparkLineAlignment {
		/** The value alone, no spark line. */
		ONLY_VALUE,
		/** The spark line alone, no value. */
		ONLY_SPARKLINE,
		/** The spark line, then the value. */
		SPARKLINE_VALUE,
		/** The value, then the spark line. */
		VALUE_SPARKLINE
	}

	SparkLineType getSparkLineType();

	SparkLineAlignment getSparkLineAlignment();

	/** The number of distribution values. */
	int getDistributionCount();

	double getDistributionValueAt(int index);

	Color getDistributionColor(int index);

	/** The percentage a percentage bar is filled to, 0 to 100 (values outside are clipped). */
	double getPercentage();

	/** The colour of the percentage bar; null for the default. */
	Color getPercentageColor();
}
