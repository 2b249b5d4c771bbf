package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.accountconsolidation.AccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ConsolidationUnitValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ProfitCenterHolderEntryContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import ln.base_data.text.Name;

/**
 * A booked liabilities consolidation step, chosen in the journal of its consolidation area (Belege), on the model of
 * {@link ConsolidationWizardTest}. In a class of its own: the client keeps the journals of its first session.
 */
class ConsolidationStepValuesTest {

	@Test
	void aBookedStepsValuesShowTheUnitsAndWhatIsBookedAndItsNameAndZeitraumAreSeenAtTheDefaultSplit(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode consolidation = ConsolidationWizardTest.consolidationStep(model);
			// booked as the wizard's Speichern books it, the units' values as its calculator reads them
			AccountConsolidationBEDataContainer step = ServletAccess.get(LegalConsolidationServlet.class).readAccountConsolidationBEDataContainer(
					consolidation.getObjectID(), ConsolidationWizardTest.config(consolidation), new Period[] {ConsolidationWizardTest.JANUARY}, model.actual().getObjectID());
			for (ProfitCenterHolderEntryContainer entry : step.getDefaultEntryContainerList()) {
				for (ConsolidationUnitValueEntryContainer unit : entry.getConsolidationUnitEntries()) {
					String booked = entry.getAccount() + " " + unit.getConsolidationUnit();
					unit.setValue(ConsolidationWizardTest.JANUARY, booked.equals("1410 Forderungen Mutter") ? 900000 : booked.equals("1610 Verbindlichkeiten Tochter") ? -900000 : 0);
				}
			}
			// under a name longer than the steps' own, which the explorer's list leaves the panel its share for
			step.setBasicData(model.actual(), consolidation, Name.valueOf("Schulden Darlehen und Verrechnungskonten - Konzernkreis Nord R16 - November 2026"));
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, step, step.getName(), null);

			// Belege, shown as in a window of 1400 x 1000 before anything is chosen, then the step chosen: its Werte list Mutter
			// under 1410 and 1410 below "Gebucht wird" with 9.000,00
			ExplorerDetailSection section = JournalEntryPanelsTest.journal(model.actual(), consolidation);
			SwingUtilities.invokeAndWait(() -> {
				section.setSize(1069, 860);
				layOut(section);
			});
			DetailPanel panel = JournalEntryPanelsTest.open(section, step.getName().toString());
			LNTreeTableModel values = JournalEntryPanelsTest.components(panel, LNTreeTable.class).get(0).getModel();
			List<String> shown = new ArrayList<>();
			for (int i = 0; i < 100 && !shown.contains("1410 Forderungen 9.000,00"); i++) {
				Thread.sleep(100);
				shown.clear();
				SwingUtilities.invokeAndWait(() -> {
					Object receivable = values.getChild(values.getRoot(), 0);
					shown.add(values.getChild(receivable, 0) + " " + values.getDataItem(values.getChild(receivable, 0), values.getColumnCount() - 2));
					Object booked = values.getChild(values.getRoot(), 5);
					shown.add(booked + " " + values.getDataItem(booked, values.getColumnCount() - 2));
				});
			}
			assertEquals(List.of("Mutter 9.000,00", "1410 Forderungen 9.000,00"), shown);
			// beside the info table of Allgemein, the name field keeps a width to be read in
			int[] nameWidth = new int[1];
			SwingUtilities.invokeAndWait(() -> {
				layOut(section);
				JournalEntryPanelsTest.components(panel, JTextComponent.class).stream().filter(field -> field.getText().equals(step.getName().toString()))
						.forEach(field -> nameWidth[0] = field.getWidth());
			});
			assertTrue(nameWidth[0] >= 150, nameWidth[0] + " px");
			// and the Zeitraum's button, wrapped below the months where they don't fit in a row, is seen whole as Allgemein grows
			Dimension[] button = new Dimension[2];
			SwingUtilities.invokeAndWait(() -> {
				layOut(section);
				JButton total = JournalEntryPanelsTest.components(panel, JButton.class).stream().filter(b -> b.getText().equals("Gesamt")).findFirst().get();
				button[0] = total.isVisible() ? total.getSize() : null;
				button[1] = total.getVisibleRect().getSize();
			});
			assertEquals(button[0], button[1]);

			// in a detail panel narrower than the tab's tool bar row, Konto and the values keep their widths where they are seen
			List<Integer> widths = new ArrayList<>();
			List<Integer> defaults = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				panel.setSize(460, 700);
				layOut(panel);
				JTable table = JournalEntryPanelsTest.components(panel, JTable.class).get(0);
				for (int column = 0; column < table.getColumnCount(); column++) {
					widths.add(table.getColumnModel().getColumn(column).getWidth());
					defaults.add(table.getColumnModel().getColumn(column).getPreferredWidth());
				}
			});
			assertEquals(250, widths.get(0));
			assertEquals(defaults, widths);
		}
	}

	static void layOut(Container container) {
		container.doLayout();
		for (Component child : container.getComponents()) {
			if (child instanceof Container) {
				layOut((Container) child);
			}
		}
	}
}
