/*
 * Four tests, each in a logged-in session, build a consolidation structure through servlets. The
 * structure is an EUR currency, a group made under 4601, a dimension in the group's first child
 * folder, and dimension elements. An area is added through TestServer.createConsolidationArea in
 * the group's second child folder. Every tree model is fetched before the changes, and the new
 * elements are found in it, so the open model must follow the server. The tests check the area's
 * panel values, a unit's individual name after a rename of its element, the partner's holders
 * after a copy, and the cascade when an element is deleted. Two tests back up the model and search
 * the written XML in model.zip.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.group_module;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.ModelStore;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElement;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.ConsolidatableElementServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.delayedexecution.PasteOrganizationElementsParameter;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;
import ln.imdb.string.ModelKey;

/**
 * The consolidation area tree a client holds open shows a group, its dimension element and a consolidation area made
 * in it (the area behind the unit licence check, {@link TestServer#createConsolidationArea}), and the area's panel
 * names its currency, ledger, dimension and the first month of its financial year.
 */
class ConsolidationAreaTreeUpdateTest {

	@Test
	void theOpenTreeShowsANewConsolidationAreaWhosePanelNamesItsCurrencyLedgerAndDimension(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			// The currency comes first because the area needs its object id, found by name and
			// node type in the currency tree.
			ServletAccess.get(Currency2PanelServlet.class).createTransactionCurrencies(1351L, new String[] {"EUR"}, 2, false);
			long euro = find(DataModelAccess.get(Currency2TreeDataModelGenerator.class), "EUR", TransactionCurrencyTreeDataNode.class).getObjectID();
			// Fetched before the group exists; every find on it below checks the open model.
			TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			// the group with its dimension and area folders, a dimension and its element, as the client's dialogs make them
			GroupServlet groups = ServletAccess.get(GroupServlet.class);
			groups.createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern West"))), false);
			TreeDataNode group = find(tree, "Konzern West", TreeDataNode.class);
			// Positional: the group's child 0 serves as its dimension folder and child 1, passed
			// to the area, as its area folder.
			groups.createConsolidationDimension(group.getChildren().get(0).getObjectID(), new HashMap<>(Map.of("name", List.of("Dimension West"))), false);
			// The element's name is given as a view with no object id yet, inside a mutable map of
			// panel values.
			groups.createConsolidationDimensionElement(find(tree, "Dimension West", TreeDataNode.class).getObjectID(), new HashMap<>(
					Map.of("shouldAssignLegalEntityPartner", false, "name", List.of(new IdentifiableView((NameData) UIName.DE("Element West"), null)))), false);
			// Beginn des Wirtschaftsjahrs April, the month passed as ConsolidationAreaElementType passes the year chosen
			long area = TestServer.createConsolidationArea("tester", (NameData) UIName.DE("KK West"), group.getChildren().get(1).getObjectID(), euro,
					find(tree, "Element West", TreeDataNode.class).getObjectID(), DeviantYear.getDeviantYear(4).getFirstMonthOfCalenderYear());

			// The expected id makes sure the node found is the area just made, and its delegate
			// class shows it is a persistent consolidation area.
			assertEquals(PersistentConsolidationArea.class.getName(), find(tree, "KK West", TreeDataNode.class, area).getDelegateClass());
			Map<String, Object> panel = ServletAccess.get(PanelDataServlet.class).readPanelData(area);
			// Panel references come back as IdentifiableView, so ids and names are compared rather
			// than objects.
			assertEquals(euro, ((IdentifiableView) panel.get("DefaultTransactionCurrency")).getObjectID());
			assertEquals(1700L, ((IdentifiableView) panel.get("generalLedger")).getObjectID());
			assertEquals("Dimension West", ((IdentifiableView) panel.get("consolidationDimension")).getNameData().toString());
			// The panel reports 4 for a year built with DeviantYear.getDeviantYear(4), matching
			// the April start in the comment above.
			assertEquals(4, panel.get("firstMonthOfFinancialYear"));
			// written so (a restart's restore refuses the area's unit for want of the licence)
			ModelStore.get(new ModelKey(ServerSettings.load().getModelName())).backup();
			try (ZipFile zip = new ZipFile(data.resolve("model.zip").toFile())) {
				// Reads the whole manager entry as UTF-8 text, so the check is a plain search of
				// the XML.
				String written = new String(zip.getInputStream(zip.getEntry("ConsolidationElementHolderManager.xml")).readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(written.contains("firstMonthOfFinancialYear=\"4\""));
			}
		});
	}

	/**
	 * A unit's name set "individuell" in its panel is kept, the box stays ticked, and a rename of its dimension element
	 * leaves it.
	 */
	@Test
	void aUnitsIndividualNameSurvivesARenameOfItsDimensionElement(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			ServletAccess.get(Currency2PanelServlet.class).createTransactionCurrencies(1351L, new String[] {"EUR"}, 2, false);
			long euro = find(DataModelAccess.get(Currency2TreeDataModelGenerator.class), "EUR", TransactionCurrencyTreeDataNode.class).getObjectID();
			TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			GroupServlet groups = ServletAccess.get(GroupServlet.class);
			groups.createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern Nord"))), false);
			TreeDataNode group = find(tree, "Konzern Nord", TreeDataNode.class);
			groups.createConsolidationDimension(group.getChildren().get(0).getObjectID(), new HashMap<>(Map.of("name", List.of("Dimension Nord"))), false);
			groups.createConsolidationDimensionElement(find(tree, "Dimension Nord", TreeDataNode.class).getObjectID(), new HashMap<>(
					Map.of("shouldAssignLegalEntityPartner", false, "name", List.of(new IdentifiableView((NameData) UIName.DE("Hafen"), null)))), false);
			long element = find(tree, "Hafen", TreeDataNode.class).getObjectID();
			// Made without a month argument; its first child is taken as the area's default unit
			// for the element Hafen.
			TestServer.createConsolidationArea("tester", (NameData) UIName.DE("KK Nord"), group.getChildren().get(1).getObjectID(), euro, element);
			long unit = find(tree, "KK Nord", TreeDataNode.class).getChildren().get(0).getObjectID();
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// Mutable copy: the flag and the name are changed, and the whole map is sent back.
			Map<String, Object> panel = new HashMap<>(panels.readPanelData(unit));
			panel.put("userDefinedProperties", true);
			panel.put("name", UIName.DE("Hafen Nordkai"));
			panels.updateByPanelData(unit, panel);
			// The element's rename is written after the unit's own name, so it must not overwrite
			// that name.
			Map<String, Object> elementPanel = new HashMap<>(panels.readPanelData(element));
			elementPanel.put("name", UIName.DE("Hafen Süd"));
			panels.updateByPanelData(element, elementPanel);
			// Each value is read afresh: the flag must still be true and the name must still be
			// the one set on the unit, not "Hafen Süd".
			assertEquals(List.of(true, "Hafen Nordkai"), List.of(panels.readPanelData(unit).get("userDefinedProperties"), panels.readPanelData(unit).get("name").toString()));
		});
	}

	/** A copy of a dimension element with a partner is among the partner's holders, as the partner writes them. */
	@Test
	void aCopiedDimensionElementIsAHolderOfItsPartner(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			GroupServlet groups = ServletAccess.get(GroupServlet.class);
			groups.createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern Ost"))), false);
			groups.createConsolidationDimension(find(tree, "Konzern Ost", TreeDataNode.class).getChildren().get(0).getObjectID(),
					new HashMap<>(Map.of("name", List.of("Dimension Ost"))), false);
			long dimension = find(tree, "Dimension Ost", TreeDataNode.class).getObjectID();
			groups.createConsolidationDimensionElement(dimension, new HashMap<>(
					Map.of("shouldAssignLegalEntityPartner", false, "name", List.of(new IdentifiableView((NameData) UIName.DE("Werk"), null)))), false);
			// The partner is made on the server for the element Werk and returns its object id.
			long partner = TestServer.createPartner("tester", (NameData) UIName.DE("Partner Werk"), find(tree, "Werk", TreeDataNode.class).getObjectID());
			// Copies Werk into the same dimension. The copy must then be recorded as a holder of
			// Werk's partner.
			ServletAccess.get(ConsolidatableElementServlet.class).createCopyOfElement(
					new PasteOrganizationElementsParameter(dimension, List.of(find(tree, "Werk", TreeDataNode.class).getObjectID()), true));
			// 2 holders: Werk itself and its copy.
			assertEquals(2, ((List<?>) ServletAccess.get(PanelDataServlet.class).readPanelData(partner).get("legalEntityPartnerHolder")).size());
		});
	}

	/**
	 * Löschen of a dimension element a unit refers to (the unit made as the area's creation makes its default unit, behind
	 * the licence check; an organisation element refers to the unit) deletes the unit and its reference with it: the open
	 * tree loses them, and the model is written without them. The element of the area's default unit is refused with the
	 * area's name, as the area vetoes its default unit.
	 */
	@Test
	void deletingADimensionElementDeletesTheUnitReferringToIt(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			ServletAccess.get(Currency2PanelServlet.class).createTransactionCurrencies(1351L, new String[] {"EUR"}, 2, false);
			// The whole node is kept, not just its id, because its display currency id is needed
			// for the organisation element below.
			TransactionCurrencyTreeDataNode euro = find(DataModelAccess.get(Currency2TreeDataModelGenerator.class), "EUR", TransactionCurrencyTreeDataNode.class);
			TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			GroupServlet groups = ServletAccess.get(GroupServlet.class);
			groups.createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern US"))), false);
			TreeDataNode group = find(tree, "Konzern US", TreeDataNode.class);
			groups.createConsolidationDimension(group.getChildren().get(0).getObjectID(), new HashMap<>(Map.of("name", List.of("Gesellschaften"))), false);
			// US Holding becomes the element of the area's default unit, and US K the element of
			// the extra unit made below.
			for (String name : List.of("US Holding", "US K")) {
				groups.createConsolidationDimensionElement(find(tree, "Gesellschaften", TreeDataNode.class).getObjectID(), new HashMap<>(
						Map.of("shouldAssignLegalEntityPartner", false, "name", List.of(new IdentifiableView((NameData) UIName.DE(name), null)))), false);
			}
			long area = TestServer.createConsolidationArea("tester", (NameData) UIName.DE("KK US"), group.getChildren().get(1).getObjectID(), euro.getObjectID(),
					find(tree, "US Holding", TreeDataNode.class).getObjectID());
			long element = find(tree, "US K", TreeDataNode.class).getObjectID();
			// Builds the extra unit directly in a server write, named after US K and placed under
			// the area. Its object id is returned for the reference below.
			long unit = TestServer.write("tester", "unit behind the licence check", () -> {
				PersistentConsolidationDimensionElement target = IdentifiableManager.current().getIdentifiable(element);
				PersistentConsolidationUnit made = new PersistentConsolidationUnit(target.getNameData(), true, target);
				made.getChildParentSupport().setParent(IdentifiableManager.current().getIdentifiable(area));
				return made.getObjectID();
			});
			// an organisation element referring to the unit
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			// 1453L is the parent of the new consolidation group and 1700L its ledger.
			elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Konzern"), false, Map.of(), euro.getDisplayCurrencyOID(), 1700L);
			TreeDataModel organisation = DataModelAccess.get(OrganisationElementDataModelGenerator.class);
			// The organisation element now refers to the unit, so deleting the element must reach
			// this reference too.
			elements.createNewReferences(TestServer.find(organisation, "Konzern").getObjectID(), List.of(unit));
			// The delete must return an empty set, with no exception.
			assertEquals(Set.of(), ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(element)));
			// TestServer.find returns null when no node bears the name, so these checks show the
			// element and the reference to the unit are gone from both open trees.
			assertNull(TestServer.find(tree, "US K"));
			assertNull(TestServer.find(organisation, "US K"));
			// Only the default unit is left under the area.
			assertEquals(List.of("US Holding"), find(tree, "KK US", TreeDataNode.class).getChildren().stream().map(node -> node.getName().toString()).toList());
			long holding = find(tree, "US Holding", TreeDataNode.class).getObjectID();
			// The default unit's element is refused, and the message must name the area KK US.
			assertTrue(assertThrows(ServerAccessException.class, () -> ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(holding))).getMessage().contains("KK US"));
			// written without them (a restart's restore refuses the area's unit for want of the licence)
			ModelStore.get(new ModelKey(ServerSettings.load().getModelName())).backup();
			try (ZipFile zip = new ZipFile(data.resolve("model.zip").toFile())) {
				String written = new String(zip.getInputStream(zip.getEntry("ConsolidationElementHolderManager.xml")).readAllBytes(), StandardCharsets.UTF_8);
				// Checks for the text "US Holding", for the absence of "US K", and for the absence
				// of the deleted element's id as a quoted attribute value: an id of 5000, for
				// example, means searching for "5000" with its quotes.
				assertTrue(written.contains("US Holding") && !written.contains("US K") && !written.contains("\"" + element + "\""));
			}
		});
	}
}
