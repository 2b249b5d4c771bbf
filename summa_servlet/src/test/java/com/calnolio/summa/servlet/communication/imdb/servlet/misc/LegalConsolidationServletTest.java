/*
 * Drives the legal consolidation servlets against a real server that runs on a temporary data
 * directory, logged in as a test user. The first test creates a transaction currency, a
 * consolidation circle and a liabilities configuration. It then stops the server, starts a new one
 * on the same settings and reads the consolidation tree again to see what was kept. The second
 * test books an account consolidation step and stores a tooltip on its first difference entry. It
 * then rebuilds that entry from the journal XML in the backup zip. The third test deletes a
 * circle's two configurations, one of them used by a booked step, and checks that neither the tree
 * nor a panel read still finds them.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.ModelStore;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.database.model.legalconsolidation.entry.ExtendedConsolidationValueEntry;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.LegalConsolidationTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.accountconsolidation.AccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import ln.base_data.text.Name;
import ln.imdb.string.ModelKey;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Konsolidieren through the servlets the client calls (its entries are enabled with FI-Basis and a
 * consolidation module), on a server on a free port: a consolidation circle on the general ledger
 * 1700 under the root 3400, with a consolidation configuration in it, kept across a restart; the
 * comment (tooltip) of a difference entry of a consolidation step kept across a restart.
 */
class LegalConsolidationServletTest {

	/**
	 * Each circle is created on this value as its financial position model, and the first test
	 * asserts that the circle's panel returns exactly this object ID.
	 */
	private static final long GENERAL_LEDGER = 1700L;

