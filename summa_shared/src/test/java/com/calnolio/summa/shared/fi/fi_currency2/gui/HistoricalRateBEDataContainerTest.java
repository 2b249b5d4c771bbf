package com.calnolio.summa.shared.fi.fi_currency2.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HistoricalRateBEDataContainerTest {

	@Test
	void theDetailRowsStayWhenTheContainerTakesItsPanelDataBack() {
		// as the panel saves: the container is updated by the map it filled, the detail list in it included
		HistoricalRateBEDataContainer container = new HistoricalRateBEDataContainer(1L);
		container.addDetail(null, null, null, null, null);
		container.updateBy(container.getPanelDataMap());
		assertEquals(1, container.getDetailList().size());
	}
}
