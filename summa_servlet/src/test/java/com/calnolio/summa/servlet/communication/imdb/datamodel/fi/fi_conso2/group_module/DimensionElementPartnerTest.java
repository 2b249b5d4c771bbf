/*
 * Drives the consolidation group and partner servlets on a logged-in test server, giving each test
 * its own temporary data folder. The first two tests build a group, a dimension and elements
 * through GroupServlet and look the new nodes up by name in the consolidation area tree. They then
 * read a panel through PanelDataServlet, change a copy of it and write it back, and assert what
 * the server kept. Partners and partner groups are made behind the licence check, through
 * TestServer or the module factory. madeBehindTheCheck finds such an element after the refused
 * call, and holders lists the elements a partner is assigned to.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.group_module;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.LegalEntityPartnerManager;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.LegalEntityPartnerModuleFactory;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

/**
 * A consolidation dimension element with a partner takes no second one from another partner's panel; its own panel
 * keeps the Währung and the Partner chosen there. A partner group is deleted with the partners it holds.
 */
class DimensionElementPartnerTest {

	/**
	 * Two elements under one dimension each get their own partner. Partner Nord's panel is then
	 * written naming both elements as holders, which would give Element Süd a second partner. The
	 * server refuses with its message, and the holder list read back still contains only north.
	 */
	@Test
	void aSecondPartnerOfADimensionElementIsRefused(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			GroupServlet groups = ServletAccess.get(GroupServlet.class);
			// The dimension is created under the first child of the new group node, so this relies
			// on the order in which the tree lists that group's children.
			groups.createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern Süd"))), false);
			groups.createConsolidationDimension(find(tree, "Konzern Süd", TreeDataNode.class).getChildren().get(0).getObjectID(),
					new HashMap<>(Map.of("name", List.of("Dimension Süd"))), false);
			// Both elements are created with shouldAssignLegalEntityPartner set to false; their
			// partners are made separately below through TestServer.createPartner.
			for (String name : List.of("Element Süd", "Element Nord")) {
				groups.createConsolidationDimensionElement(find(tree, "Dimension Süd", TreeDataNode.class).getObjectID(), new HashMap<>(
						Map.of("shouldAssignLegalEntityPartner", false, "name", List.of(new IdentifiableView((NameData) UIName.DE(name), null)))), false);
			}
			// Lookups run after the creation calls so the tree model holds the new nodes. The
			// element names are distinct, so each lookup by name is unambiguous.
			long south = find(tree, "Element Süd", TreeDataNode.class).getObjectID();
			long north = find(tree, "Element Nord", TreeDataNode.class).getObjectID();
			// user-defined partners of the elements (behind the licence check); the panel of the second assigns the first element too
			TestServer.createPartner("tester", (NameData) UIName.DE("Partner Süd"), south);
			long partner = TestServer.createPartner("tester", (NameData) UIName.DE("Partner Nord"), north);
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// The read panel is copied into a new map and only the holder key is replaced, so
			// every other field is written back exactly as read.
			Map<String, Object> panel = new HashMap<>(panels.readPanelData(partner));
			panel.put("legalEntityPartnerHolder", List.of(new IdentifiableView(north), new IdentifiableView(south)));
			ServerAccessException refused = assertThrows(ServerAccessException.class, () -> panels.updateByPanelData(partner, panel));
			assertEquals("Einem Konsolidierungsdimensionselement darf höchstens ein Partner zugeordnet werden!", refused.getMessage());
			// The refused update leaves the stored holders as they were: a single entry, the north
			// element.
			assertEquals(List.of(north), ((List<?>) panels.readPanelData(partner).get("legalEntityPartnerHolder")).stream()
					.map(view -> ((IdentifiableView) view).getObjectID()).toList());
		});
	}

	/**
	 * Tochter Ems starts with Partner Ems, and a second partner is made for the organisation unit
	 * Werk. The element's panel then sets the euro as its default transaction currency and Partner
	 * Werk as its single partner. Both values must read back, and the partners' holder lists must
	 * follow the change.
	 */
	@Test
	void theElementsPanelKeepsTheCurrencyAndPartnerChosen(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			GroupServlet groups = ServletAccess.get(GroupServlet.class);
			groups.createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern Nord"))), false);
			groups.createConsolidationDimension(find(tree, "Konzern Nord", TreeDataNode.class).getChildren().get(0).getObjectID(),
					new HashMap<>(Map.of("name", List.of("Dimension Nord"))), false);
			groups.createConsolidationDimensionElement(find(tree, "Dimension Nord", TreeDataNode.class).getObjectID(), new HashMap<>(
					Map.of("shouldAssignLegalEntityPartner", false, "name", List.of(new IdentifiableView((NameData) UIName.DE("Tochter Ems"), null)))), false);
			long ems = find(tree, "Tochter Ems", TreeDataNode.class).getObjectID();
			// former is the partner first assigned to Ems; it is expected to lose Ems once another
			// partner is chosen in the element's panel.
			long former = TestServer.createPartner("tester", (NameData) UIName.DE("Partner Ems"), ems);
			// Werk is made as an organisation unit with the euro's display currency, and chosen is
			// the partner created for it.
			ServletAccess.get(OrganisationElementManagerServlet.class).createConsolidationGroup(1453L, (NameData) UIName.DE("Werk"), false, Map.of(),
					model.euro().getDisplayCurrencyOID(), 1700L);
			long chosen = TestServer.createPartner("tester", (NameData) UIName.DE("Partner Werk"),
					find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "Werk", TreeDataNode.class).getObjectID());

			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			Map<String, Object> panel = new HashMap<>(panels.readPanelData(ems));
			panel.put("DefaultTransactionCurrency", model.euro());
			panel.put("singleLegalEntityPartner", new IdentifiableView(chosen));
			panels.updateByPanelDataIncludingIdentifiableName(ems, panel, false);
			Map<String, Object> saved = panels.readPanelData(ems);
			assertEquals(model.euro().getObjectID(), ((IdentifiableView) saved.get("DefaultTransactionCurrency")).getObjectID());
			assertEquals(chosen, ((IdentifiableView) saved.get("singleLegalEntityPartner")).getObjectID());
			// the partners' holders follow, as they are written and restored
			assertEquals(List.of(), holders(panels, former));
			assertTrue(holders(panels, chosen).contains(ems));
		});
	}

	/**
	 * The group and its two partners are made in one write as the tester, with the partners hung
	 * under the group and the group under the partner root. Deleting only the group must remove
	 * all three.
	 */
	@Test
	void aPartnerGroupIsDeletedWithThePartnersItHolds(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			// the group and its partners are made behind the licence check, which refuses them once they are made
			List<Long> made = new ArrayList<>();
			// made collects the group ID first and then the two partner IDs, in creation order.
			TestServer.write("tester", "partner group behind the licence check", () -> {
				LegalEntityPartnerElement group = madeBehindTheCheck("Gruppe Ost",
						() -> LegalEntityPartnerModuleFactory.createLegalEntityPartnerGroup((NameData) UIName.DE("Gruppe Ost"), false, null));
				// Parenting is done by hand after each factory call, so that deleting the group
				// can reach both partners.
				group.setParent(LegalEntityPartnerManager.getCurrent().getRoot());
				made.add(group.getObjectID());
				for (String name : List.of("Partner Ost", "Partner West")) {
					LegalEntityPartnerElement partner = madeBehindTheCheck(name,
							() -> LegalEntityPartnerModuleFactory.createLegalEntityPartnerItem((NameData) UIName.DE(name), false, null));
					partner.setParent(group);
					made.add(partner.getObjectID());
				}
				return 0L;
			});
			// made.get(0) is the group. The empty set returned by deleteObjects is expected, and
			// afterwards none of the three IDs may still resolve, so the count must be 0.
			assertEquals(Set.of(), ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(made.get(0))));
			assertEquals(0L, TestServer.write("tester", "partners left", () -> made.stream()
					.filter(oid -> IdentifiableManager.current().getIdentifiableOptional(oid).isPresent()).count()));
		});
	}

	/**
	 * Runs the factory call, which must throw IllegalUserActionException, and then finds the
	 * element it left behind. It scans all identifiables for a LegalEntityPartnerElement whose
	 * name data equals the German UI name. The first match is returned, and orElseThrow fails the
	 * test when there is none.
	 */
	private static LegalEntityPartnerElement madeBehindTheCheck(String name, Runnable make) {
		assertThrows(IllegalUserActionException.class, make::run);
		return (LegalEntityPartnerElement) IdentifiableManager.current().getAllIdentifiables().stream()
				.filter(element -> element instanceof LegalEntityPartnerElement && element.getNameData().equals(UIName.DE(name))).findFirst().orElseThrow();
	}

	/**
	 * Reads the partner's panel and maps its legalEntityPartnerHolder list to object IDs, keeping
	 * the panel's order.
	 */
	private static List<Long> holders(PanelDataServlet panels, long partner) throws Exception {
		return ((List<?>) panels.readPanelData(partner).get("legalEntityPartnerHolder")).stream()
				.map(view -> ((IdentifiableView) view).getObjectID()).toList();
	}
}
