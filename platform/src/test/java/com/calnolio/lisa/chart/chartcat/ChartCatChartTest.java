package com.calnolio.lisa.chart.chartcat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChartCatChartTest {

	@Test
	void aValueAxisTickReadsItsValue() {
		assertEquals(List.of("1.500", "2.500.000", "0,25"),
				List.of(ChartCatChart.formatValue(1500), ChartCatChart.formatValue(2_500_000), ChartCatChart.formatValue(0.25)));
	}
}
