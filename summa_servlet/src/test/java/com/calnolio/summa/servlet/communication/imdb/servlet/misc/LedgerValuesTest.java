package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.OrganisationElementModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitReference;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementRepairServlet;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.lisa.actor.StageApplicationComponent;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILanguageTag;
import com.calnolio.lisa.security.PasswordCoder;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.selectionsearch.DefaultSearchResult;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.server.start.TestServer.BookingModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.FullTextSearchServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.MiscServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaKeys.DPSectionParams.ValuationLevelGroupDPSection;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.AuditTrailDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TransactionTypeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ConsolidatableElementServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.CounterBookingPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ExcelReportServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionModelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionPopupServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.JournalServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ReportGeneratorServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ReferencePositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuationLevelPanelServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.PositionSaldoSwitchContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.container.TransactionCategoryStatisticModelConfigContainer;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.SimpleCounterBookingRulesDataContainer;
import com.calnolio.summa.shared.container.businessevent.BusinessEventReportContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionSupportContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.container.excel.standardreporting.BalanceListReportContainer;
import com.calnolio.summa.shared.container.accountupdate.DataTypeContainer;
import com.calnolio.summa.shared.container.positionupdate.GeneralPositionInformationContainer;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer;
import com.calnolio.summa.shared.delayedexecution.PastePositionsOrAccountsParameter;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ProfitCenterTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.HierarchyType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserPermissionStore;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_locale.UINumberFormat;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import calnolio.service.excel.ExcelVersion;

/**
 * The values the Hauptbuch's grid reads through the values servlet, by month and for a position whose accounts moved, and a
 * position's transaction category across restarts and the one of the accounts made or moved below it; Konsolidierungskreise pasted
 * as reference with their Summenzeilen (also under an individual Aufriss and back), a circle reference added inside (also sorted
 * under an individual Aufriss), an individual group's Anzeigewährung and Kostenstellen made in a pasted Buchungskreis's groups;
 * Suche, and the Buchungsbericht of the bookings, also as MS Excel, and the report of the rules; a values sheet compared with the
 * database's values.
 */
class LedgerValuesTest {

