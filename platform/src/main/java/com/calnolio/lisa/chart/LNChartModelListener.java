package com.calnolio.lisa.chart;

import java.util.EventListener;

/**
 * Told when a chart model changes.
 */
public interface LNChartModelListener extends EventListener {

	void chartModelChanged(LNChartModelEvent event);
}
