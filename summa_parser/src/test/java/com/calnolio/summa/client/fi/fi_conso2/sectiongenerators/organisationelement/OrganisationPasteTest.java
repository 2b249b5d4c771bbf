/*
 * Drives a test server session through the organisation tree. It books an amount into one
 * accounting area, builds two groups under Konzern and a folder under the same root as Konzern,
 * and attaches the area to Tochter. It then checks which targets the popup's selection accepts for
 * a cut node, and that the paste action carries the paste keystroke. Finally it sends the copy
 * request the paste action would send and reads Gruppe Nord's value back through the values
 * servlet. Private controller and selection methods are reached by reflection, so renaming them
 * breaks this test only at run time.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidatableElementMetaDataPopupController;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.ConsolidatableElementServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.delayedexecution.PasteOrganizationElementsParameter;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

/** Einfügen (and its Ctrl+V) in Organisationselemente, behind the FI-Basis check that disables the section's actions here. */
class OrganisationPasteTest {

	@Test
	void aCutUnitIsPastedIntoAGroupAndTakesItsValuesThere(@TempDir Path data) throws Exception {
		// The session is opened in try-with-resources, so the test server is closed even when an
		// assertion fails.
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			// The id returned for the new area is what both the booking and the later reference
			// from Tochter use.
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			model.book(area, model.expense(), model.revenue(), 10000);
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			long display = model.euro().getDisplayCurrencyOID();
			elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Konzern"), false, Map.of(), display, 1700L);
			// The model is read anew so that the just-created Konzern can be found by its name;
			// its id becomes the parent of the next two groups.
			long group = find(organisation(), "Konzern").getObjectID();
			elements.createConsolidationGroup(group, (NameData) UIName.DE("Gruppe Nord"), false, Map.of(), display, 1700L);
			elements.createConsolidationGroup(group, (NameData) UIName.DE("Tochter"), false, Map.of(), display, 1700L);
			// Attaching the booked area to Tochter is what gives Tochter the 4711 value that must
			// later show under its new parent.
			elements.createNewReferences(find(organisation(), "Tochter").getObjectID(), List.of(area));
			elements.createConsolidatableHierarchyFolder(1453L, (NameData) UIName.DE("Region West"), false, Map.of());
			// A single fresh read after all creations serves the lookups below, so every node
			// compared comes from the same tree.
			TreeDataModel organisation = organisation();
			TreeDataNode north = find(organisation, "Gruppe Nord");
			TreeDataNode daughter = find(organisation, "Tochter");

			// Ausschneiden on Tochter: Einfügen (Ctrl+V) is offered on Gruppe Nord, not on Tochter itself; the selection is asked as
			// isPasteActionEnabled asks it for the clipboard's node (the target first), which a headless test has no clipboard for
			OrganisationElementMetaDataPopupController popup = new OrganisationElementMetaDataPopupController(null, null);
			TreeDataNode west = find(organisation, "Region West");
			assertTrue(pastable(popup, north, daughter));
			assertTrue(pastable(popup, west, daughter));
			// A group may be pasted under a group or under a folder, but the folder is refused
			// under a group.
			assertFalse(pastable(popup, north, west));
			// Pasting a node onto itself is refused.
			assertFalse(pastable(popup, daughter.getParent(), daughter.getParent()));
			Method paste = AbstractConsolidatableElementMetaDataPopupController.class.getDeclaredMethod("createPasteUserAction", TreeDataNode.class, boolean.class);
			paste.setAccessible(true);
			// createPasteUserAction is declared in the abstract controller, hence the reflective
			// call; only its accelerator is checked here.
			assertEquals(LNKeyStroke.PASTE, ((UserAction) paste.invoke(popup, north, true)).getAccelerator());

			// the paste as the action sends it: Tochter's 100.00 on 4711 shows in Gruppe Nord
			assertEquals(0L, endOf4711(model, north.getObjectID()));
			// Before this call Gruppe Nord holds nothing, so any value read afterwards can only
			// come from Tochter.
			ServletAccess.get(ConsolidatableElementServlet.class).createCopyOfElement(new PasteOrganizationElementsParameter(north.getObjectID(),
					List.of(daughter.getObjectID()), false));
			// The tree is read again after the paste, and the Tochter found by name must now hang
			// under Gruppe Nord.
			assertEquals(north.getObjectID(), find(organisation(), "Tochter").getParent().getObjectID());
			// 10000 equals the amount booked against the expense account, now summed into Gruppe
			// Nord.
			assertEquals(10000L, endOf4711(model, north.getObjectID()));
		}
	}

	/** Whether the popup's selection of the target lets the cut node be pasted there. */
	private static boolean pastable(OrganisationElementMetaDataPopupController popup, TreeDataNode target, TreeDataNode node) throws Exception {
		// The cell is built from the target's full path to the root in column 0, as a click on
		// that row would give.
		LNTreeTableCell cell = new LNTreeTableCell(new TreePath(target.getPathToRoot()), 0);
		Method select = AbstractConsolidatableElementMetaDataPopupController.class.getDeclaredMethod("createUserActionSelection", LNTreeTableContext.class);
		select.setAccessible(true);
		// The selection is created exactly as the popup creates it for a click, so the
		// controller's own wiring is what gets tested.
		TreeDataNodeSelection selection = (TreeDataNodeSelection) select.invoke(popup, new LNTreeTableContext(null, new LNTreeTableSelection(cell), cell, null));
		Method isPastable = TreeDataNodeSelection.class.getDeclaredMethod("isPastable", TreeDataNode.class, TreeDataNode.class, byte.class);
		isPastable.setAccessible(true);
		// PASTE_CUT selects the cut case; the target goes in as the selection's node and as the
		// first argument.
		return (Boolean) isPastable.invoke(selection, target, node, TreeDataNodeSelection.PASTE_CUT);
	}

	private static TreeDataModel organisation() throws Exception {
		// Each call fetches the model again, so callers needing the state after a servlet call
		// must call it again.
		return DataModelAccess.get(OrganisationElementDataModelGenerator.class);
	}

	/** 4711's January end value in the element, in euro over all transaction types. */
	private static long endOf4711(TestServer.BookingModel model, long element) throws Exception {
		// Only the consolidatable element varies between calls; the account is the model's expense
		// account and every other dimension is fixed.
		AccountValueKey key = AccountValueKey.create(new AccountValueKey.ParameterHolder().setValueHolderOID(model.expense().getObjectID())
				.setConsolidatableOID(element).setTimeLevelOID(1201L).setValuationLevelOID(model.valuationLevel().getObjectID())
				.setTransactionCurrencyOID(1355L).setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID()).setYearToDateOID(4001L)
				.setLegalEntityPartnerValueProviderOID(4203L).setTransactionTypeOIDs(-9999L));
		// Exactly one key is read, so its row is at index 0; GET_END takes the end value of
		// January in the test year.
		return ServletAccess.get(ValuesServlet.class).readValues(List.of(key)).getValue(0)
				.getValue(com.calnolio.lisa.time.Month.create(TestServer.YEAR, 1), ValueArray.GET_END);
	}
}
