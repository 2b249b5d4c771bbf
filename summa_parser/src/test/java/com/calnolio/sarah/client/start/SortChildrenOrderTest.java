/*
 * Four tests check how sorting children reaches an open explorer tree. Three of them send an order
 * through TreeEditServlet or ConsolidatableElementServlet, for a consolidation circle, an
 * organisation group and a consolidation area. Each then reads the children the explorer shows
 * through shown. The fourth collects the user actions that Belege's popup offers on a journal. It
 * checks a private flag of the Sortieren action by reflection. shown waits a fixed 1.5 s before
 * reading the view model on the event thread.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.ConsolidationAreaElementSectionGenerator;
import com.calnolio.summa.client.sections.journal.sectiongenerator.JournalSectionGenerator;
import com.calnolio.summa.client.sections.legalconsolidation.consolidationcircle.sectiongenerator.ConsolidationCircleSectionGenerator;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.OrganisationElementSectionGenerator;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.ConsolidatableElementServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.JournalServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;

import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * Sortieren on a circle in Konsolidieren, sent as its action sends it: the order chosen is the tree's, and "Immer
 * alphabetisch sortieren" ticked keeps the tree alphabetical.
 */
class SortChildrenOrderTest {

	/**
	 * Covers both switches on a circle: an explicit order replaces the alphabetical one, and
	 * ticking alphabetical sorting brings the alphabetical order back.
	 */
	@Test
	void theOrderChosenIsTheTreesAndTheTickKeepsItAlphabetical(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			LegalConsolidationServlet circles = ServletAccess.get(LegalConsolidationServlet.class);
			// The circle is created with the arguments 3400L and 1700L and the euro model's object
			// ID.
			circles.createConsolidationCircle(Name.valueOf("Konzernkreis"), 3400L, 1700L, model.euro().getObjectID());
			// Taking the first circle read back works here because this session creates only one
			// circle.
			long circle = circles.readConsolidationCircles().get(0).getObjectID();
			circles.createInterCompanyConsolidationConfig(ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION, Name.valueOf("AuE Kassel"), circle);
			circles.createAccountConsolidationConfig(ConsolidationMainType.LIABILITIES_CONSOLIDATION, Name.valueOf("Schulden Kassel"), circle);
			Explorer explorer = FinancialAreaPanelsTest.open("Konsolidieren", new ConsolidationCircleSectionGenerator(), "Konzernkreis").getExplorer();
			// Before any sorting, the two configurations appear in alphabetical order.
			assertEquals(List.of("AuE Kassel", "Schulden Kassel"), shown(explorer, "Konzernkreis"));

			TreeEditServlet edit = ServletAccess.get(TreeEditServlet.class);
			// The current children are copied into a list and sorted by name in descending order,
			// giving Schulden Kassel and then AuE Kassel.
			List<IdentifiableView> order = new ArrayList<>(edit.readChildrenList(circle));
			order.sort(Comparator.comparing(IdentifiableView::getName).reversed());
			// Alphabetical sorting is switched off before the order is written, so the tree can
			// follow the order that was sent.
			edit.updateSortChildrenAlphabetically(circle, false);
			edit.executeWritingSortChildren(circle, order);
			assertEquals(List.of("Schulden Kassel", "AuE Kassel"), shown(explorer, "Konzernkreis"));

			// Ticking alphabetical sorting again restores AuE Kassel and then Schulden Kassel
			// without any order being sent again.
			edit.updateSortChildrenAlphabetically(circle, true);
			assertEquals(List.of("AuE Kassel", "Schulden Kassel"), shown(explorer, "Konzernkreis"));
		}
	}

	/** Organisationselemente: the order Sortieren sends for a group is the open tree's. */
	@Test
	void anOpenOrganisationTreeFollowsTheOrderChosen(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			List<Long> areas = new ArrayList<>();
			// Creates three accounting areas and keeps their IDs, so they can be attached to the
			// group in the same order.
			for (String name : List.of("Rhein Beteiligungen", "Mosel Beteiligungen", "Saar Bau GmbH")) {
				areas.add(TestServer.createAccountingArea("tester", (NameData) UIName.DE(name), model.euro().getObjectID(), 1700L));
			}
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			// The group is created under 1453L, the same parent that SectionSearchTest starts
			// from.
			elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Rhein-Mosel Holding"), false, Map.of(), model.euro().getDisplayCurrencyOID(), 1700L);
			// Opened with null, so no node is selected. await then waits until the group appears
			// in the view.
			Explorer explorer = FinancialAreaPanelsTest.open("Organisationselemente", new OrganisationElementSectionGenerator(), null).getExplorer();
			FinancialAreaPanelsTest.await(explorer, "Rhein-Mosel Holding");
			long group = ((TreeDataNode) FinancialAreaPanelsTest.node(explorer.getViewModel(), explorer.getViewModel().getRoot(), "Rhein-Mosel Holding")).getObjectID();
			// References the three areas under the group, and the next line waits until the last
			// of them shows in the tree.
			elements.createNewReferences(group, areas);
			FinancialAreaPanelsTest.await(explorer, "Saar Bau GmbH");

			ConsolidatableElementServlet servlet = ServletAccess.get(ConsolidatableElementServlet.class);
			List<IdentifiableView> order = new ArrayList<>(servlet.readChildrenList(group));
			// Moves the third child to the front, so [a, b, c] becomes [c, a, b]. Read as Rhein,
			// Mosel, Saar, it becomes Saar, Rhein, Mosel.
			order.add(0, order.remove(2));
			// Unlike the other two order tests, this one writes the order without first calling
			// updateSortChildrenAlphabetically.
			servlet.executeWritingSortChildren(group, order);
			assertEquals(List.of("Saar Bau GmbH", "Rhein Beteiligungen", "Mosel Beteiligungen"), shown(explorer, "Rhein-Mosel Holding"));
		}
	}

	/** Konzerne: the order Sortieren sends for a consolidation area is the open tree's. */
	@Test
	void anOpenGroupTreeFollowsTheOrderChosen(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			GroupServlet groups = ServletAccess.get(GroupServlet.class);
			// The attribute maps are wrapped in HashMap so that the servlets receive a map that
			// can be changed.
			groups.createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern West"))), false);
			TreeDataNode group = TestServer.find(tree, "Konzern West");
			// The dimension goes under the group's first child and the consolidation area under
			// its second. The test relies on the order of those children.
			groups.createConsolidationDimension(group.getChildren().get(0).getObjectID(), new HashMap<>(Map.of("name", List.of("Dimension West"))), false);
			groups.createConsolidationDimensionElement(TestServer.find(tree, "Dimension West").getObjectID(), new HashMap<>(
					Map.of("shouldAssignLegalEntityPartner", false, "name", List.of(new IdentifiableView((NameData) UIName.DE("Holding K"), null)))), false);
			// The area is given the object ID of the element Holding K, which then appears as one
			// of the area's children.
			long area = TestServer.createConsolidationArea("tester", (NameData) UIName.DE("KK West"), group.getChildren().get(1).getObjectID(),
					model.euro().getObjectID(), TestServer.find(tree, "Holding K").getObjectID());
			// Gruppe Nord is added under the area, and the explorer waits for it before the order
			// is changed.
			groups.createConsolidationUnitGroup(area, new HashMap<>(Map.of("name", List.of("Gruppe Nord"))), false);
			Explorer explorer = FinancialAreaPanelsTest.open("Konzerne", new ConsolidationAreaElementSectionGenerator(), "KK West").getExplorer();
			FinancialAreaPanelsTest.await(explorer, "Gruppe Nord");

			ConsolidatableElementServlet servlet = ServletAccess.get(ConsolidatableElementServlet.class);
			List<IdentifiableView> order = new ArrayList<>(servlet.readChildrenList(area));
			// Reverses the two children that were read. The expected result shows they were read
			// as Holding K and then Gruppe Nord.
			Collections.reverse(order);
			servlet.updateSortChildrenAlphabetically(area, false);
			servlet.executeWritingSortChildren(area, order);
			assertEquals(List.of("Gruppe Nord", "Holding K"), shown(explorer, "KK West"));
		}
	}

	/** Belege's Sortieren on a journal offers "Immer alphabetisch sortieren", as its popup asks (journal folders keep that switch). */
	@Test
	void belegeOffersTheTickOnAJournal(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK Ost"), model.euro().getObjectID(), 1700L);
			// Belege opens with no selection, and await waits for the Journal node to appear.
			ExplorerDetailSection section = FinancialAreaPanelsTest.open("Belege", new JournalSectionGenerator(), null);
			FinancialAreaPanelsTest.await(section.getExplorer(), "Journal");
			FinancialAreaPanelsTest.select(section.getExplorer(), "Journal");
			long journal = ((TreeDataNode) section.getExplorer().getCurrentExplorerNode()).getObjectID();
			ServletAccess.get(JournalServlet.class).createJournalFolder(journal, Name.valueOf("Ordner Nord"));
			ServletAccess.get(JournalServlet.class).createJournalFolder(journal, Name.valueOf("Ordner Ost"));
			FinancialAreaPanelsTest.await(section.getExplorer(), "Ordner Ost");
			// Journal is selected again after the folders arrive, because the popup's actions are
			// built from the current selection.
			FinancialAreaPanelsTest.select(section.getExplorer(), "Journal");
			Map<String, UserAction> offered = new HashMap<>();
			SwingUtilities.invokeAndWait(() -> {
				LNTreeTable table = section.getExplorer().getTreeTable();
				LNTreeTableSelection selection = table.getSelectionModel().getSelection();
				// The action list is built for a context made from the table's current selection
				// and focused cell. Each action is stored under its display name, so a later
				// action with the same name replaces an earlier one.
				table.getControlModel().getUserActionList(new LNTreeTableContext(table, selection, selection.getFocusedCell(), section.getUIContext()))
						.applyToActions(action -> true, action -> offered.put(DisplayDataFormatContextManager.toDisplayString(action.getName()), action));
			});
			// alwaysAlphabeticallySortingAvailable is private, so it is made accessible and read
			// by reflection.
			Field available = SarahUserActions.SortChildrenUserAction.class.getDeclaredField("alwaysAlphabeticallySortingAvailable");
			available.setAccessible(true);
			// If no action named Sortieren was offered, get is called on null and throws.
			// Otherwise the flag has to be true.
			assertTrue((Boolean) available.get(offered.get("Sortieren")));
		}
	}

	/** The parent's children as the tree shows them, once the server's changes have come in. */
	private static List<String> shown(Explorer explorer, String parent) throws Exception {
		// A fixed wait for the server's changes to reach the view model. There is no polling, so a
		// slower update would be read too early.
		Thread.sleep(1500);
		List<String> names = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			// The parent is looked up by name in the view model on the event thread. Column 0 of
			// each child is the name the tree shows.
			Object node = FinancialAreaPanelsTest.node(explorer.getViewModel(), explorer.getViewModel().getRoot(), parent);
			for (int i = 0; i < explorer.getViewModel().getChildCount(node); i++) {
				names.add(String.valueOf(explorer.getViewModel().getDataItem(explorer.getViewModel().getChild(node, i), 0)));
			}
		});
		return names;
	}
}
