package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.MapTreeDataModel;
import com.calnolio.summa.client.sections.journal.sectiongenerator.JournalSectionGenerator;
import com.calnolio.summa.shared.communication.datamodel.JournalDataModelGenerator;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.SimpleProfitCenterFormBlockData;
import com.calnolio.summa.shared.notification.JournalKey;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

/**
 * A profit center form booked in an accounting area made behind its licence check, chosen in Belege as the client
 * chooses it: its grid shows the column headers and the row labels beside the values, and a value changed in Bearbeiten
 * is kept by Speichern.
 */
class JournalFormTableTest {

	@Test
	@SuppressWarnings("unchecked")
	void aProfitCenterFormsGridShowsItsHeadersAndRowLabels(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			model.bookRentForm("tester", area);

			// the area's journal is read, as the section's header asks for it once the area is chosen
			DataModelAccess.get(JournalDataModelGenerator.class);
			((JournalDataModelGenerator) DataModelAccess.getDataModelGenerator(JournalDataModelGenerator.class))
					.executeReadingRegister(List.of(new JournalKey(area, 1201L)));
			DetailPanel panel = FinancialAreaPanelsTest.open("Belege", new JournalSectionGenerator(), "Mietplanung").getDetailPanel();
			List<String> shown = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				JTable grid = GeneralLedgerSectionTest.table(panel);
				// the header row: the label column's currency, the profit center and the total; the block's first row
				for (int[] cell : new int[][] {{0, 0}, {0, 1}, {0, 2}, {4, 0}, {4, 1}}) {
					shown.add(String.valueOf(grid.getValueAt(cell[0], cell[1])));
				}
			});
			assertEquals(List.of("EUR", "BK1", "Summe", "4711 Aufwand", "100,00"), shown);

			// Bearbeiten, 150.00 in the row's cell, Speichern: the server keeps the block's new value
			assertTrue(panel.getPanelStateController().enterEditMode());
			SwingUtilities.invokeAndWait(() -> GeneralLedgerSectionTest.table(panel).setValueAt(new FormattedNumber(15000L, 2, true), 4, 1));
			assertTrue(panel.getPanelStateController().commitChanges());
			long form = TestServer.find(((MapTreeDataModel<JournalKey>) DataModelAccess.get(JournalDataModelGenerator.class)).getTreeDataModel(
					new JournalKey(area, 1201L)), "Mietplanung").getObjectID();
			assertEquals(15000L, ((SimpleProfitCenterFormBlockData) ((FormBEDataContainer) ServletAccess.get(PanelDataServlet.class).readPanelData(form)
					.get("container")).getFormData().getBlock(0)).getRow(0).getValue(area));
		}
	}
}
