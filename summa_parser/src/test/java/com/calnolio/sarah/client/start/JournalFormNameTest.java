package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.HeadlessException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.client.sections.journal.BusinessEventDPSectionModel;
import com.calnolio.summa.client.sections.journal.sectiongenerator.JournalSectionGenerator;
import com.calnolio.summa.shared.communication.datamodel.JournalDataModelGenerator;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBEDataContainer;
import com.calnolio.summa.shared.notification.JournalKey;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * A profit center form booked as JournalFormTableTest books it, its name changed in Belege: Speichern refuses an emptied
 * name at once and keeps a typed one. In a class of its own: the client reads the journal section once in a test run.
 */
class JournalFormNameTest {

	@Test
	void aFormsEmptiedNameIsRefusedAndATypedOneSaved(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			model.bookRentForm("tester", area);
			DataModelAccess.get(JournalDataModelGenerator.class);
			((JournalDataModelGenerator) DataModelAccess.getDataModelGenerator(JournalDataModelGenerator.class))
					.executeReadingRegister(List.of(new JournalKey(area, 1201L)));
			DetailPanel panel = FinancialAreaPanelsTest.open("Belege", new JournalSectionGenerator(), "Mietplanung").getDetailPanel();
			assertTrue(panel.getPanelStateController().enterEditMode());
			BusinessEventDPSectionModel event = (BusinessEventDPSectionModel) panel.getCurrentDPSections().stream().map(DPSection::getDPSectionModel)
					.filter(BusinessEventDPSectionModel.class::isInstance).findFirst().orElseThrow();
			long form = event.getCurrentExplorerNode().getObjectID();

			// the name emptied: Speichern shows "Name fehlt" (no dialog can show here) and the form keeps its name
			event.set(BusinessEventDPSectionModel.NAME, Name.NIL);
			assertThrows(HeadlessException.class, () -> panel.getPanelStateController().commitChanges());
			assertEquals("Mietplanung", name(form));

			// "Miete" typed: Speichern keeps it
			event.set(BusinessEventDPSectionModel.NAME, Name.valueOf("Miete"));
			assertTrue(panel.getPanelStateController().commitChanges());
			assertEquals("Miete", name(form));
		}
	}

	private static String name(long form) throws Exception {
		return ((FormBEDataContainer) ServletAccess.get(PanelDataServlet.class).readPanelData(form).get("container")).getName().toString();
	}
}
