package com.calnolio.summa.client.sections.position;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.util.SearchContext.SearchDirection;
import com.calnolio.sarah.client.start.GeneralLedgerSectionTest;
import com.calnolio.sarah.client.start.TestSession;

/** The Hauptbuch's search, as its tool bar builds it. */
class FinancialPositionModelSearchProviderTest {

	/** Konten ticked in the search menu, a text and Enter with no row of the grid chosen: its hit is selected. */
	@Test
	void theLedgerIsSearchedWithNoRowChosen(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			GeneralLedgerSectionTest.createUnit();
			FinancialSection section = GeneralLedgerSectionTest.openLedger();
			GeneralLedgerSectionTest.installFrame(); // the hit's detail panel shows in the window
			Object[] selected = new Object[1];
			SwingUtilities.invokeAndWait(() -> {
				FinancialPositionModelSearchProvider search = new FinancialPositionModelSearchProvider(section);
				search.getSearchInOptions().get(1).setOption(true);
				search.search("Rundung", SearchDirection.NEW);
				selected[0] = section.getExplorer().getCurrentExplorerNode();
			});
			assertEquals("Rundungsfehler aus Währungsumrechnung", String.valueOf(selected[0]));
		}
	}
}
