/*
 * Drives the Dimensionen editing servlets the way the client calls them, each test against a
 * TestServer logged in on a fresh temporary data folder. The tests create transaction types,
 * valuation levels, time levels, year-to-date values, business units and deviant years, then
 * rename or delete them through TreeEditServlet and the panel servlets. Results are read back from
 * data models with TestServer.find, and several tests log in a second time on the same folder to
 * check what was written. Two helpers synchronise with the FiBasis actor and read a valuation
 * level group's level list as object ids.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.actor.StageApplicationComponent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.PeriodModelDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.datamodel.ListDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaKeys.DPSectionParams.ValuationLevelGroupDPSection;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TransactionTypeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.YearToDateDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuationLevelPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.YearToDatePanelServlet;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.datamodel.YearToDateDataModel;
import com.calnolio.summa.shared.delayedexecution.UpdateTimeLevelParameter;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/** The Dimensionen sections' actions as the client calls them: deleting elements and renaming them. */
class DimensionEditTest {

	/**
	 * Deletes child first: the type Ausland, then its category once the type is gone. Each call
	 * returns an empty set, and the node then disappears from the model.
	 */
	@Test
	void löschenTakesATransactionTypeAndACategoryAway(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TreeDataModel types = DataModelAccess.get(TransactionTypeDataModelGenerator.class);
			TransactionTypeServlet servlet = ServletAccess.get(TransactionTypeServlet.class);
			// The new category gets a group as its first child, and the type is created under that
			// group rather than under the category itself.
			servlet.createTransactionCategory(NameAndAttributes.valueOf(Name.valueOf("Anlagenbewegungen")), false, 1,
					Symbol.ACCOUNT_ACCRUAL_YELLOW_16, Map.of());
			TreeDataNode group = find(types, "Anlagenbewegungen").getChildren().get(0);
			servlet.createUserDefinedTransactionType(group.getObjectID(), NameAndAttributes.valueOf(Name.valueOf("Ausland")), false, Map.of());
			TreeEditServlet edit = ServletAccess.get(TreeEditServlet.class);
			// The tests treat the returned set as the ids that were not deleted, so an empty set
			// means everything went; find then returns null.
			assertEquals(Set.of(), edit.deleteObjects(List.of(find(types, "Ausland").getObjectID())));
			assertNull(find(types, "Ausland"));
			assertEquals(Set.of(), edit.deleteObjects(List.of(find(types, "Anlagenbewegungen").getObjectID())));
			assertNull(find(types, "Anlagenbewegungen"));
		});
	}

	/** A new category's panel (its sole group's) shows its name, and saving it with Zugang, Abgang and Salden keeps that name. */
	@Test
	void aNewCategorysPanelKeepsItsNameWhenSaved(@TempDir Path data) throws Throwable {
		// The folder path is kept so the second login below starts again on the same written data.
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			TreeDataModel types = DataModelAccess.get(TransactionTypeDataModelGenerator.class);
			TransactionTypeServlet servlet = ServletAccess.get(TransactionTypeServlet.class);
			servlet.createTransactionCategory(NameAndAttributes.valueOf(Name.valueOf("Lagerbewegungen")), false, 1,
					Symbol.ACCOUNT_ACCRUAL_YELLOW_16, Map.of());
			TreeDataNode category = find(types, "Lagerbewegungen");
			long group = category.getChildren().get(0).getObjectID();
			servlet.createUserDefinedTransactionType(group, NameAndAttributes.valueOf(Name.valueOf("Zugang Lager")), false, Map.of());
			long addition = find(types, "Zugang Lager").getObjectID();
			// The panel is read for the group's id, yet its name is the category's,
			// Lagerbewegungen.
			Map<String, Object> panel = servlet.readPanelData(group);
			assertEquals("Lagerbewegungen", panel.get("name").toString());
			// The name and symbol from the panel go back unchanged. The check that follows reads
			// the category's own panel, so saving the group must not rename or re-symbol the
			// category.
			servlet.updateTransactionGroup(group, category.getObjectID(), addition, addition, 1501L, 1501L, 1501L,
					(NameData) panel.get("name"), (Symbol) panel.get("symbolKey"), Map.of());
			assertEquals("Lagerbewegungen", servlet.readPanelData(category.getObjectID()).get("name").toString());
			assertEquals(Symbol.ACCOUNT_ACCRUAL_YELLOW_16, servlet.readPanelData(category.getObjectID()).get("symbolKey"));
		});
		// A fresh login reads the model from disk, so the category must have been written as well
		// as kept in memory.
		TestServer.runLoggedIn(base, "tester", "secret", () ->
				assertNotNull(find(DataModelAccess.get(TransactionTypeDataModelGenerator.class), "Lagerbewegungen")));
	}

	/**
	 * A type that a saved entry books is refused: deleteObjects returns its id, the session holds
	 * a refusal for it, and the node stays in the model.
	 */
	@Test
	void aTransactionTypeAnEntryBooksIsNotDeleted(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			TreeDataModel types = DataModelAccess.get(TransactionTypeDataModelGenerator.class);
			// The configured data already holds this category, and its first child is the group
			// that new types go into.
			TreeDataNode group = find(types, "Standardbewegungsartenkategorie").getChildren().get(0);
			ServletAccess.get(TransactionTypeServlet.class).createUserDefinedTransactionType(group.getObjectID(),
					NameAndAttributes.valueOf(Name.valueOf("Ausland")), false, Map.of());
			TransactionTypeTreeDataNode ausland = find(types, "Ausland", TransactionTypeTreeDataNode.class);
			DefaultBEContainer entry = TestServer.journalEntry("Beleg", find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1",
					FinancialAreaTreeDataNode.class, area), model.actual(), model.valuationLevel(), model.euro(), 1, model.expense(), model.revenue(), 100, -100);
			// Puts Ausland on the first row of sub-block 1717L in the entry's first block, so the
			// saved entry references the type.
			entry.getBlockContainers().get(0).getSubBlock(1717L).getRows().get(0).setTransactionType(ausland);
			// Only after createBE saves the entry does the type count as booked.
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, entry, Name.valueOf("Beleg"), null);
			assertEquals(Set.of(ausland.getObjectID()), ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(ausland.getObjectID())));
			// The refusal is read per object id, and this test only needs one to exist.
			assertNotNull(ServletAccess.get(SessionServlet.class).readKillRefusal(ausland.getObjectID()));
			assertNotNull(find(types, "Ausland"));
		});
	}

	/** A level deleted while it belongs to a group leaves the group's list, and the model written without it starts again. */
	@Test
	void aDeletedValuationLevelLeavesItsGroupAndStaysGoneAfterARestart(@TempDir Path data) throws Throwable {
		// A lambda cannot assign captured locals, so the array carries the group id and the
		// standard level id from the first login into the second.
		String base = TestServer.configure(data, "tester", "secret");
		long[] kept = new long[2];
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			TreeDataModel levels = DataModelAccess.get(ValuationLevelDataModelGenerator.class);
			TreeDataNode standard = find(levels, "", ValuationLevelTreeDataNode.class);
			ValuationLevelPanelServlet servlet = ServletAccess.get(ValuationLevelPanelServlet.class);
			// The delta IFRS EU is created under the standard level's parent, as a sibling of it.
			servlet.createValuationLevelDelta(NameAndAttributes.valueOf(Name.valueOf("IFRS EU")), false,
					ValuationLevelDeltaType.DEFAULT_DELTA, Map.of(), standard.getParent().getObjectID());
			servlet.createValuationLevelGroup((NameData) UIName.DE("Abschlussgruppe"), false, Map.of(),
					SummaKeys.Constants.ObjectIDs.ROOT_VALUATION_LEVEL_GROUP_FOLDER_OID);
			kept[0] = find(levels, "Abschlussgruppe").getObjectID();
			kept[1] = standard.getObjectID();
			// The group's update below needs both new elements in the adjustment level tree, which
			// the actor fills only after the creating calls return.
			awaitAdjustmentLevelTree();
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// A mutable copy of the panel, so the level list can be replaced before it is sent
			// back.
			Map<String, Object> panel = new HashMap<>(panels.readPanelData(kept[0]));
			panel.put(ValuationLevelGroupDPSection.VALUATION_LEVEL_LIST, List.of(find(levels, "IFRS EU"), standard));
			panels.updateByPanelDataIncludingIdentifiableName(kept[0], panel, false);
			// The group held IFRS EU and standard. After the delete, the group's list must shrink
			// to standard alone, and the delete itself is not refused.
			assertEquals(Set.of(), ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(find(levels, "IFRS EU").getObjectID())));
			assertNull(find(levels, "IFRS EU"));
			assertEquals(List.of(kept[1]), groupLevels(kept[0]));
		});
		// After the restart, the level is still absent and the group's written list still holds
		// only the standard level's id.
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			assertNull(find(DataModelAccess.get(ValuationLevelDataModelGenerator.class), "IFRS EU"));
			assertEquals(List.of(kept[1]), groupLevels(kept[0]));
		});
	}

	/** A group is given its levels while the server's actor has not yet taken the new group into the session's adjustment level tree. */
	@Test
	void aNewValuationLevelGroupTakesItsLevelsBeforeTheActorHasIt(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TreeDataModel levels = DataModelAccess.get(ValuationLevelDataModelGenerator.class);
			TreeDataNode standard = find(levels, "", ValuationLevelTreeDataNode.class);
			// The runnable posted below keeps the actor busy for up to 30 seconds on this latch.
			// The group is therefore created and given its levels before the actor can take it
			// into the tree.
			CountDownLatch busy = new CountDownLatch(1);
			StageApplicationComponent.getInstance().getActor(FiBasisActorApi.ADDRESS).postRunnable(() -> {
				try {
					busy.await(30, java.util.concurrent.TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
			long group;
			try {
				ServletAccess.get(ValuationLevelPanelServlet.class).createValuationLevelGroup((NameData) UIName.DE("Abschlussgruppe"), false,
						Map.of(), SummaKeys.Constants.ObjectIDs.ROOT_VALUATION_LEVEL_GROUP_FOLDER_OID);
				group = find(levels, "Abschlussgruppe").getObjectID();
				PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
				Map<String, Object> panel = new HashMap<>(panels.readPanelData(group));
				panel.put(ValuationLevelGroupDPSection.VALUATION_LEVEL_LIST, List.of(standard));
				panels.updateByPanelDataIncludingIdentifiableName(group, panel, false);
			} finally {
				busy.countDown();
			}
			// Checked after the actor is released, so the list the group was given has survived
			// whatever the actor did with the new group afterwards.
			assertEquals(List.of(standard.getObjectID()), groupLevels(group));
		});
	}

	/**
	 * Waits until the server's actor has put the new elements into the session's adjustment level tree: it does so later,
	 * as the edits of the elements after them are (AdjustmentLevelHandler.handleModelEvent).
	 */
	private static void awaitAdjustmentLevelTree() throws InterruptedException {
		CountDownLatch applied = new CountDownLatch(1);
		// The actor runs posted runnables in turn, so this one counts down only after the work
		// queued before it is done.
		StageApplicationComponent.getInstance().getActor(FiBasisActorApi.ADDRESS).postRunnable(applied::countDown);
		// There is no timeout: if the actor never runs the runnable, the test blocks here.
		applied.await();
	}

	/**
	 * Reads the group's level list from its panel and maps each entry, in order, to its object id.
	 * An entry that is not a TreeDataNode fails the cast.
	 */
	private static List<Long> groupLevels(long group) throws Exception {
		List<?> levels = (List<?>) ServletAccess.get(PanelDataServlet.class).readPanelData(group).get(ValuationLevelGroupDPSection.VALUATION_LEVEL_LIST);
		return levels.stream().map(level -> ((TreeDataNode) level).getObjectID()).collect(java.util.stream.Collectors.toList());
	}

	/**
	 * Renaming Plan 2027 B to its sibling's name Plan 2027 is refused with error code
	 * NameAlreadyInUse, and the level keeps its old name.
	 */
	@Test
	void aPlanLevelAsksBeforeTakingASiblingsName(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TestServer.createPlanningTimeLevel("tester", "Plan 2027", new MonthRange(Month.create(2027, 1), Month.create(2027, 12)));
			long renamed = TestServer.createPlanningTimeLevel("tester", "Plan 2027 B", new MonthRange(Month.create(2027, 1), Month.create(2027, 12)));
			TimeLevelPanelServlet servlet = ServletAccess.get(TimeLevelPanelServlet.class);
			// The description, attributes and month range are taken from the panel so that only
			// the name differs in the update.
			Map<String, Object> panel = servlet.readPanelData(renamed);
			ServerAccessException asked = assertThrows(ServerAccessException.class, () -> servlet.updateTimeLevel(new UpdateTimeLevelParameter(renamed,
					Name.valueOf("Plan 2027"), false, (MediaDocument) panel.get("descriptionMediaDocument"), (Map) panel.get("attributeValueMap"),
					LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval((MonthRange) panel.get("monthRange")), false, false)));
			assertEquals("NameAlreadyInUse", asked.getErrorCode());
			assertTrue(asked.getMessage().contains("Der Name 'Plan 2027' wird bereits verwendet"), asked.getMessage());
			// The refused update leaves the name unchanged both in the panel and in the time level
			// model.
			assertEquals("Plan 2027 B", servlet.readPanelData(renamed).get("name").toString());
			assertNotNull(find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan 2027 B"));
		});
	}

	@Test
	void aYearToDateValueAsksBeforeTakingAnothersName(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			// The year-to-date values sit in the model's list data model. YTD 04 must exist in the
			// configured data, or orElseThrow fails the test.
			List<TreeDataNode> values = ((YearToDateDataModel) DataModelAccess.get(YearToDateDataModelGenerator.class)).getListDataModel().getList();
			TreeDataNode ytd04 = values.stream().filter(node -> node.getName().toString().equals("YTD 04")).findFirst().orElseThrow();
			YearToDatePanelServlet servlet = ServletAccess.get(YearToDatePanelServlet.class);
			// YTD 02 is another existing value's name, so the rename must throw and leave YTD 04
			// as it was.
			ServerAccessException asked = assertThrows(ServerAccessException.class, () -> servlet.updateYearToDateValue(ytd04.getObjectID(),
					(NameData) NameAndAttributes.valueOf(Name.valueOf("YTD 02")), false, new MediaDocument(), Map.of()));
			assertEquals("NameAlreadyInUse", asked.getErrorCode());
			assertEquals("YTD 04", servlet.readPanelData(ytd04.getObjectID()).get("name").toString());
		});
	}

	@Test
	void kostenstellenAnlegenMakesTheDefaultProfitCenter(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), TestServer.BookingModel.create().euro().getObjectID(), 1700L);
			// the name and the attribute values (none typed) that the action's dialog gives
			ServletAccess.get(AccountingAreaServlet.class).createDefaultBusinessUnit(area, (NameData) NameAndAttributes.valueOf(Name.valueOf("Zentrale")),
					false, Map.of());
			// a second one as Neu › Kostenstelle makes it: the names typed, no attribute values stored
			Map<String, Object> second = new HashMap<>();
			// The Neu dialog sends the name as a list of strings.
			second.put("name", List.of("Standard-KST"));
			// Map.of rejects null values, so a HashMap is needed to send an explicit null
			// attribute map.
			second.put("attributeValueMap", null);
			ServletAccess.get(AccountingAreaServlet.class).createBusinessUnit(area, second, false);
			assertNotNull(find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "Zentrale"));
			assertNotNull(find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "Standard-KST"));
		});
	}

	@Test
	void aDeviantYearIsRenamedAndDeletedThroughItsPopupAndPanel(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			ListDataModel<?> years = (ListDataModel<?>) DataModelAccess.get(PeriodModelDataModelGenerator.class);
			// Adds both deviant years inside a write as tester and returns the second one's id.
			TestServer.write("tester", "deviant years as an area's creation makes them", () -> {
				ModelRoot.current().getPeriodModel().addDeviantYear(Name.valueOf("WJ April"), 4);
				return ModelRoot.current().getPeriodModel().addDeviantYear(Name.valueOf("WJ Juli"), 7).getObjectID();
			});
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// the client's next request brings it what changed
			ServletAccess.get(AccountingAreaServlet.class).readConsolidatableCategoryReport();
			// An empty invokeAndWait returns only after the Swing queue has run the events queued
			// before it, so the list model has taken in the changes the request brought.
			SwingUtilities.invokeAndWait(() -> { });
			// the popup's actions take the tree nodes of the selection
			TreeDataNode april = (TreeDataNode) years.get(0);
			// The popup's rename comes first. The panel save afterwards renames again, so the
			// final name must be the panel's, WJ April/März.
			ServletAccess.get(TreeEditServlet.class).updateName(april.getObjectID(), Name.valueOf("WJ 04"), false);
			Map<String, Object> panel = new HashMap<>(panels.readPanelData(april.getObjectID()));
			assertEquals("Wirtschaftsjahr April - März", panel.get("key_type").toString());
			panel.put("name", NameAndAttributes.valueOf(Name.valueOf("WJ April/März")));
			panels.updateByPanelData(april.getObjectID(), panel);
			// Deletes WJ Juli, the second entry, and expects no refusal.
			assertEquals(Set.of(), ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(((TreeDataNode) years.get(1)).getObjectID())));
			ServletAccess.get(AccountingAreaServlet.class).readConsolidatableCategoryReport();
			SwingUtilities.invokeAndWait(() -> { });
			// Of the two years only the renamed April one remains, under its panel name.
			assertEquals(List.of("WJ April/März"), years.getList().stream().map(year -> ((TreeDataNode) year).getName().toString()).toList());
		});
		// After the restart, the written period model still holds exactly one deviant year.
		TestServer.runLoggedIn(base, "tester", "secret", () -> assertEquals(1, ((ListDataModel<?>) DataModelAccess.get(PeriodModelDataModelGenerator.class)).size()));
	}
}