	@Test
	void eachMonthShowsItsOwnMovementAndTheYearItsWhole(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			book(model, area, 1, model.expense(), 10000);
			book(model, area, 2, model.expense(), 3000);
			ValueArray values = values(model, area, model.expense()).get(0);
			assertEquals(10000L, values.getValue(month(1), ValueArray.GET_INC_AND_DEC));
			assertEquals(3000L, values.getValue(month(2), ValueArray.GET_INC_AND_DEC));
			assertEquals(0L, values.getValue(month(11), ValueArray.GET_INC_AND_DEC));
			assertEquals(0L, values.getValue(month(12), ValueArray.GET_INC_AND_DEC));
			assertEquals(13000L, values.getValue(month(12), ValueArray.GET_END));
			// a statistic's year: from nothing to its end, the movements of all its months
			Period year = new MonthRange(month(1), month(12));
			assertEquals(List.of(0L, 13000L, 13000L), List.of(values.getValue(year, ValueArray.GET_START), values.getValue(year, ValueArray.GET_INC_AND_DEC),
					values.getValue(year, ValueArray.GET_END)));
		});
	}

	@Test
	void aPositionShowsTheValuesOfTheAccountsMovedIntoIt(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			AccountTreeDataNode other = BookingModel.account("4712 Aufwand", DebitCreditType.DEBIT);
			book(model, area, 1, model.expense(), 10000);
			book(model, area, 1, other, 5000);
			IdentifiableView assets = position("Anlagevermoegen", Map.of());
			IdentifiableView liabilities = position("Passiva", Map.of());
			// Ctrl+X on 4711, Ctrl+V on the position (paste type 2 moves)
			move(model.expense(), assets);
			assertEquals(List.of(10000L), end(model, area, assets));
			book(model, area, 1, model.expense(), 3000);
			move(other, assets);
			assertEquals(List.of(18000L), end(model, area, assets));
			// 4712 moved on: the old parent loses it
			move(other, liabilities);
			assertEquals(List.of(13000L, 5000L), end(model, area, assets, liabilities));
		});
	}

	@Test
	void aParentPositionFollowsASubPositionMovedIntoAndOutOfIt(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			AccountTreeDataNode other = BookingModel.account("4712 Aufwand", DebitCreditType.DEBIT);
			book(model, area, 1, model.expense(), 10000);
			book(model, area, 1, other, 5000);
			IdentifiableView admin = position("Verwaltung", Map.of());
			IdentifiableView sales = position("Vertrieb", Map.of());
			move(model.expense(), admin);
			move(other, sales);
			assertEquals(List.of(10000L), end(model, area, admin));
			// Vertrieb cut and pasted into Verwaltung, then back below the root
			move(sales, admin);
			assertEquals(List.of(15000L), end(model, area, admin));
			move(sales, statistic("Hauptbuch").getRoot());
			assertEquals(List.of(10000L, 5000L), end(model, area, admin, sales));
		});
	}

	/**
	 * A Kostenstelle inside a Kostenstellengruppe (its counter line on a Kostenstelle of the area) and a unit inside a
	 * Konsolidierungseinheitengruppe (both lines on it, as a circle balances each unit; the unit made behind its licence check) are booked and the Buchung deleted: the Hauptbuch by the unit,
	 * by its group and of the area or circle shows what is booked, and nothing once it is deleted.
	 */
	@Test
	void unitsInsideAGroupAreBookedAndTheirBookingsDeleted(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Fjord Handel"), model.euro().getObjectID(), 1700L);
			AccountingAreaServlet areas = ServletAccess.get(AccountingAreaServlet.class);
			areas.createBusinessUnitGroup(area, new java.util.HashMap<>(Map.of("name", List.of("Gruppe Fjord Nord"))), false);
			TreeDataModel areaTree = DataModelAccess.get(AccountingAreaElementDataModelGenerator.class);
			areas.createBusinessUnit(TestServer.find(areaTree, "Gruppe Fjord Nord").getObjectID(), new java.util.HashMap<>(Map.of("name", List.of("KS Fjord Tromsoe"))), false);
			areas.createBusinessUnit(area, new java.util.HashMap<>(Map.of("name", List.of("KS Fjord Zentrale"))), false);
			long circle = circles(model, "Tromso Nord", "KK Tromso")[0];
			TreeDataModel circleTree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			GroupServlet groups = ServletAccess.get(GroupServlet.class);
			groups.createConsolidationUnitGroup(circle, new java.util.HashMap<>(Map.of("name", List.of("Gruppe Tromso"))), false);
			unit("Tromso Sued", TestServer.find(circleTree, "Gruppe Tromso").getObjectID());
			FinancialAreaTreeDataNode circleNode = TestServer.find(circleTree, "KK Tromso", FinancialAreaTreeDataNode.class, circle);
			allowBookings(model, circleNode);
			List<List<Object>> cases = List.of(List.of(TestServer.find(areaTree, "Fjord Handel", FinancialAreaTreeDataNode.class, area), "KS Fjord Tromsoe",
					"Gruppe Fjord Nord", TestServer.find(areaTree, "KS Fjord Zentrale", ProfitCenterTreeDataNode.class)), List.of(circleNode, "Tromso Sued", "Gruppe Tromso"));
			for (List<Object> booked : cases) {
				FinancialAreaTreeDataNode areaNode = (FinancialAreaTreeDataNode) booked.get(0);
				TreeDataModel tree = areaNode == circleNode ? circleTree : areaTree;
				ProfitCenterTreeDataNode unit = TestServer.find(tree, (String) booked.get(1), ProfitCenterTreeDataNode.class);
				List<TreeDataNode> holders = List.of(unit, TestServer.find(tree, (String) booked.get(2)), areaNode);
				DefaultBEContainer entry = TestServer.journalEntry("Beleg", areaNode, model.actual(), model.valuationLevel(), model.euro(), 1,
						model.expense(), model.revenue(), 123450, -123450);
				entry.getBlockContainers().get(0).getSubBlockMap().values().forEach(subBlock -> subBlock.getRows().forEach(row -> row.setProfitCenter(
						row.getAccount() == model.expense() || booked.size() < 4 ? unit : (ProfitCenterTreeDataNode) booked.get(3))));
				javax.swing.SwingUtilities.invokeAndWait(() -> { });
				long made = ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, entry, Name.valueOf("Beleg"), null).getObjectID();
				assertEquals(Collections.nCopies(3, List.of(123450L, 0L)), movements(model, holders), areaNode.getName().toString());
				ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(made));
				assertEquals(Collections.nCopies(3, List.of(0L, 0L)), movements(model, holders), areaNode.getName().toString());
			}
		});
	}

	/**
	 * A Buchungskreis holding a Kostenstellengruppe, pasted as reference with the group itself: a Kostenstelle made in the group
	 * afterwards, and a new group with its Kostenstelle, stand once in each reference, with what is booked on them, and the repair
	 * analysis lists nothing.
	 */
	@Test
	void kostenstellenMadeInAPastedAreasGroupsStandOnceInItsReference(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Fjord Handel"), model.euro().getObjectID(), 1700L);
			AccountingAreaServlet areas = ServletAccess.get(AccountingAreaServlet.class);
			areas.createBusinessUnitGroup(area, new java.util.HashMap<>(Map.of("name", List.of("Gruppe Fjord Nord"))), false);
			TreeDataModel areaTree = DataModelAccess.get(AccountingAreaElementDataModelGenerator.class);
			long group = TestServer.find(areaTree, "Gruppe Fjord Nord").getObjectID();
			areas.createBusinessUnit(group, new java.util.HashMap<>(Map.of("name", List.of("KS Fjord Tromsoe"))), false);
			paste(model, area, group);
			areas.createBusinessUnit(group, new java.util.HashMap<>(Map.of("name", List.of("KS Fjord Alta"))), false);
			areas.createBusinessUnitGroup(area, new java.util.HashMap<>(Map.of("name", List.of("Gruppe Fjord Sued"))), false);
			areas.createBusinessUnit(TestServer.find(areaTree, "Gruppe Fjord Sued").getObjectID(), new java.util.HashMap<>(Map.of("name",
					List.of("KS Fjord Bergen"))), false);
			DefaultBEContainer entry = TestServer.journalEntry("Beleg", TestServer.find(areaTree, "Fjord Handel", FinancialAreaTreeDataNode.class, area),
					model.actual(), model.valuationLevel(), model.euro(), 1, model.expense(), model.revenue(), 123450, -123450);
			ProfitCenterTreeDataNode alta = TestServer.find(areaTree, "KS Fjord Alta", ProfitCenterTreeDataNode.class);
			ProfitCenterTreeDataNode bergen = TestServer.find(areaTree, "KS Fjord Bergen", ProfitCenterTreeDataNode.class);
			entry.getBlockContainers().get(0).getSubBlockMap().values().forEach(subBlock -> subBlock.getRows().forEach(row -> row.setProfitCenter(
					row.getAccount() == model.expense() ? alta : bergen)));
			javax.swing.SwingUtilities.invokeAndWait(() -> { });
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, entry, Name.valueOf("Beleg"), null);
			List<TreeDataNode> pasted = rows("Gruppe Ref");
			List<TreeDataNode> inArea = pasted.get(0).getChildren();
			assertEquals(List.of(List.of("Gruppe Fjord Nord", "Gruppe Fjord Sued", "Summe"), List.of("KS Fjord Tromsoe", "KS Fjord Alta"), List.of("KS Fjord Bergen"),
					List.of("KS Fjord Tromsoe", "KS Fjord Alta")), List.of(inArea, inArea.get(0).getChildren(), inArea.get(1).getChildren(),
							pasted.get(1).getChildren()).stream().map(children -> children.stream().map(row -> row.getName().toString()).toList()).toList());
			assertEquals(List.of(List.of(123450L, 0L), List.of(123450L, 0L), List.of(123450L, 0L)), movements(model, List.of(pasted.get(0),
					inArea.get(0).getChildren().get(1), pasted.get(1))));
			assertEquals(0, ServletAccess.get(OrganisationElementRepairServlet.class).executeWritingRepair(false, PresentationType.NONE).getRowCount());
		});
	}

	/**
	 * A Konsolidierungskreis pasted as reference on a group (Als Referenz einfügen): its unit's reference shows the individual statement,
	 * its group Konsolidierung the unit's consolidation bookings only, so its Konzernergebnis isn't the statement twice; for bookings
	 * made before and after the paste (the circle's journal entries and its audit trail row made behind their licence checks), and in
	 * a fresh client.
	 */
	@Test
	void aPastedConsolidationCirclesKonzernergebnisCountsTheStatementOnce(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			GroupServlet groups = ServletAccess.get(GroupServlet.class);
			groups.createGroup(4601L, new java.util.HashMap<>(Map.of("name", UIName.DE("Konzern N14"))), false);
			TreeDataNode group = TestServer.find(tree, "Konzern N14", TreeDataNode.class);
			groups.createConsolidationDimension(group.getChildren().get(0).getObjectID(), new java.util.HashMap<>(Map.of("name", List.of("Dimension N14"))), false);
			groups.createConsolidationDimensionElement(TestServer.find(tree, "Dimension N14", TreeDataNode.class).getObjectID(), new java.util.HashMap<>(
					Map.of("shouldAssignLegalEntityPartner", false, "name", List.of(new IdentifiableView((NameData) UIName.DE("Hafen K"), null)))), false);
			long circle = TestServer.createConsolidationArea("tester", (NameData) UIName.DE("KK N14"), group.getChildren().get(1).getObjectID(),
					model.euro().getObjectID(), TestServer.find(tree, "Hafen K", TreeDataNode.class).getObjectID());
			FinancialAreaTreeDataNode circleNode = TestServer.find(tree, "KK N14", FinancialAreaTreeDataNode.class, circle);
			allowBookings(model, circleNode);
			book(model, circleNode, 1, model.expense(), 70000);
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Konzern N14"), false, Map.of(), model.euro().getDisplayCurrencyOID(), 1700L);
			elements.createNewReferences(TestServer.find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "Konzern N14", TreeDataNode.class)
					.getObjectID(), List.of(circle));
			book(model, circleNode, 3, model.expense(), 40000);
			// below the reference: Hafen K, Summe vor Konsolidierung, Konsolidierung, Konzernergebnis
			List<TreeDataNode> rows = TestServer.find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "KK N14", TreeDataNode.class).getChildren();
			List<List<Long>> expected = List.of(List.of(70000L, 40000L), List.of(70000L, 40000L), List.of(0L, 0L), List.of(70000L, 40000L));
			assertEquals(expected, movements(model, rows));
			TestServer.close();
			DataModelAccess.clear();
			TestServer.open(base, "tester", "secret");
			assertEquals(expected, movements(model, rows));
		});
	}

	/**
	 * A Konsolidierungskreis holding a Summenzeile pasted as reference: the reference shows the Summenzeile after the unit, and one
	 * added to the circle once it is pasted after that.
	 */
	@Test
	void aCircleHoldingASummenzeileIsPastedAsReferenceWithIt(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long circle = circles(model, "Hafen", "KK Hafen")[0];
			GroupServlet groups = ServletAccess.get(GroupServlet.class);
			groups.createConsolidationUnitSubTotal(circle, new java.util.HashMap<>(Map.of("name", Name.valueOf("Summe Hafen"), "attributeValueMap", Map.of())), false);
			paste(model, circle);
			groups.createConsolidationUnitSubTotal(circle, new java.util.HashMap<>(Map.of("name", Name.valueOf("Summe Nachtrag"), "attributeValueMap", Map.of())), false);
			assertEquals(List.of("Hafen", "Summe Hafen", "Summe Nachtrag", "Summe vor Konsolidierung KK Hafen", "Konsolidierung KK Hafen", "Konzernergebnis KK Hafen"),
					rows("KK Hafen").stream().map(row -> row.getName().toString()).toList());
		});
	}

	/**
	 * Such a reference takes the Aufriss "Bewertungsebenen getrennt - Hierarchie individuell festlegen" with its Summenzeile on both
	 * valuation levels, its individual group keeping an Anzeigewährung, and goes back, its rows showing what is booked.
	 */
	@Test
	void aCircleReferenceHoldingASummenzeileTakesTheIndividualAufrissAndBack(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long circle = circles(model, "Fjord", "KK Fjord")[0];
			ServletAccess.get(GroupServlet.class).createConsolidationUnitSubTotal(circle, new java.util.HashMap<>(Map.of("name", Name.valueOf("Summe Fjord"),
					"attributeValueMap", Map.of())), false);
			FinancialAreaTreeDataNode fjord = TestServer.find(DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class), "KK Fjord",
					FinancialAreaTreeDataNode.class, circle);
			allowBookings(model, fjord);
			book(model, fjord, 1, model.expense(), 52310);
			long reference = paste(model, circle).getObjectID();
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			List<List<Long>> booked = List.of(List.of(52310L, 0L), List.of(52310L, 0L), List.of(52310L, 0L), List.of(0L, 0L), List.of(52310L, 0L));
			for (PresentationType type : List.of(PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_INDIVIDUAL_HIERARCHY,
					PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_PRIMARY_HIERARCHY)) {
				Map<String, Object> panel = new java.util.HashMap<>(panels.readPanelData(reference));
				panel.put("referenceStructure", type);
				panels.updateByPanelData(reference, panel);
				List<TreeDataNode> rows = rows("KK Fjord");
				assertEquals(List.of("Fjord", "Summe Fjord"), rows.get(3).getChildren().stream().map(row -> row.getName().toString()).toList());
				assertEquals(booked, movements(model, rows));
				assertTrue(!((List<?>) panels.readPanelData(rows.get(3).getObjectID()).get("optionallyStoredDisplayCurrencies")).isEmpty());
			}
			assertEquals(List.of("Fjord", "Summe Fjord", "Summe vor Konsolidierung KK Fjord", "Konsolidierung KK Fjord", "Konzernergebnis KK Fjord"),
					rows("KK Fjord").stream().map(row -> row.getName().toString()).toList());
		});
	}

	/**
	 * A circle holding a Konsolidierungseinheitengruppe with a unit (KK Tromso, Gruppe Tromso with Tromso Sued) pasted as reference:
	 * the group stands with its unit once on each valuation level, both as booked on the unit, it takes the Aufriss "Bewertungsebenen
	 * getrennt - Hierarchie individuell festlegen" and back, and the repair lists nothing.
	 */
	@Test
	void aCircleHoldingAUnitGroupIsPastedAsReferenceWithEachUnitOncePerLevel(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long circle = circles(model, "Tromso", "KK Tromso")[0];
			TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			GroupServlet groups = ServletAccess.get(GroupServlet.class);
			groups.createConsolidationUnitGroup(circle, new java.util.HashMap<>(Map.of("name", List.of("Gruppe Tromso"))), false);
			long unit = unit("Tromso Sued", TestServer.find(tree, "Gruppe Tromso", TreeDataNode.class).getObjectID());
			FinancialAreaTreeDataNode tromso = TestServer.find(tree, "KK Tromso", FinancialAreaTreeDataNode.class, circle);
			allowBookings(model, tromso);
			DefaultBEContainer entry = TestServer.journalEntry("Beleg", tromso, model.actual(), model.valuationLevel(), model.euro(), 1, model.expense(),
					model.revenue(), 43210, -43210);
			ProfitCenterTreeDataNode sued = TestServer.find(tree, "Tromso Sued", ProfitCenterTreeDataNode.class, unit);
			entry.getBlockContainers().get(0).getSubBlockMap().values().forEach(rows -> rows.getRows().forEach(row -> row.setProfitCenter(sued)));
			javax.swing.SwingUtilities.invokeAndWait(() -> { });
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, entry, Name.valueOf("Beleg"), null);
			long reference = paste(model, circle).getObjectID();
			List<TreeDataNode> rows = rows("KK Tromso");
			assertEquals(List.of("Tromso", "Gruppe Tromso", "Summe vor Konsolidierung KK Tromso", "Konsolidierung KK Tromso", "Konzernergebnis KK Tromso"),
					rows.stream().map(row -> row.getName().toString()).toList());
			assertEquals(List.of("Tromso Sued"), rows.get(1).getChildren().stream().map(row -> row.getName().toString()).toList());
			assertEquals(List.of("Tromso", "Gruppe Tromso"), rows.get(3).getChildren().stream().map(row -> row.getName().toString()).toList());
			assertEquals(List.of("Tromso Sued"), rows.get(3).getChildren().get(1).getChildren().stream().map(row -> row.getName().toString()).toList());
			assertEquals(List.of(List.of(0L, 0L), List.of(43210L, 0L), List.of(43210L, 0L), List.of(0L, 0L), List.of(43210L, 0L)), movements(model, rows));
			assertEquals(List.of(List.of(0L, 0L), List.of(0L, 0L)), movements(model, rows.get(3).getChildren()));
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			for (PresentationType type : List.of(PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_INDIVIDUAL_HIERARCHY,
					PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_PRIMARY_HIERARCHY)) {
				Map<String, Object> panel = new java.util.HashMap<>(panels.readPanelData(reference));
				panel.put("referenceStructure", type);
				panels.updateByPanelData(reference, panel);
			}
			assertEquals(List.of(List.of(0L, 0L), List.of(43210L, 0L), List.of(43210L, 0L), List.of(0L, 0L), List.of(43210L, 0L)), movements(model, rows("KK Tromso")));
			assertEquals(0, ServletAccess.get(OrganisationElementRepairServlet.class).executeWritingRepair(false, PresentationType.NONE).getRowCount());
		});
	}

	/**
	 * A unit made directly in a circle pasted as reference (KK Polar, holding Kiruna AB and a group with its unit) stands after the
	 * circle's units before Summe vor Konsolidierung, and so under Konsolidierung, counted in the sums, and the repair lists nothing; a
	 * Kostenstelle made directly in a Buchungskreis pasted with it stands before its Summe.
	 */
	@Test
	void aUnitMadeInAPastedCircleStandsBeforeItsSums(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long circle = circles(model, "Kiruna AB", "KK Polar")[0];
			TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			GroupServlet groups = ServletAccess.get(GroupServlet.class);
			groups.createConsolidationUnitGroup(circle, new java.util.HashMap<>(Map.of("name", List.of("Gruppe Polar"))), false);
			List<Long> parents = List.of(TestServer.find(tree, "Gruppe Polar", TreeDataNode.class).getObjectID(), circle);
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Fjord Handel"), model.euro().getObjectID(), 1700L);
			AccountingAreaServlet areas = ServletAccess.get(AccountingAreaServlet.class);
			long[] units = new long[2];
			for (int i = 0; i < 2; i++) {
				if (i == 1) {
					paste(model, circle, area);
				}
				areas.createBusinessUnit(area, new java.util.HashMap<>(Map.of("name", List.of(i == 0 ? "KS Fjord Zentrale" : "KS Fjord Alta"))), false);
				units[i] = unit(i == 0 ? "Narvik AB" : "Lulea AB", parents.get(i));
			}
			FinancialAreaTreeDataNode polar = TestServer.find(tree, "KK Polar", FinancialAreaTreeDataNode.class, circle);
			allowBookings(model, polar);
			DefaultBEContainer entry = TestServer.journalEntry("Beleg", polar, model.actual(), model.valuationLevel(), model.euro(), 1, model.expense(),
					model.revenue(), 27180, -27180);
			ProfitCenterTreeDataNode lulea = TestServer.find(tree, "Lulea AB", ProfitCenterTreeDataNode.class, units[1]);
			entry.getBlockContainers().get(0).getSubBlockMap().values().forEach(rows -> rows.getRows().forEach(row -> row.setProfitCenter(lulea)));
			javax.swing.SwingUtilities.invokeAndWait(() -> { });
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, entry, Name.valueOf("Beleg"), null);
			List<TreeDataNode> rows = rows("KK Polar");
			assertEquals(List.of(List.of("Kiruna AB", "Gruppe Polar", "Lulea AB", "Summe vor Konsolidierung KK Polar", "Konsolidierung KK Polar",
					"Konzernergebnis KK Polar"), List.of("Kiruna AB", "Gruppe Polar", "Lulea AB")), List.of(rows, rows.get(4).getChildren()).stream()
							.map(children -> children.stream().map(row -> row.getName().toString()).toList()).toList());
			assertEquals(List.of(List.of(0L, 0L), List.of(0L, 0L), List.of(27180L, 0L), List.of(27180L, 0L), List.of(0L, 0L), List.of(27180L, 0L)),
					movements(model, rows));
			assertEquals(List.of("KS Fjord Zentrale", "KS Fjord Alta", "Summe"), rows("Fjord Handel").stream().map(row -> row.getName().toString()).toList());
			assertEquals(0, ServletAccess.get(OrganisationElementRepairServlet.class).executeWritingRepair(false, PresentationType.NONE).getRowCount());
		});
	}

	/**
	 * In a pasted circle reference (KK Kai, its unit Silo Ost), Neu › Referenz auf Konsolidierungskreis KK Silo (on the same element):
	 * the residual value Silo Ost takes its unit reference's place and the KK Silo reference stands before the sums, so Summe vor
	 * Konsolidierung and Konzernergebnis count both, as much as is booked in KK Kai.
	 */
	@Test
	void aCircleReferenceAddedInAPastedReferenceStandsWithItsResidualValueBeforeTheSums(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long[] circles = circles(model, "Silo Ost", "KK Kai", "KK Silo");
			TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			FinancialAreaTreeDataNode kai = TestServer.find(tree, "KK Kai", FinancialAreaTreeDataNode.class, circles[0]);
			FinancialAreaTreeDataNode silo = TestServer.find(tree, "KK Silo", FinancialAreaTreeDataNode.class, circles[1]);
			allowBookings(model, kai, silo);
			book(model, kai, 1, model.expense(), 18425);
			book(model, silo, 1, model.expense(), 6600);
			ServletAccess.get(OrganisationElementManagerServlet.class).createNewReferences(paste(model, circles[0]).getObjectID(), List.of(circles[1]));
			List<TreeDataNode> rows = rows("KK Kai");
			assertEquals(List.of("Silo Ost", "KK Silo", "Summe vor Konsolidierung KK Kai", "Konsolidierung KK Kai", "Konzernergebnis KK Kai"),
					rows.stream().map(row -> row.getName().toString()).toList());
			assertEquals(List.of(List.of(11825L, 0L), List.of(6600L, 0L), List.of(18425L, 0L), List.of(0L, 0L), List.of(18425L, 0L)), movements(model, rows));
		});
	}

	/**
	 * A second circle reference on the same element (KK Speicher beside KK Silo) adds its Stornierung to the residual value Silo Ost,
	 * deleting KK Silo again takes its Stornierung out, and deleting KK Speicher too leaves the unit reference Silo Ost in the residual's
	 * place, so the sums show what is booked in KK Kai each time.
	 */
	@Test
	void circleReferencesAddedAndDeletedOnOneElementKeepTheSumsAtWhatIsBooked(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long[] circles = circles(model, "Silo Ost", "KK Kai", "KK Silo", "KK Speicher");
			TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			FinancialAreaTreeDataNode kai = TestServer.find(tree, "KK Kai", FinancialAreaTreeDataNode.class, circles[0]);
			FinancialAreaTreeDataNode silo = TestServer.find(tree, "KK Silo", FinancialAreaTreeDataNode.class, circles[1]);
			FinancialAreaTreeDataNode speicher = TestServer.find(tree, "KK Speicher", FinancialAreaTreeDataNode.class, circles[2]);
			allowBookings(model, kai, silo, speicher);
			book(model, kai, 1, model.expense(), 18425);
			book(model, silo, 1, model.expense(), 6600);
			book(model, speicher, 1, model.expense(), 1000);
			long reference = paste(model, circles[0]).getObjectID();
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			elements.createNewReferences(reference, List.of(circles[1]));
			elements.createNewReferences(reference, List.of(circles[2]));
			List<TreeDataNode> rows = rows("KK Kai");
			assertEquals(List.of(List.of(10825L, 0L), List.of(6600L, 0L), List.of(1000L, 0L), List.of(18425L, 0L), List.of(0L, 0L), List.of(18425L, 0L)),
					movements(model, rows));
			ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(rows.get(1).getObjectID()));
			assertEquals(List.of(List.of(17425L, 0L), List.of(1000L, 0L), List.of(18425L, 0L), List.of(0L, 0L), List.of(18425L, 0L)), movements(model, rows("KK Kai")));
			ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(rows.get(1).getObjectID()));
			assertEquals(List.of(List.of(18425L, 0L), List.of(18425L, 0L), List.of(0L, 0L), List.of(18425L, 0L)), movements(model, rows("KK Kai")));
		});
	}

	/**
	 * Under the Aufriss "Bewertungsebenen getrennt - Hierarchie individuell festlegen" a circle reference added (KK Silo) goes last,
	 * below the sums, and the residual value Silo Ost takes the unit reference's place on both valuation levels (also in the group KK Kai
	 * of the consolidation bookings); Sortieren (each row a block of its own, as the dialog reads them) moves KK Silo before Summe vor
	 * Konsolidierung, and then the sums show what is booked in KK Kai, its consolidation bookings included, in the open client and a
	 * fresh one.
	 */
	@Test
	void aCircleReferenceSortedBeforeTheSumsOfAnIndividualAufrissIsCountedOnce(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			// a Bewertungsebene für Konsolidierungsbuchungen, read with the standard level in a group
			TreeDataModel levels = DataModelAccess.get(ValuationLevelDataModelGenerator.class);
			ValuationLevelPanelServlet levelServlet = ServletAccess.get(ValuationLevelPanelServlet.class);
			levelServlet.createValuationLevelDelta(NameAndAttributes.valueOf(Name.valueOf("Konsolidierungsebene")), false,
					ValuationLevelDeltaType.CONSOLIDATION_DELTA, Map.of(), model.valuationLevel().getParent().getObjectID());
			levelServlet.createValuationLevelGroup((NameData) UIName.DE("Konzernabschluss"), false, Map.of(),
					SummaKeys.Constants.ObjectIDs.ROOT_VALUATION_LEVEL_GROUP_FOLDER_OID);
			ValuationLevelTreeDataNode delta = TestServer.find(levels, "Konsolidierungsebene", ValuationLevelTreeDataNode.class);
			ValuationLevelTreeDataNode group = TestServer.find(levels, "Konzernabschluss", ValuationLevelTreeDataNode.class);
			CountDownLatch levelsApplied = new CountDownLatch(1);
			StageApplicationComponent.getInstance().getActor(FiBasisActorApi.ADDRESS).postRunnable(levelsApplied::countDown);
			levelsApplied.await();
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			Map<String, Object> levelPanel = new java.util.HashMap<>(panels.readPanelData(group.getObjectID()));
			levelPanel.put(ValuationLevelGroupDPSection.VALUATION_LEVEL_LIST, List.of(delta, model.valuationLevel()));
			panels.updateByPanelDataIncludingIdentifiableName(group.getObjectID(), levelPanel, false);
			levelPanel = new java.util.HashMap<>(panels.readPanelData(delta.getObjectID()));
			levelPanel.put("isLockedForManualBookings", false);
			panels.updateByPanelData(delta.getObjectID(), levelPanel);
			BookingModel consolidation = new BookingModel(model.euro(), model.actual(), delta, model.expense(), model.revenue());
			long[] circles = circles(model, "Silo Ost", "KK Kai", "KK Silo");
			TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			FinancialAreaTreeDataNode kai = TestServer.find(tree, "KK Kai", FinancialAreaTreeDataNode.class, circles[0]);
			FinancialAreaTreeDataNode silo = TestServer.find(tree, "KK Silo", FinancialAreaTreeDataNode.class, circles[1]);
			allowBookings(model, kai, silo);
			book(model, kai, 1, model.expense(), 31240);
			book(model, silo, 1, model.expense(), 4730);
			book(consolidation, kai, 1, model.expense(), 2000);
			book(consolidation, silo, 1, model.expense(), 1000);
			long reference = paste(model, circles[0]).getObjectID();
			Map<String, Object> panel = new java.util.HashMap<>(panels.readPanelData(reference));
			panel.put("referenceStructure", PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_INDIVIDUAL_HIERARCHY);
			panels.updateByPanelData(reference, panel);
			ServletAccess.get(OrganisationElementManagerServlet.class).createNewReferences(reference, List.of(circles[1]));
			ConsolidatableElementServlet sorting = ServletAccess.get(ConsolidatableElementServlet.class);
			List<IdentifiableView> order = new java.util.ArrayList<>(sorting.readChildrenList(reference));
			assertEquals(List.of("Silo Ost", "Summe vor Konsolidierung KK Kai", "KK Kai", "Konzernergebnis KK Kai", "KK Silo"),
					order.stream().map(row -> row.getName().toString()).toList());
			assertEquals(5, ServletAccess.get(MiscServlet.class).readBlockContainerHandler(reference).getBlockContainerList().size());
			order.add(1, order.remove(4));
			sorting.executeWritingSortChildren(reference, order);
			// in Konzernabschluss: Silo Ost, KK Silo, Summe vor Konsolidierung, KK Kai (Silo Ost's 20,00 less KK Silo's 10,00), Konzernergebnis
			BookingModel whole = new BookingModel(model.euro(), model.actual(), group, model.expense(), model.revenue());
			List<List<Long>> expected = List.of(List.of(26510L, 0L), List.of(5730L, 0L), List.of(32240L, 0L), List.of(1000L, 0L), List.of(33240L, 0L));
			for (int client = 0; client < 2; client++) {
				List<TreeDataNode> rows = rows("KK Kai");
				assertEquals(List.of("Silo Ost", "KK Silo", "Summe vor Konsolidierung KK Kai", "KK Kai", "Konzernergebnis KK Kai"),
						rows.stream().map(row -> row.getName().toString()).toList());
				assertEquals(expected, movements(whole, rows));
				TestServer.close();
				DataModelAccess.clear();
				TestServer.open(base, "tester", "secret");
			}
		});
	}

	/**
	 * In such a reference with the Aufriss "Bewertungsebenen getrennt - Hierarchie individuell festlegen", the
	 * Konsolidierungseinheitengruppe (individuell)'s Anzeigewährung is kept by Speichern, taken out and chosen again.
	 */
	@Test
	void anIndividualGroupKeepsItsAnzeigewaehrung(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long reference = paste(model, circles(model, "Hafen", "KK Hafen")[0]).getObjectID();
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			Map<String, Object> panel = new java.util.HashMap<>(panels.readPanelData(reference));
			panel.put("referenceStructure", PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_INDIVIDUAL_HIERARCHY);
			panels.updateByPanelData(reference, panel);
			long group = TestServer.find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "KK Hafen", TreeDataNode.class, reference).getChildren()
					.stream().filter(row -> row.getName().toString().equals("KK Hafen")).findFirst().orElseThrow().getObjectID();
			Map<String, Object> groupPanel = new java.util.HashMap<>(panels.readPanelData(group));
			List<?> euro = (List<?>) groupPanel.get("optionallyStoredDisplayCurrencies");
			groupPanel.put("optionallyStoredDisplayCurrencies", List.of());
			panels.updateByPanelData(group, groupPanel);
			assertEquals(List.of(), panels.readPanelData(group).get("optionallyStoredDisplayCurrencies"));
			groupPanel.put("optionallyStoredDisplayCurrencies", euro);
			panels.updateByPanelData(group, groupPanel);
			assertEquals(euro, panels.readPanelData(group).get("optionallyStoredDisplayCurrencies"));
		});
	}

	/**
	 * Organisationselemente reparieren › nur Analyse (the search the restore's hierarchy check makes too) lists no pasted circle
	 * reference, one holding a circle reference too (each unit referenced at both valuation levels, the inner one's unit as its
	 * residual value, at each level once the Aufriss goes from "individuell festlegen" back to the standard), but lists it with a
	 * unit referenced twice.
	 */
	@Test
	void theRepairListsAPastedCircleReferenceOnlyWithAUnitReferencedTwice(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long[] circles = circles(model, "Silo Ost", "KK Kai", "KK Silo");
			long reference = paste(model, circles[0]).getObjectID();
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			Map<String, Object> panel = new java.util.HashMap<>(panels.readPanelData(reference));
			panel.put("referenceStructure", PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_INDIVIDUAL_HIERARCHY);
			panels.updateByPanelData(reference, panel);
			ServletAccess.get(OrganisationElementManagerServlet.class).createNewReferences(reference, List.of(circles[1]));
			panel = new java.util.HashMap<>(panels.readPanelData(reference));
			panel.put("referenceStructure", PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_PRIMARY_HIERARCHY);
			panels.updateByPanelData(reference, panel);
			OrganisationElementRepairServlet repair = ServletAccess.get(OrganisationElementRepairServlet.class);
			assertEquals(0, repair.executeWritingRepair(false, PresentationType.NONE).getRowCount());
			long unit = rows("KK Kai").get(0).getChildren().get(0).getObjectID();
			TestServer.write("tester", "a unit referenced twice", () -> OrganisationElementModuleFactory.createConsolidationUnitReference(
					IdentifiableManager.current().getIdentifiable(reference), IdentifiableManager.current().<PersistentConsolidationUnitReference>getIdentifiable(unit)
							.getTarget(), new java.util.HashSet<>(), BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT).getObjectID());
			SimpleTableReport report = repair.executeWritingRepair(false, PresentationType.NONE);
			assertEquals(List.of(reference, "X"), List.of(report.getRows().get(0).getValue(1), report.getRows().get(0).getValue(9)));
		});
	}

	/**
	 * Organisationselemente reparieren › nur Analyse marks a Konsolidierungseinheitengruppe inside a pasted circle reference that keeps a
	 * structure of its own in the last column ("ReferenceChildSupport ist nicht null auf indirekter ..."), not in the one before it.
	 */
	@Test
	void theRepairMarksAChildSupportOnAnIndirectGroupReferenceInTheLastColumn(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long circle = circles(model, "Tromso", "KK Tromso")[0];
			ServletAccess.get(GroupServlet.class).createConsolidationUnitGroup(circle, new java.util.HashMap<>(Map.of("name", List.of("Gruppe Tromso"))), false);
			paste(model, circle);
			long group = rows("KK Tromso").stream().filter(row -> row.getName().toString().equals("Gruppe Tromso")).findFirst().orElseThrow().getObjectID();
			TestServer.write("tester", "a structure of its own", () -> {
				IdentifiableManager.current().<PersistentConsolidationUnitGroupReference>getIdentifiable(group).repairHardHierarchyType(HierarchyType.PRIMARY);
				return group;
			});
			SimpleTableReport.Row row = ServletAccess.get(OrganisationElementRepairServlet.class).executeWritingRepair(false, PresentationType.NONE).getRows()
					.stream().filter(listed -> Long.valueOf(group).equals(listed.getValue(1))).findFirst().orElseThrow();
			assertEquals(List.of(13, "", "X"), List.of(row.getCells().size(), row.getValue(11), row.getValue(12)));
		});
	}

	@Test
	void sucheFindsAccountsPositionsAndBelegeButNoDeletedPositionOrItsReferences(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			book(model, area, 1, model.expense(), 10000);
			IdentifiableView sales = position("Vertrieb", Map.of());
			IdentifiableView marketing = position("Marketing", Map.of());
			move(model.expense(), sales);
			// Ctrl+C on Vertrieb, Ctrl+Shift+V on Marketing, then Löschen of Marketing
			ServletAccess.get(PositionServlet.class).createReferences(new IdentifiableView[] {sales}, marketing.getObjectID());
			assertEquals(List.of("4711 Aufwand"), search("4711"));
			assertEquals(List.of("Vertrieb", "Vertrieb"), search("Vertrieb"));
			// the Beleg, not the workspace element Belege (no section shows it as a node)
			assertEquals(List.of("Beleg"), search("Beleg"));
			ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(marketing.getObjectID()));
			assertEquals(List.of("Vertrieb"), search("Vertrieb"));
			assertEquals(List.of(), search("Marketing"));
		});
	}

	@Test
	void sucheListsOnlyWhatItsOKShowsInTheSectionThatShowsIt(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel.create();
			UserServlet users = ServletAccess.get(UserServlet.class);
			users.createNewUserGroup(Name.valueOf("Lagerteam"), UserTreeDataModel.USER_GROUP_FOLDER_OID);
			users.createUser(new UserServlet.UserCreationInfo.Builder().setUserName(Name.valueOf("lena")).setPassword(PasswordCoder.encode("Lena-1234"))
					.build(), UserTreeDataModel.USER_FOLDER_OID);
			assertEquals(List.of("Lagerteam"), search("Lagerteam"));
			assertEquals(List.of("lena"), search("lena"));
			// the partners' folder and items, not their manager
			assertEquals(List.of("Partner", "Standard-Partner", "Wertabfrage-Partner"), search("Partner"));
			// the import section's configuration roots (negative ids, shown under FI-Basis only): OK opens none
			assertEquals(List.of("Datenquellen"), search("Datenquellen"));
			assertEquals(List.of(), search("Kontenrahmen"));
			// the root of Konsolidieren › Konsolidieren under the name its tree shows
			assertEquals(List.of("Konsolidierungskreise"), search("Konsolidierungskreise"));
			// OK follows a hit to the hit itself in its section (the partners in theirs, an account in the account view, a user and a group in
			// Benutzer und Benutzergruppen)
			for (String text : List.of("Partner", "4711", "Lagerteam", "lena", "Konsolidierungskreise")) {
				for (DefaultSearchResult hit : ServletAccess.get(FullTextSearchServlet.class).readSearchResults(text, List.of("NAME"), null, 50)) {
					assertEquals(hit.getObjectID(), ((ObjectIDNavigationPoint) ServletAccess.get(SessionServlet.class)
							.readNavigationPoint(InternalURL.create(hit.getObjectID()).toString())).getObjectID());
				}
			}
		});
	}

	@Test
	void sucheListsKonzerneOnlyWhereItsSectionOpens(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			// the section Konzerne needs a group the user reads (HAS_GROUP_PERMISSION)
			assertEquals(List.of(), search("Konzern"));
			ServletAccess.get(GroupServlet.class).createGroup(4601L, new java.util.HashMap<>(Map.of("name", UIName.DE("Konzern Nord"))), false);
			assertEquals(List.of("Konzern Nord", "Konzerne"), search("Konzern"));
			// a user who reads the group, for whom the section Konzerne doesn't open: she may not see its workspace element, and
			// seeing it, she reads no area (its dimension FINANCIAL_AREA); reading the area BK1 too, she gets the hits
			long paula = ServletAccess.get(UserServlet.class).createUser(new UserServlet.UserCreationInfo.Builder().setUserName(Name.valueOf("paula"))
					.setPassword(PasswordCoder.encode("Paula-5678")).setUserRoleStore(new RoleStore(UserAdministrationRole.NO_ACCESS,
							DatabaseAccessRole.EDITOR)).build(), UserTreeDataModel.USER_FOLDER_OID);
			Permission group = SummaPermissions.createConsolidationAreaAccessPermission(
					TestServer.find(DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class), "Konzern Nord").getObjectID(), false);
			Permission shown = SummaPermissions.ConsolidatonAreaPermissions.SHOW_CONSOLIDATION_AREA;
			for (List<Permission> permissions : List.of(List.of(group), List.of(group, shown),
					List.of(group, shown, SummaPermissions.createAccountingAreaAccessPermission(area, false)))) {
				TestServer.open(base, "tester", "secret");
				Map<String, Object> panel = new java.util.HashMap<>(ServletAccess.get(PanelDataServlet.class).readPanelData(paula));
				panel.put("permissionStore", new UserPermissionStore(permissions, false, DatabaseAccessRole.EDITOR, UserAdministrationRole.NO_ACCESS, List.of()));
				ServletAccess.get(PanelDataServlet.class).updateByPanelData(paula, panel);
				TestServer.open(base, "paula", "Paula-5678");
				assertEquals(permissions.size() < 3 ? List.of() : List.of("Konzern Nord", "Konzerne"), search("Konzern"));
			}
			// reading a consolidation accounting area counts as an area, as for the section
			TestServer.open(base, "tester", "secret");
			ServletAccess.get(AccountingAreaServlet.class).createConsolidationAccountingArea(1401L, new java.util.HashMap<>(Map.of("name",
					List.of("KB Nord"), "DefaultTransactionCurrency", model.euro(), "firstMonthOfFinancialYear", 1)), false);
			Permission consolidationArea = SummaPermissions.createAccountingAreaAccessPermission(
					TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "KB Nord").getObjectID(), false);
			Map<String, Object> panel = new java.util.HashMap<>(ServletAccess.get(PanelDataServlet.class).readPanelData(paula));
			panel.put("permissionStore", new UserPermissionStore(List.of(group, consolidationArea, SummaPermissions.ConsolidatonAreaPermissions.SHOW_CONSOLIDATION_AREA),
					false, DatabaseAccessRole.EDITOR, UserAdministrationRole.NO_ACCESS, List.of()));
			ServletAccess.get(PanelDataServlet.class).updateByPanelData(paula, panel);
			TestServer.open(base, "paula", "Paula-5678");
			assertTrue(search("Konzern").contains("Konzern Nord"));
		});
	}

	/**
	 * Berichte › Buchungsbericht "Nach Buchungsdatum", as its action asks the server behind its FI-Basis check, amounts as the client shows them;
	 * its Zeitraum and "Manuelle Buchungen" choose the Belege;
	 * by number once the Belege are closed (the popup's "Buchung endgültig abschließen"), under the Buchungsnummer their panels show.
	 */
	@Test
	void theBuchungsberichtListsBookingsByTheirDateWithTheirAmounts(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			IdentifiableView february = book(model, area, 2, model.expense(), 41250);
			IdentifiableView january = book(model, area, 1, model.expense(), 100);
			BusinessEventReportContainer report = BusinessEventReportContainer.getDefault(model.actual());
			report.setPeriod(new MonthRange(month(1), month(12)));
			report.addFinancialArea(TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1"));
			report.strip();
			String text = ServletAccess.get(ReportGeneratorServlet.class).readBusinessEventReport(report).getContent().getText();
			// January's booking before February's ("31.01." after "28.02." as text)
			assertTrue(text.indexOf("\t1,00 EUR") >= 0 && text.indexOf("\t1,00 EUR") < text.indexOf("\t412,50 EUR"), text);
			ServletAccess.get(JournalServlet.class).executeWritingCloseBusinessEvents(List.of(february.strip()));
			ServletAccess.get(JournalServlet.class).executeWritingCloseBusinessEvents(List.of(january.strip()));
			assertEquals(1, ServletAccess.get(PanelDataServlet.class).readPanelData(february.getObjectID()).get("businessEventNumber"));
			report.setSortType(BusinessEventReportContainer.SORT_TYPE_BE_NUMBER);
			text = ServletAccess.get(ReportGeneratorServlet.class).readBusinessEventReport(report).getContent().getText();
			assertTrue(text.startsWith("1 Beleg") && text.indexOf("\t412,50 EUR") < text.indexOf("2 Beleg"), text);
			// the dialog's Zeitraum February leaves January's Beleg out; "Manuelle Buchungen" unticked, none is left
			report.setPeriod(month(2));
			text = ServletAccess.get(ReportGeneratorServlet.class).readBusinessEventReport(report).getContent().getText();
			assertTrue(text.startsWith("1 Beleg") && !text.contains("2 Beleg"), text);
			report.setManualBookings(false);
			assertTrue(ServletAccess.get(ReportGeneratorServlet.class).readBusinessEventReport(report).isEmpty());
			// an English user (fresh login) reads it in their date and number formats, as their client's Hauptbuch shows values
			ServletAccess.get(UserServlet.class).updateUILanguageAndFormatting(Map.of(User.UI_LANGUAGE_KEY, UILanguageTag.ENGLISH,
					User.UI_DATE_FORMAT_KEY, UIDateFormat.YYYY_MM_DD_DASHED, User.UI_NUMBER_FORMAT_KEY, UINumberFormat.COMMA_GROUPING_SEPARATOR_WITH_DOT_DECIMAL_SEPARATOR));
			TestServer.close();
			TestServer.open(base, "tester", "secret");
			report.setManualBookings(true);
			text = ServletAccess.get(ReportGeneratorServlet.class).readBusinessEventReport(report).getContent().getText();
			assertTrue(text.contains("  " + java.time.YearMonth.of(TestServer.YEAR, 2).atEndOfMonth() + "\t") && text.contains("\t412.50 EUR"), text);
		});
	}

	/**
	 * Berichte › Buchungsbericht as MS Excel: the workbook the client downloads, a row per booking line; Konfigurationen der
	 * Buchungsregeln: each area's rules as the Buchungsregeln section describes them.
	 */
	@Test
	void theBuchungsberichtAsExcelAndTheRulesReportShowWhatTheSectionsShow(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			book(model, area, 2, model.expense(), 41250);
			BusinessEventReportContainer report = BusinessEventReportContainer.getDefault(model.actual());
			report.setPeriod(month(2));
			report.addFinancialArea(TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1"));
			File file = data.resolve("Buchungsbericht.xlsx").toFile();
			SarahAccessBridge.getInstance().getFileDownloadService().downloadFromServerSynchronously(null,
					ServletAccess.get(ExcelReportServlet.class).readReport(report, ExcelVersion.EXCEL_2007), file, false);
			try (XSSFWorkbook workbook = new XSSFWorkbook(file)) {
				java.util.Set<String> lines = new java.util.HashSet<>();
				for (int i = 4; i <= 5; i++) {
					Row row = workbook.getSheet("Buchungsbericht").getRow(i);
					lines.add(row.getCell(1).getStringCellValue() + " " + row.getCell(3).getStringCellValue() + " "
							+ new DataFormatter(Locale.GERMANY).formatCellValue(row.getCell(7)));
				}
				assertEquals(java.util.Set.of("Beleg 4711 Aufwand 412,50", "Beleg 8400 Erlöse -412,50"), lines);
			}
			CounterBookingContainerValueType saldo = CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE;
			TestServer.setCounterBooking("tester", ServletAccess.get(CounterBookingPanelServlet.class).readCounterBookingLockContainer(area,
					model.actual().getObjectID()).getJournalCounterBookingHandlerOID(), model.expense().getObjectID(), Map.of(saldo,
					new SimpleCounterBookingRulesDataContainer(new ExtendedBookingDataDetailContainer(model.revenue(), null, null), false, saldo)));
			report.strip();
			assertEquals("BK1\n  4711 Aufwand: Gegenbuchung: Gegenkonto: 8400 Erlöse", ServletAccess.get(ReportGeneratorServlet.class)
					.readCounterBookingReport(report.getFinancialAreaList(), model.actual().getObjectID()).getContent().getText());
		});
	}

	/**
	 * Berichte › Summen- und Saldenliste with the "Summe" of two references ticked: a sheet for each, the second numbered; a Summe
	 * made below the unit after the references shows the values booked in them.
	 */
	@Test
	void theSummenUndSaldenlisteWritesASheetForEachSummeTicked(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			List<Long> areas = List.of(TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L),
					TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK2"), model.euro().getObjectID(), 1700L));
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Einheit"), false, Map.of(), model.euro().getDisplayCurrencyOID(), 1700L);
			TreeDataModel organisation = DataModelAccess.get(OrganisationElementDataModelGenerator.class);
			elements.createNewReferences(TestServer.find(organisation, "Einheit").getObjectID(), areas);
			book(model, areas.get(0), 1, model.expense(), 10000);
			elements.createOrganisationSubTotal(TestServer.find(organisation, "Einheit").getObjectID(), NameAndAttributes.valueOf(Name.valueOf("Zwischensumme")), false, Map.of());
			organisation = DataModelAccess.get(OrganisationElementDataModelGenerator.class);
			BalanceListReportContainer report = new BalanceListReportContainer();
			for (TreeDataNode reference : TestServer.find(organisation, "Einheit").getChildren()) {
				reference.getChildren().stream().filter(node -> node.getName().toString().equals("Summe")).forEach(report.getConsolidatableSet()::add);
			}
			report.getConsolidatableSet().add(TestServer.find(organisation, "Zwischensumme"));
			report.setTimeLevel(model.actual());
			report.setValuationLevel(model.valuationLevel());
			report.setReportPeriod(new MonthRange(month(1), month(12)));
			File file = data.resolve("Summen- und Saldenliste.xlsx").toFile();
			SarahAccessBridge.getInstance().getFileDownloadService().downloadFromServerSynchronously(null,
					ServletAccess.get(ExcelReportServlet.class).readReport(report, ExcelVersion.EXCEL_2007), file, false);
			try (XSSFWorkbook workbook = new XSSFWorkbook(file)) {
				assertEquals(List.of("Summe", "Summe (2)"), List.of(workbook.getSheetName(0), workbook.getSheetName(1)));
				// a Summe sums the elements above it (below the unit, both references; below a reference to an area without units, none)
				String aufwand = "";
				for (Row row : workbook.getSheet("Zwischensumme")) {
					for (int cell = 2; row.getCell(1) != null && row.getCell(1).toString().equals("Aufwand") && cell <= 9; cell++) {
						aufwand += new DataFormatter(Locale.GERMANY).formatCellValue(row.getCell(cell)) + "|";
					}
				}
				assertEquals("||100,00||||100,00||", aufwand);
			}
		});
	}

	/**
	 * The developer actions' comparison of a values sheet read (here its column labels alone) with the database: each booked
	 * value stands in the column "Datenbank" beside its key columns.
	 */
	@Test
	void theValuesComparisonShowsTheDatabasesValues(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			book(model, area, 1, model.expense(), 10000);
			File sheet = data.resolve("Werte.xlsx").toFile();
			try (XSSFWorkbook workbook = new XSSFWorkbook(); java.io.OutputStream out = new java.io.FileOutputStream(sheet)) {
				workbook.createSheet("Werte").createRow(0).createCell(0).setCellValue("Datenebene");
				workbook.write(out);
			}
			DevelopActionsServlet develop = ServletAccess.get(DevelopActionsServlet.class);
			develop.readExcelSheetWithValues(sheet.getPath());
			try (XSSFWorkbook workbook = new XSSFWorkbook(new File(develop.readComparisonExcelTableExportedToFile("_")))) {
				java.util.Set<String> lines = new java.util.HashSet<>();
				for (Row row : workbook.getSheet("Vergleich")) {
					lines.add(row.getCell(2) + " " + new DataFormatter(Locale.GERMANY).formatCellValue(row.getCell(8)));
				}
				assertEquals(java.util.Set.of("Konto Datenbank", "4711 Aufwand 10000", "8400 Erlöse -10000"), lines);
			}
		});
	}

	/** The names Suche lists for the text, as its dialog asks the search servlet. */
	private static List<String> search(String text) throws Exception {
		List<String> names = new java.util.ArrayList<>();
		for (DefaultSearchResult hit : ServletAccess.get(FullTextSearchServlet.class).readSearchResults(text, List.of("NAME"), null, 50)) {
			names.add(String.valueOf(hit.getName()));
		}
		return names;
	}

	@Test
	void aPositionsTransactionCategoryIsKeptAcrossRestarts(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		long[] oids = new long[3];
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			ServletAccess.get(TransactionTypeServlet.class).createTransactionCategory(NameAndAttributes.valueOf(Name.valueOf("Anlagen")), false, 1,
					Symbol.ACCOUNT_ACCRUAL_YELLOW_16, Map.of());
			IdentifiableView category = TestServer.find(DataModelAccess.get(TransactionTypeDataModelGenerator.class), "Anlagen");
			long reports = TestServer.find(DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class), "Berichten und Analysieren").getObjectID();
			ServletAccess.get(FinancialPositionModelServlet.class).createStatisticModel(
					TransactionCategoryStatisticModelConfigContainer.getDefault(category.getObjectID()), Name.valueOf("Anlagenspiegel"), true,
					Symbol.BULLET_BLUE_16, "AS", reports);
			position("Sachanlagen", Map.of("transactionCategory", category));
			IdentifiableView fixedAssets = TestServer.find(statistic("Hauptbuch"), "Sachanlagen");
			ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2), fixedAssets.getObjectID(),
					ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf("0200 Gebäude"), null, Map.of(), true, DebitCreditType.DEBIT, null);
			TreeDataModel statistic = statistic("Anlagenspiegel");
			ServletAccess.get(PositionServlet.class).createReferences(new IdentifiableView[] {fixedAssets}, statistic.getRoot().getObjectID());
			oids[0] = category.getObjectID();
			oids[1] = fixedAssets.getObjectID();
			oids[2] = TestServer.find(statistic, "Sachanlagen").getObjectID();
		});
		TestServer.runLoggedIn(base, "tester", "secret", () -> { });
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			IdentifiableView category = (IdentifiableView) ServletAccess.get(PropertiesPanelServlet.class).readPanelData(oids[1]).get("transactionCategory");
			assertEquals(oids[0], category.getObjectID());
			// the reference's Eigenschaften saved with OK (refused where the categories differ)
			ReferencePositionContainer reference = (ReferencePositionContainer) ServletAccess.get(PropertiesPanelServlet.class).readPanelData(oids[2])
					.get("referenceContainer");
			ServletAccess.get(ReferencePositionServlet.class).updateReferencePositionProperties(oids[2], reference, null);
		});
	}

	@Test
	void anAccountMadeOrMovedBelowAPositionTakesItsTransactionCategory(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			book(model, area, 1, model.expense(), 10000);
			ServletAccess.get(TransactionTypeServlet.class).createTransactionCategory(NameAndAttributes.valueOf(Name.valueOf("Anlagen")), false, 1,
					Symbol.ACCOUNT_ACCRUAL_YELLOW_16, Map.of());
			IdentifiableView category = TestServer.find(DataModelAccess.get(TransactionTypeDataModelGenerator.class), "Anlagen");
			IdentifiableView fixedAssets = position("Sachanlagen", Map.of("transactionCategory", category));
			// Neues Konto on the position, as the client sends it
			AccountTreeDataNode building = ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2),
					fixedAssets.getObjectID(), ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf("0200 Gebäude"), null, Map.of(), true,
					DebitCreditType.DEBIT, null);
			assertEquals(category.getObjectID(), building.getTransactionCategory().getObjectID());
			// 4711, booked in the default category, cut and pasted on it: the client is asked first, then pastes it taking the category
			// on, its bookings with the category's Standardbewegungsart
			assertEquals("KEY_ParentPositionChangeError", assertThrows(ServerAccessException.class, () -> move(model.expense(), fixedAssets)).getErrorCode());
			ServletAccess.get(FinancialPositionPopupServlet.class).executeWritingPaste(new PastePositionsOrAccountsParameter(List.of(model.expense().getObjectID()),
					fixedAssets.getObjectID(), false, ParentPositionChangeProperties.getDefault().adoptTransactionCategory(), (byte) 2));
			assertEquals(category, ServletAccess.get(PropertiesPanelServlet.class).readPanelData(model.expense().getObjectID()).get("transactionCategory"));
			assertEquals(List.of(10000L), end(model, area, fixedAssets));
			// a Saldowechsel to another position of the category, as its tab sends it: its position accounts take the category
			IdentifiableView specialItems = position("Sonderposten", Map.of("transactionCategory", category));
			PositionSaldoSwitchContainer saldoSwitch = ((PositionSaldoSwitchContainer) ServletAccess.get(PropertiesPanelServlet.class)
					.readPanelData(fixedAssets.getObjectID()).get("positionSaldoSwitchContainer")).createClone();
			saldoSwitch.setDebitPosition((PositionTreeDataNode) fixedAssets);
			saldoSwitch.setCreditPosition((PositionTreeDataNode) specialItems);
			saldoSwitch.setSaldoSwitchActivated(true);
			ServletAccess.get(FinancialPositionServlet.class).updatePosition(fixedAssets.getObjectID(), null, null, null, saldoSwitch, null, null,
					ParentPositionChangeProperties.getDefault());
		});
	}

	/** A Konzern with a dimension element and a Konsolidierungskreis of each name on it; their object ids. */
	private static long[] circles(BookingModel model, String element, String... names) throws Exception {
		TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
		GroupServlet groups = ServletAccess.get(GroupServlet.class);
		groups.createGroup(4601L, new java.util.HashMap<>(Map.of("name", UIName.DE("Konzern der Kreise"))), false);
		TreeDataNode group = TestServer.find(tree, "Konzern der Kreise", TreeDataNode.class);
		groups.createConsolidationDimension(group.getChildren().get(0).getObjectID(), new java.util.HashMap<>(Map.of("name", List.of("Dimension"))), false);
		groups.createConsolidationDimensionElement(TestServer.find(tree, "Dimension", TreeDataNode.class).getObjectID(), new java.util.HashMap<>(
				Map.of("shouldAssignLegalEntityPartner", false, "name", List.of(new IdentifiableView((NameData) UIName.DE(element), null)))), false);
		long elementOID = TestServer.find(tree, element, TreeDataNode.class).getObjectID();
		long[] circles = new long[names.length];
		for (int i = 0; i < names.length; i++) {
			circles[i] = TestServer.createConsolidationArea("tester", (NameData) UIName.DE(names[i]), group.getChildren().get(1).getObjectID(),
					model.euro().getObjectID(), elementOID);
		}
		return circles;
	}

	/** A dimension element of the name on the Konzern's "Dimension", and its unit below the parent as createConsolidationUnit makes it behind the licence check. */
	private static long unit(String name, long parent) throws Exception {
		TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
		ServletAccess.get(GroupServlet.class).createConsolidationDimensionElement(TestServer.find(tree, "Dimension", TreeDataNode.class).getObjectID(),
				new java.util.HashMap<>(Map.of("shouldAssignLegalEntityPartner", false, "name", List.of(new IdentifiableView((NameData) UIName.DE(name), null)))), false);
		long element = TestServer.find(tree, name, TreeDataNode.class).getObjectID();
		return TestServer.write("tester", "unit behind the licence check", () -> {
			PersistentConsolidationDimensionElement dimensionElement = IdentifiableManager.current().getIdentifiable(element);
			PersistentConsolidationUnit made = new PersistentConsolidationUnit(dimensionElement.getNameData(), true, dimensionElement);
			made.getChildParentSupport().setParent(IdentifiableManager.current().getIdentifiable(parent));
			return made.getObjectID();
		});
	}

	/** The circles or areas pasted as reference (Als Referenz einfügen) on a new organisation group; the first reference. */
	private static TreeDataNode paste(BookingModel model, Long... circles) throws Exception {
		OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
		elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Gruppe Ref"), false, Map.of(), model.euro().getDisplayCurrencyOID(), 1700L);
		elements.createNewReferences(TestServer.find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "Gruppe Ref", TreeDataNode.class).getObjectID(),
				List.of(circles));
		return rows("Gruppe Ref").get(0);
	}

	/** The rows below the organisation element of the name. */
	private static List<TreeDataNode> rows(String name) throws Exception {
		return TestServer.find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), name, TreeDataNode.class).getChildren();
	}

	/** The circles' rows ticked in the audit trail of the actual time level. */
	private static void allowBookings(BookingModel model, FinancialAreaTreeDataNode... circles) throws Exception {
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		TreeDataNode trail = ((TreeDataModel) DataModelAccess.get(AuditTrailDataModelGenerator.class,
				new ObjectDataModelGeneratorParameter(AuditTrailDataModelGenerator.class, model.actual().getObjectID()))).getRoot().getChildren().get(0);
		Map<String, Object> trailPanel = new java.util.HashMap<>(panels.readPanelData(trail.getObjectID()));
		for (FinancialAreaTreeDataNode circle : circles) {
			((AuditTrailPermissionSupportContainer) trailPanel.get("permissionSupport")).setRowSelect(circle, true);
		}
		panels.updateByPanelData(trail.getObjectID(), trailPanel);
	}

	private static Month month(int month) {
		return Month.create(TestServer.YEAR, month);
	}

	/** A journal entry of the value in the month from the account to 8400; the entry made. */
	private static IdentifiableView book(BookingModel model, long area, int month, AccountTreeDataNode debit, long value) throws Exception {
		return book(model, TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "", FinancialAreaTreeDataNode.class, area),
				month, debit, value);
	}

	private static IdentifiableView book(BookingModel model, FinancialAreaTreeDataNode areaNode, int month, AccountTreeDataNode debit, long value)
			throws Exception {
		// the entry holds the client's nodes: sent once the event thread has applied the changes the last answer brought to them
		javax.swing.SwingUtilities.invokeAndWait(() -> { });
		return ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, TestServer.journalEntry("Beleg", areaNode, model.actual(), model.valuationLevel(),
				model.euro(), month, debit, model.revenue(), value, -value), Name.valueOf("Beleg"), null);
	}

	/** Cut on the account and paste on the position, as the grid's Ctrl+X and Ctrl+V send it. */
	private static void move(IdentifiableView account, IdentifiableView position) throws Exception {
		ServletAccess.get(FinancialPositionPopupServlet.class).executeWritingPaste(new PastePositionsOrAccountsParameter(List.of(account.getObjectID()),
				position.getObjectID(), false, ParentPositionChangeProperties.getDefault(), (byte) 2));
	}

	/** The holders' values in euro over all transaction types, as the grid reads them. */
	private static List<ValueArray> values(BookingModel model, long area, IdentifiableView... holders) throws Exception {
		List<AccountValueKey> keys = new java.util.ArrayList<>();
		for (IdentifiableView holder : holders) {
			keys.add(AccountValueKey.create(new AccountValueKey.ParameterHolder().setValueHolderOID(holder.getObjectID()).setConsolidatableOID(area)
					.setTimeLevelOID(1201L).setValuationLevelOID(model.valuationLevel().getObjectID()).setTransactionCurrencyOID(1355L)
					.setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID()).setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L)
					.setTransactionTypeOIDs(-9999L)));
		}
		var result = ServletAccess.get(com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet.class).readValues(keys);
		List<ValueArray> values = new java.util.ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			values.add(result.getValue(i));
		}
		return values;
	}

	/** The movements of 4711 in January and March in each organisation element, as the Hauptbuch reads them. */
	private static List<List<Long>> movements(BookingModel model, List<TreeDataNode> elements) throws Exception {
		List<List<Long>> movements = new java.util.ArrayList<>();
		for (TreeDataNode element : elements) {
			ValueArray values = values(model, element.getObjectID(), model.expense()).get(0);
			movements.add(List.of(values.getValue(month(1), ValueArray.GET_INC_AND_DEC), values.getValue(month(3), ValueArray.GET_INC_AND_DEC)));
		}
		return movements;
	}

	/** The holders' January end values. */
	private static List<Long> end(BookingModel model, long area, IdentifiableView... holders) throws Exception {
		List<Long> ends = new java.util.ArrayList<>();
		for (ValueArray values : values(model, area, holders)) {
			ends.add(values.getValue(month(1), ValueArray.GET_END));
		}
		return ends;
	}

	/** Neue Position below the Hauptbuch's root, with the attributes its dialog sends. */
	private static IdentifiableView position(String name, Map<String, Object> attributes) throws Exception {
		return ServletAccess.get(FinancialPositionServlet.class).createLedgerPosition(statistic("Hauptbuch").getRoot().getObjectID(),
				new GeneralPositionInformationContainer((NameData) NameAndAttributes.valueOf(Name.valueOf(name)), Symbol.BULLET_BLUE_16, null),
				new DataTypeContainer(DefaultAccountType.CURRENCY_SALDO_PERIODIC_UPDATE, DebitCreditType.DEBIT), attributes,
				ParentPositionChangeProperties.getDefault());
	}

	private static TreeDataModel statistic(String name) throws Exception {
		return DataModelAccess.get(StatisticsDataModelGenerator.class, new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class,
				TestServer.find(DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class), name).getObjectID()));
	}
}