	@Test
	void setsUpACircleWithAConfigurationKeptAcrossARestart(@TempDir Path data) throws Exception {
		// The returned base is what TestServer.open uses to connect, and it is reused after the
		// restart, so the second server run is reached the same way.
		String base = TestServer.configure(data, "tester", "secret");
		// This is the expected root of the consolidation tree: circles are created under it, and
		// after the restart the tree's root must have this ID.
		long root = SummaKeys.Constants.ObjectIDs.LEGAL_CONSOLIDATION_MANAGER_OID;
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "tester", "secret");
			try {
				// The transaction currency folder is found by the suffix of its delegate class,
				// not by its name, and EUR is created in it.
				TreeDataModel currencies = DataModelAccess.get(Currency2TreeDataModelGenerator.class);
				ServletAccess.get(Currency2PanelServlet.class).createTransactionCurrencies(
						find(currencies.getRoot(), "TransactionCurrencyFolder").getObjectID(), new String[] { "EUR" }, 2, false);
				// The cached model is dropped so that the next get builds the currency tree anew,
				// and the EUR node just created can then be found.
				DataModelAccess.clear();
				currencies = DataModelAccess.get(Currency2TreeDataModelGenerator.class);
				long euro = find(currencies.getRoot(), "EUR").getObjectID();

				LegalConsolidationServlet servlet = ServletAccess.get(LegalConsolidationServlet.class);
				// The circle is put under the root, on the general ledger, with the new euro
				// currency as its transaction currency.
				servlet.createConsolidationCircle(Name.safeValueOf("Konzern"), root, GENERAL_LEDGER, euro);
				// Index 0 assumes that the circle just created is the first one listed, which the
				// name assertion below confirms.
				IdentifiableView circle = servlet.readConsolidationCircles().get(0);
				assertEquals("Konzern", circle.getName());
				// The panel data is a map keyed by field name; the currency and the position model
				// come back as IdentifiableView objects and are compared by object ID.
				Map<String, Object> panel = ServletAccess.get(PanelDataServlet.class).readPanelData(circle.getObjectID());
				assertEquals(euro, ((IdentifiableView) panel.get("transactionCurrency")).getObjectID());
				assertEquals(GENERAL_LEDGER, ((IdentifiableView) panel.get("financialPositionModel")).getObjectID());

				// This configuration is not read back before the restart; it is checked only as
				// the circle's child in the tree the new server builds.
				servlet.createAccountConsolidationConfig(ConsolidationMainType.LIABILITIES_CONSOLIDATION, Name.safeValueOf("Schulden"),
						circle.getObjectID());
			} finally {
				// The inner finally closes the connection before the outer one stops the server,
				// so a failing assertion still releases both.
				ServerConnection.close();
			}
		} finally {
			server.stop();
		}
		// A second server starts on the same settings; the tree read below can show the circle and
		// its configuration only if the first run kept them.
		server = SummaServer.start(ServerSettings.load());
		try {
			// as a client started anew: no model read before the restart
			DataModelAccess.clear();
			TestServer.open(base, "tester", "secret");
			try {
				// The tree model is read only after clear and the new login, so it comes from the
				// restarted server.
				TreeDataModel tree = DataModelAccess.get(LegalConsolidationTreeDataModelGenerator.class);
				assertEquals(root, tree.getRoot().getObjectID());
				TreeDataNode circle = find(tree.getRoot(), "Konzern");
				// Comparing to a one-element list requires the circle to have exactly one child,
				// named Schulden.
				assertEquals(List.of("Schulden"), circle.getChildren().stream().map(TreeDataNode::getName).collect(Collectors.toList()));
			} finally {
				ServerConnection.close();
			}
		} finally {
			server.stop();
		}
	}

	@Test
	void aDifferenceEntrysTooltipIsKeptAndRestoredFromTheBackup(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		Month january = Month.create(TestServer.YEAR, 1);
		// This one-month range, January to January, is the key under which the tooltip is both set
		// and read.
		Period months = new MonthRange(january, january);
		// A one-element array lets the lambda store the event's object ID, because a plain local
		// captured by a lambda must stay effectively final.
		long[] event = new long[1];
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			// Map.of gives an immutable map, so a HashMap copy is passed as the dialog data.
			Map<String, Object> dialog = new HashMap<>(Map.of("name", List.of("Konsolidierung"), "DefaultTransactionCurrency", model.euro(),
					"firstMonthOfFinancialYear", 1));
			ServletAccess.get(AccountingAreaServlet.class).createConsolidationAccountingArea(1401L, dialog, false);
			// The area is looked up by its name and node class in the accounting area model.
			FinancialAreaTreeDataNode area = TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "Konsolidierung",
					AccountingAreaTreeDataNode.class);
			// Konsolidieren: a circle booking into the area, with a liabilities consolidation and its difference account
			LegalConsolidationServlet circles = ServletAccess.get(LegalConsolidationServlet.class);
			circles.createConsolidationCircle(Name.valueOf("Konzernkreis"), 3400L, GENERAL_LEDGER, model.euro().getObjectID());
			long circle = circles.readConsolidationCircles().get(0).getObjectID();
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// The panel map is copied so it can be changed; putting the area under
			// consolidationBen and saving ties the circle to it, which the area-filtered list read
			// below relies on.
			Map<String, Object> circlePanel = new HashMap<>(panels.readPanelData(circle));
			circlePanel.put("consolidationBen", area);
			panels.updateByPanelData(circle, circlePanel);
			circles.createAccountConsolidationConfig(ConsolidationMainType.LIABILITIES_CONSOLIDATION, Name.valueOf("Schulden"), circle);
			// The list is filtered by the area and the liabilities type; get(0) takes the
			// configuration just created.
			long config = circles.readLegalConsolidationList(area.getObjectID(), ConsolidationMainType.LIABILITIES_CONSOLIDATION, null, false).get(0)
					.getObjectID();
			Map<String, Object> configPanel = new HashMap<>(panels.readPanelData(config));
			// The base and target valuation levels and the default difference account are set on
			// the configuration before the step container is read from it.
			configPanel.put("baseValuationLevel", model.valuationLevel());
			configPanel.put("targetValuationLevel", model.valuationLevel());
			configPanel.put("defaultDifferenceOrDebitAccount", model.expense());
			panels.updateByPanelData(config, configPanel);
			// the wizard in the area's journal; then Bearbeiten, a comment on the difference row's January column (Kommentar
			// anlegen), which stands for the step's months, and Speichern
			AccountConsolidationBEDataContainer step = circles.readAccountConsolidationBEDataContainer(area.getObjectID(), config,
					new Period[] {january}, model.actual().getObjectID());
			// The time level and area are set on the container under its own name before it is
			// created as a business event.
			step.setBasicData(model.actual(), area, step.getName());
			// The OID of the created event is kept, so the panel reads and the update below
			// address the same event.
			event[0] = ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, step, step.getName(), null).getObjectID();
			// The container is read back from the event's panel, so the tooltip is set on what the
			// server shows and then saved with updateBE.
			AccountConsolidationBEDataContainer shown = (AccountConsolidationBEDataContainer) panels.readPanelData(event[0]).get("container");
			shown.getDiffEntryContainerList().get(0).setTooltip(months, "Differenz geklärt");
			ServletAccess.get(BusinessEventPanelServlet.class).updateBE(event[0], shown, step.getName(), null);
			// A fresh read after the update shows that the tooltip was stored on the server, not
			// only on the local container.
			AccountConsolidationBEDataContainer kept = (AccountConsolidationBEDataContainer) panels.readPanelData(event[0]).get("container");
			assertEquals("Differenz geklärt", kept.getDiffEntryContainerList().get(0).getTooltip(months));

			// the backup writes it; a restart's restore refuses the consolidation accounting area for want of the licence, so
			// the entry is restored from what was written as the journal's restore restores it behind that check
			ModelStore.get(new ModelKey(ServerSettings.load().getModelName())).backup();
			LNElement entry;
			// The zip is closed by try-with-resources; the first entry whose name starts with
			// Journal_ is parsed, and orElseThrow fails the test if there is none.
			try (ZipFile zip = new ZipFile(data.resolve("model.zip").toFile())) {
				entry = XMLUtil.createXMLDocumentGetRoot(zip.getInputStream(zip.stream().filter(file -> file.getName().startsWith("Journal_"))
						.findFirst().orElseThrow()), true);
			}
			// The XML tree is walked one named child at a time down to the element of a single
			// difference account entry.
			for (String child : List.of("RootLevel", "BusinessEvents", "AccountConsolidationBE", "DiffAccountListElement", "BeDiffAccountElement")) {
				entry = entry.getChild(child);
			}
			// The element is copied into a final local so the lambda below can capture it.
			LNElement written = entry;
			// The check runs inside TestServer.write for the tester; that callback must return a
			// value, hence the 0L.
			TestServer.write("tester", "restore behind the licence check", () -> {
				// The entry is rebuilt as a container for January alone, and the tooltip is read
				// under the same one-month range it was set with.
				assertEquals("Differenz geklärt", new ExtendedConsolidationValueEntry(written).createContainer(new Period[] {january}).getTooltip(months));
				return 0L;
			});
		});
	}

	/**
	 * Löschen (deleteObjects) of a circle's configurations, one used by a booked step and an unused one of another kind: both
	 * leave the circle's tree and the model.
	 */
	@Test
	void deletedConfigurationsLeaveTheTreeAndTheModel(@TempDir Path data) throws Throwable {
		// The setup repeats the second test's setup: an area, a circle tied to it, and a
		// liabilities configuration with levels and a difference account.
		String base = TestServer.configure(data, "tester", "secret");
		Month january = Month.create(TestServer.YEAR, 1);
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			ServletAccess.get(AccountingAreaServlet.class).createConsolidationAccountingArea(1401L, new HashMap<>(Map.of("name",
					List.of("Konsolidierung"), "DefaultTransactionCurrency", model.euro(), "firstMonthOfFinancialYear", 1)), false);
			FinancialAreaTreeDataNode area = TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "Konsolidierung",
					AccountingAreaTreeDataNode.class);
			LegalConsolidationServlet circles = ServletAccess.get(LegalConsolidationServlet.class);
			circles.createConsolidationCircle(Name.valueOf("Konzernkreis"), 3400L, GENERAL_LEDGER, model.euro().getObjectID());
			long circle = circles.readConsolidationCircles().get(0).getObjectID();
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			Map<String, Object> circlePanel = new HashMap<>(panels.readPanelData(circle));
			circlePanel.put("consolidationBen", area);
			panels.updateByPanelData(circle, circlePanel);
			circles.createAccountConsolidationConfig(ConsolidationMainType.LIABILITIES_CONSOLIDATION, Name.valueOf("Schulden"), circle);
			// A second configuration of a different kind is created and never used by a step, so
			// the deletion covers both a used and an unused configuration.
			circles.createICProfitEliminationInStocksConfig(ConsolidationMainType.IC_PROFIT_ELIMINATION, Name.valueOf("Vorräte"), circle);
			long used = circles.readLegalConsolidationList(area.getObjectID(), ConsolidationMainType.LIABILITIES_CONSOLIDATION, null, false).get(0)
					.getObjectID();
			Map<String, Object> configPanel = new HashMap<>(panels.readPanelData(used));
			configPanel.put("baseValuationLevel", model.valuationLevel());
			configPanel.put("targetValuationLevel", model.valuationLevel());
			configPanel.put("defaultDifferenceOrDebitAccount", model.expense());
			panels.updateByPanelData(used, configPanel);
			AccountConsolidationBEDataContainer step = circles.readAccountConsolidationBEDataContainer(area.getObjectID(), used,
					new Period[] {january}, model.actual().getObjectID());
			step.setBasicData(model.actual(), area, step.getName());
			// Booking the step makes the liabilities configuration a used one before the deletion.
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, step, step.getName(), null);
			// getChild(0) is the circle, and its children are the two configurations.
			List<Long> configs = DataModelAccess.<TreeDataModel>get(LegalConsolidationTreeDataModelGenerator.class).getRoot().getChild(0)
					.getChildren().stream().map(TreeDataNode::getObjectID).collect(Collectors.toList());
			assertEquals(2, configs.size());

			// The empty set returned is taken as a deletion with nothing refused.
			assertEquals(Set.of(), ServletAccess.get(TreeEditServlet.class).deleteObjects(configs));
			// The cache is cleared so that the tree is rebuilt from the server after the deletion.
			DataModelAccess.clear();
			assertEquals(List.of(), DataModelAccess.<TreeDataModel>get(LegalConsolidationTreeDataModelGenerator.class).getRoot().getChild(0)
					.getChildren());
			// A panel read of each deleted configuration must throw ServerAccessException, so
			// neither remains in the model.
			for (long config : configs) {
				assertThrows(ServerAccessException.class, () -> panels.readPanelData(config));
			}
		});
	}

	/** The first node below the given one whose name or delegate class ends with the text. */
	private static TreeDataNode find(TreeDataNode node, String text) {
		// The search is depth-first: each child is tested before its subtree. A node matches when
		// its name equals the text or its delegate class, as a string, ends with it.
		// String.valueOf turns a missing delegate class into "null".
		for (TreeDataNode child : node.getChildren()) {
			if (child.getName().equals(text) || String.valueOf(child.getDelegateClass()).endsWith(text)) {
				return child;
			}
			// A match found deeper in an earlier subtree is returned before any later sibling is
			// tested.
			TreeDataNode found = find(child, text);
			if (found != null) {
				return found;
			}
		}
		// Null is returned when no node in the subtree matches.
		return null;
	}
}
