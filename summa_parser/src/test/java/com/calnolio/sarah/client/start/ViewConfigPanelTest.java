package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.position.FinancialSection;
import com.calnolio.summa.client.sections.viewconfig.FinancialViewConfigDPSection;
import com.calnolio.summa.client.sections.viewconfig.FinancialViewConfigSectionGenerator;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.communication.datamodel.FinancialViewConfigDMG;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfigNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

/**
 * Ansichten konfigurieren, from the Hauptbuch's view field: the chosen view's panel, whose columns are set, saved and shown in the grid;
 * a column's Manuelle Überschrift shows its field as soon as it is ticked.
 */
class ViewConfigPanelTest {

	@Test
	void aViewsPanelSetsItsColumnsForTheGrid(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			ServletAccess.get(OrganisationElementManagerServlet.class).createConsolidationGroup(1453L, (NameData) UIName.DE("Konzern"), false, Map.of(),
					model.euro().getDisplayCurrencyOID(), 1700L);
			FinancialSection ledger = PositionPopupTest.open();
			assertEquals(13, ledger.getExplorer().getTreeTable().getModel().getColumnCount());
			// the section of the dialog, on the ledger's view, selected as the dialog selects it while it is open
			Method create = FinancialViewConfigSectionGenerator.class.getDeclaredMethod("createSection", UIContainer.class, ClarkAppFrameViewConfig.class);
			create.setAccessible(true);
			DefaultExplorerDetailSection views = (DefaultExplorerDetailSection) create.invoke(null, UIController.getInstance().getCurrentUIContainer(),
					ledger.getExplorerContext().getAppFrameViewConfig());
			SwingUtilities.invokeAndWait(views::selected);
			assertEquals(1, JournalEntryPanelsTest.components(views.getDetailPanel(), FinancialViewConfigDPSection.class).size());
			// Bearbeiten, Hinzufügen of a value column and Speichern, on the event thread as the user clicks them
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(views.getDetailPanel().getPanelStateController().enterEditMode());
				JournalEntryPanelsTest.components(views.getDetailPanel(), AbstractButton.class).stream()
						.filter(button -> "Hinzuf\u00fcgen".equals(button.getText())).findFirst().orElseThrow().doClick();
				assertTrue(views.getDetailPanel().getPanelStateController().commitChanges());
			});
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals(2, ((FinancialViewConfigNode) DataModelAccess.<TreeDataModel>get(FinancialViewConfigDMG.class)
					.getTreeDataNode(node -> node instanceof FinancialViewConfigNode)).getConfig().getColumnConfigs().size());
			assertEquals(25, ledger.getExplorer().getTreeTable().getModel().getColumnCount());
			// the first column's Sichtbar still being edited when Hinzufügen is clicked: the edit ends first and is kept
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(views.getDetailPanel().getPanelStateController().enterEditMode());
				JTable columns = JournalEntryPanelsTest.components(JournalEntryPanelsTest.editors(views.getDetailPanel()).get(0), JTable.class).get(0);
				columns.editCellAt(0, 2);
				((AbstractButton) columns.getEditorComponent()).setSelected(false);
				JournalEntryPanelsTest.components(views.getDetailPanel(), AbstractButton.class).stream()
						.filter(button -> "Hinzuf\u00fcgen".equals(button.getText())).findFirst().orElseThrow().doClick();
				assertTrue(views.getDetailPanel().getPanelStateController().commitChanges());
			});
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals(25, ledger.getExplorer().getTreeTable().getModel().getColumnCount());
			// the first column's Manuelle Überschrift ticked: its field shows at once, and the heading typed there is saved and shown
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(views.getDetailPanel().getPanelStateController().enterEditMode());
				JournalEntryPanelsTest.editors(views.getDetailPanel()).get(0).setSelection(0);
				AbstractButton manual = JournalEntryPanelsTest.components(views.getDetailPanel(), AbstractButton.class).stream()
						.filter(box -> "Manuelle \u00dcberschrift".equals(box.getText()) && box.getParent().isVisible()).findFirst().orElseThrow();
				manual.doClick();
				StringField heading = JournalEntryPanelsTest.components(manual.getParent(), StringField.class).get(0);
				assertTrue(heading.isVisible());
				heading.setText("Umsatz");
				assertTrue(views.getDetailPanel().getPanelStateController().commitChanges());
			});
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals("Umsatz", ((FinancialViewConfigNode) DataModelAccess.<TreeDataModel>get(FinancialViewConfigDMG.class)
					.getTreeDataNode(node -> node instanceof FinancialViewConfigNode)).getConfig().getColumnConfigs().get(0).getManualHeadline());
		}
	}
}
