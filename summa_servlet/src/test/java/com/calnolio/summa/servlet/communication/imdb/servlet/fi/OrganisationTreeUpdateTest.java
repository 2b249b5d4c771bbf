/*
 * Checks that the organisation tree follows changes made through the organisation servlets. Each
 * test logs in, creates a BookingModel and builds consolidation groups. Nodes are looked up by
 * name with TestServer.find, and their children are compared by name through names(), so an entry
 * listed twice shows up as a duplicate. The first test compares an open tree with one rebuilt
 * after DataModelAccess.clear(). The second references an area holding a group and a unit. The
 * third registers a listener on a group and renames its child.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.fi;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.AccountingAreaModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementRepairServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

/** An open organisation tree follows new units and references, each listed once; a pasted area shows a group's Kostenstelle once. */
class OrganisationTreeUpdateTest {

	@Test
	void openTreeListsEachNewUnitAndReferenceOnce(@TempDir Path data) throws Throwable {
		// configure returns the base URL that runLoggedIn logs in to.
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			// Fetched before any change, so the assertions below check that this same open model
			// was updated in place.
			TreeDataModel organisation = DataModelAccess.get(OrganisationElementDataModelGenerator.class);
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			long display = model.euro().getDisplayCurrencyOID();
			// Konzern is created under 1453L, which is passed as it stands; its child groups below
			// use Konzern's own object ID as their parent.
			elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Konzern"), false, Map.of(), display, 1700L);
			TreeDataNode group = find(organisation, "Konzern");
			elements.createConsolidationGroup(group.getObjectID(), (NameData) UIName.DE("Nord GmbH"), false, Map.of(), display, 1700L);
			elements.createConsolidationGroup(group.getObjectID(), (NameData) UIName.DE("Tochter"), false, Map.of(), display, 1700L);
			// Adds the area as a reference under Tochter, so it must then appear as Tochter's only
			// child.
			elements.createNewReferences(find(organisation, "Tochter").getObjectID(), List.of(area));
			// the open tree lists the new unit and the new reference once, as a tree read afresh does
			assertEquals(List.of("Nord GmbH", "Tochter"), names(find(organisation, "Konzern")));
			assertEquals(List.of("BK1"), names(find(organisation, "Tochter")));
			// Clearing drops the cached models, so the next get builds the tree afresh for the
			// comparison.
			DataModelAccess.clear();
			assertEquals(List.of("BK1"), names(find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "Tochter")));
		});
	}

	/**
	 * A Buchungskreis holding a Kostenstellengruppe with a Kostenstelle (made as their creation makes them behind the licence check),
	 * pasted as reference: the group shows its Kostenstelle once, and the repair lists nothing.
	 */
	@Test
	void aPastedAreaShowsTheKostenstelleOfItsGroupOnce(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Fjord Handel"), model.euro().getObjectID(), 1700L);
			// The group is created first and passed as the unit's parent, with null as the group's
			// own last argument. The callable's return value is not used.
			TestServer.write("tester", "a Kostenstellengruppe with a Kostenstelle behind the licence check", () -> {
				AccountingArea fjord = IdentifiableManager.current().getIdentifiable(area);
				AccountingAreaModuleFactory.createBusinessUnit((NameData) UIName.DE("KS Fjord Tromsoe"), false, fjord,
						AccountingAreaModuleFactory.createBusinessUnitGroup((NameData) UIName.DE("Gruppe Fjord Nord"), false, fjord, null));
				return area;
			});
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Tochter"), false, Map.of(), model.euro().getDisplayCurrencyOID(), 1700L);
			elements.createNewReferences(find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "Tochter").getObjectID(), List.of(area));
			// Read from a freshly fetched model; exactly one child means the Kostenstelle is shown
			// once under its group.
			assertEquals(List.of("KS Fjord Tromsoe"), names(find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "Gruppe Fjord Nord")));
			// A row count of 0 means the repair run, called with false and PresentationType.NONE,
			// lists no rows for this tree.
			assertEquals(0, ServletAccess.get(OrganisationElementRepairServlet.class).executeWritingRepair(false, PresentationType.NONE).getRowCount());
		});
	}

	/** A renamed Tochter tells the listeners of its group Konzern, the next step of its parent chain, that it changed. */
	@Test
	void aRenamedElementTellsItsParentChain(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			TreeDataModel organisation = DataModelAccess.get(OrganisationElementDataModelGenerator.class);
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			long display = model.euro().getDisplayCurrencyOID();
			elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Konzern"), false, Map.of(), display, 1700L);
			long group = find(organisation, "Konzern").getObjectID();
			elements.createConsolidationGroup(group, (NameData) UIName.DE("Tochter"), false, Map.of(), display, 1700L);
			long child = find(organisation, "Tochter").getObjectID();
			// Collects every subject passed to subjectChanged, in the order the notifications
			// arrive.
			List<PersistentListenerSubject> changed = new ArrayList<>();
			PersistentListener listener = new PersistentListener() {
				@Override
				public void register(ListenerRegistrationHelper helper) {
					// Registers only on Konzern, so a change of Tochter can reach this listener
					// only through its parent chain.
					helper.register(IdentifiableManager.current().getIdentifiable(group));
				}

				@Override
				public void subjectKilled(PersistentListenerSubject subject) {
				}

				@Override
				public void subjectChanged(PersistentListenerSubject subject) {
					changed.add(subject);
				}
			};
			// Registered in its own write before the rename, so the listener is in place when the
			// rename is made.
			TestServer.write("tester", "a listener of Konzern", () -> {
				IdentifiableDependencyManager.current().update(listener);
				return group;
			});
			TestServer.write("tester", "Tochter renamed", () -> {
				((OrganisationElement) IdentifiableManager.current().getIdentifiable(child)).setName((NameData) UIName.DE("Tochter Nord"), true);
				return child;
			});
			// Exactly one notification, naming Konzern: a repeated or additional notification
			// makes the list differ.
			assertEquals(List.of(group), changed.stream().map(subject -> ((Identifiable) subject).getObjectID()).toList());
		});
	}

	/**
	 * Returns the display names of the node's direct children, in the order the node holds them.
	 */
	private static List<String> names(TreeDataNode node) {
		return node.getChildren().stream().map(child -> child.getName().toString()).toList();
	}
}
