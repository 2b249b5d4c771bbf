/*
 * Checks that a subtotal line renamed through its panel is saved, in three trees: organisation
 * elements, a consolidation area's units and an accounting area's business units. The single test
 * first builds each parent and one subtotal under it through the matching servlet. For each
 * subtotal it then writes the panel back with a new plain Name and calcToPrevSubtotal set to true,
 * and reads both values back. Finally it looks the new name up in each of the three tree models.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.group_module;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/** A Summenzeile renamed in its panel (the typed name a plain name) is saved with its box, in Organisationselemente, Konzerne and Buchungskreise. */
class SubTotalRenameTest {

	@Test
	void aRenamedSubTotalIsSavedWithItsBox(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			TreeDataModel organisation = DataModelAccess.get(OrganisationElementDataModelGenerator.class);
			// The organisation subtotal hangs under the Werk unit, which is made with the euro's
			// display currency.
			elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Werk"), false, Map.of(), model.euro().getDisplayCurrencyOID(), 1700L);
			elements.createOrganisationSubTotal(find(organisation, "Werk", TreeDataNode.class).getObjectID(),
					NameAndAttributes.valueOf(Name.valueOf("Summe Werk")), false, Map.of());
			TreeDataModel groupTree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			GroupServlet groups = ServletAccess.get(GroupServlet.class);
			groups.createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern Süd"))), false);
			TreeDataNode group = find(groupTree, "Konzern Süd", TreeDataNode.class);
			// The group node's first child takes the dimension and its second child takes the
			// consolidation area, so the test relies on the group having at least two children in
			// that order.
			groups.createConsolidationDimension(group.getChildren().get(0).getObjectID(), new HashMap<>(Map.of("name", List.of("Dimension Süd"))), false);
			groups.createConsolidationDimensionElement(find(groupTree, "Dimension Süd", TreeDataNode.class).getObjectID(), new HashMap<>(
					Map.of("shouldAssignLegalEntityPartner", false, "name", List.of(new IdentifiableView((NameData) UIName.DE("Holding"), null)))), false);
			// The area is made with the euro as its currency and the Holding element, and the unit
			// subtotal is created directly under the area ID returned here.
			long area = TestServer.createConsolidationArea("tester", (NameData) UIName.DE("KK Süd"), group.getChildren().get(1).getObjectID(),
					model.euro().getObjectID(), find(groupTree, "Holding", TreeDataNode.class).getObjectID());
			// Unit and business unit subtotals take a plain Name and an empty attributeValueMap,
			// while the organisation subtotal above takes NameAndAttributes.
			groups.createConsolidationUnitSubTotal(area, new HashMap<>(Map.of("name", Name.valueOf("Summe KK"), "attributeValueMap", Map.of())), false);
			long accountingArea = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK Süd"), model.euro().getObjectID(), 1700L);
			ServletAccess.get(AccountingAreaServlet.class).createBusinessUnitSubTotal(accountingArea,
					new HashMap<>(Map.of("name", Name.valueOf("Summe BK"), "attributeValueMap", Map.of())), false);
			TreeDataModel accountingTree = DataModelAccess.get(AccountingAreaElementDataModelGenerator.class);

			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// List.of evaluates all three lookups before the loop runs, so each subtotal is found
			// by its old name before any rename.
			for (TreeDataNode subTotal : List.of(find(organisation, "Summe Werk", TreeDataNode.class), find(groupTree, "Summe KK", TreeDataNode.class),
					find(accountingTree, "Summe BK", TreeDataNode.class))) {
				// Each panel is copied and only name and calcToPrevSubtotal change, so all other
				// fields are written back as read.
				Map<String, Object> panel = new HashMap<>(panels.readPanelData(subTotal.getObjectID()));
				panel.put("name", Name.valueOf("Summe Neu"));
				panel.put("calcToPrevSubtotal", true);
				panels.updateByPanelDataIncludingIdentifiableName(subTotal.getObjectID(), panel, false);
				Map<String, Object> saved = panels.readPanelData(subTotal.getObjectID());
				// The saved name is compared through toString, so the stored name has to print as
				// its plain text.
				assertEquals("Summe Neu", saved.get("name").toString());
				assertEquals(true, saved.get("calcToPrevSubtotal"));
			}
			// the open trees show the new names
			find(organisation, "Summe Neu", TreeDataNode.class);
			find(groupTree, "Summe Neu", TreeDataNode.class);
			find(accountingTree, "Summe Neu", TreeDataNode.class);
		});
	}
}
