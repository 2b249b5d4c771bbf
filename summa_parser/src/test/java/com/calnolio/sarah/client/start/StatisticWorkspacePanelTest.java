/*
 * Builds a statistic through the servlets and checks it from two sides: the workspace detail panel
 * and the transaction type model. createStatistic is shared by both tests. It first creates the
 * transaction category "Anlagen" and looks up its object id, then creates a statistic model with
 * mnemonic "AS" for that category under "Berichten und Analysieren", and returns the statistic's
 * workspace node. The first test opens that node in a window-less DetailPanel, edits the mnemonic
 * and reads the saved value back through PanelDataServlet, while the second only checks the
 * category's symbol.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.sections.sectionconfiguration.controllers.WorkspaceManagerDetailPanelController;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionModelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;
import com.calnolio.summa.shared.container.TransactionCategoryStatisticModelConfigContainer;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.other.symbol.CascadingSymbolInformation;
import ln.base_data.text.Name;

/**
 * A statistic ("Spiegel") of the transaction category "Anlagen", made through the servlets as the client's dialog sends it
 * (behind its FI-Basis check): Administration › Arbeitsbereiche shows its panel and keeps a changed Kürzel, and the
 * category the dialog lists presets the symbol its item listener reads.
 */
class StatisticWorkspacePanelTest {

	@Test
	void aStatisticChosenInArbeitsbereicheShowsItsPanelAndKeepsAChangedKürzel(@TempDir Path data) throws Exception {
		// Each test runs in its own session on a fresh temporary directory, and try-with-resources
		// closes it even when an assertion fails.
		try (TestSession session = TestSession.start(data)) {
			TreeDataNode statistic = createStatistic();
			// The controller has to be installed before the next line, which reaches it only
			// through getInstance; the empty lambda does nothing with what it is handed.
			UIController.install(new UIController(new ClarkUserViewConfig(), stored -> { }));
			UIController.getInstance().setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
			DetailPanel panel = new DetailPanel();
			panel.setDetailPanelContext(new SummaClientTest.Context(statistic, panel));
			panel.setDetailPanelController(new WorkspaceManagerDetailPanelController());
			// invokeAndWait blocks until explorerNodeChanged has run on the event dispatch thread,
			// so getCurrentDPSections below already holds the sections it built.
			SwingUtilities.invokeAndWait(panel::explorerNodeChanged);
			DPSectionModel model = panel.getCurrentDPSections().get(0).getDPSectionModel();
			// "AS" is the mnemonic createStatistic passed to createStatisticModel, so this shows
			// the panel loaded the server's data.
			assertEquals("AS", model.get("key_mnemonic"));
			assertEquals("Anlagen", ((TreeDataNode) model.get("transactionCategory")).getNameData().toString());
			assertTrue(panel.getPanelStateController().enterEditMode());
			panel.getCurrentDPSections().get(0).getDPSectionModel().set("key_mnemonic", "ASP");
			assertTrue(panel.getPanelStateController().commitChanges());
			// The value is read back from the server, not the panel model, so the assertion holds
			// only if commitChanges reached the server.
			assertEquals("ASP", ServletAccess.get(PanelDataServlet.class).readPanelData(statistic.getObjectID()).get("key_mnemonic"));
		}
	}

	@Test
	void aCategoryChosenInTheSpiegelDialogPresetsItsSymbol(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// Called only for the category it creates; the returned statistic node is not needed
			// here.
			createStatistic();
			// the node the dialog's category field lists; its listener takes element 1 of the node's cascading symbol
			TreeDataNode category = TestServer.find(TransactionTypeHandler.getInstance().getTransactionTypeModel(), "Anlagen");
			// Index 1 of the cascading symbol list must be the ACCOUNT_ACCRUAL_YELLOW_16 symbol
			// given to createTransactionCategory in createStatistic.
			assertEquals(Symbol.ACCOUNT_ACCRUAL_YELLOW_16, ((CascadingSymbolInformation) category.getSymbol().getSymbolInformation()).getSymbolList().get(1));
		}
	}

	private static TreeDataNode createStatistic() throws Exception {
		ServletAccess.get(TransactionTypeServlet.class).createTransactionCategory(NameAndAttributes.valueOf(Name.valueOf("Anlagen")), false, 1,
				Symbol.ACCOUNT_ACCRUAL_YELLOW_16, Map.of());
		// The category's object id is looked up by name after creation, and the statistic config
		// below needs it, so the category must exist first.
		long category = TestServer.find(TransactionTypeHandler.getInstance().getTransactionTypeModel(), "Anlagen").getObjectID();
		long reports = TestServer.find(DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class), "Berichten und Analysieren").getObjectID();
		ServletAccess.get(FinancialPositionModelServlet.class).createStatisticModel(TransactionCategoryStatisticModelConfigContainer.getDefault(category),
				Name.valueOf("Anlagenspiegel"), true, Symbol.BULLET_BLUE_16, "AS", reports);
		// Looked up by the name given to createStatisticModel; this is the node the panel test
		// opens.
		return TestServer.find(DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class), "Anlagenspiegel");
	}
}
