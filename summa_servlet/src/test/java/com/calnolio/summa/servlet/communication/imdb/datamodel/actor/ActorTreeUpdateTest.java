package com.calnolio.summa.servlet.communication.imdb.datamodel.actor;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.base.collection.tree.RTree;
import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

/**
 * The session's actor trees of the plan levels and accounting areas hold the model's elements in its order after
 * deletes and inserts, one and several at once, while filtered trees of them are open (as Datenebenen and Belege open
 * them; plan levels and areas made behind their licence checks), and a client opened afterwards gets them by its first calls.
 */
class ActorTreeUpdateTest {

	@Test
	void theActorTreesFollowDeletesAndInsertsWithFilteredTreesOpen(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			TreeDataModel levels = DataModelAccess.get(TimeLevelFilteredDelegatingTreeDataModelGenerator.class);
			TreeDataModel areas = DataModelAccess.get(AccountingAreaFilteredDelegatingTreeDataModelGenerator.class);
			ServletAccess.get(Currency2PanelServlet.class).createTransactionCurrencies(1351L, new String[] {"EUR"}, 2, false);
			long euro = find(DataModelAccess.get(Currency2TreeDataModelGenerator.class), "EUR", TransactionCurrencyTreeDataNode.class).getObjectID();
			MonthRange year = new MonthRange(Month.create(TestServer.YEAR, 1), Month.create(TestServer.YEAR, 12));
			for (String name : List.of("Mitte", "Zeta", "Alpha")) {
				TestServer.createPlanningTimeLevel("tester", name, year);
			}
			for (String name : List.of("BK1", "BK2", "BK3")) {
				TestServer.createAccountingArea("tester", (NameData) UIName.DE(name), euro, 1700L);
			}
			FiBasisActorApi api = FiBasisActorApi.of(FiBasisActorApi.ADDRESS.withRemoteStageAlias("LNFOS"));
			assertEquals(oids(levels), oids(api.dataLevelApi().dataLevelTree().value(), levels));
			assertEquals(oids(areas), oids(api.reportingEntityApi().reportingEntityTree().value(), areas));
			TreeEditServlet edit = ServletAccess.get(TreeEditServlet.class);
			edit.deleteObjects(List.of(find(levels, "Zeta", TreeDataNode.class).getObjectID()));
			TestServer.createPlanningTimeLevel("tester", "Beta", year);
			edit.deleteObjects(List.of(find(levels, "Mitte", TreeDataNode.class).getObjectID(), find(levels, "Alpha", TreeDataNode.class).getObjectID()));
			edit.deleteObjects(List.of(find(areas, "BK2", TreeDataNode.class).getObjectID()));
			edit.deleteObjects(List.of(find(areas, "BK1", TreeDataNode.class).getObjectID(), find(areas, "BK3", TreeDataNode.class).getObjectID()));
			TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK4"), euro, 1700L);
			// the open trees list what is left, the actual level first
			assertEquals(List.of("Beta", "BK4"), List.of(find(levels, "", TreeDataNode.class).getChildren().get(1).getName().toString(),
					find(areas, "", TreeDataNode.class).getChildren().get(0).getName().toString()));
			assertEquals(oids(levels), oids(api.dataLevelApi().dataLevelTree().value(), levels));
			assertEquals(oids(areas), oids(api.reportingEntityApi().reportingEntityTree().value(), areas));
			// clients opened afterwards, with no tree open, get the same by their first calls (the trees are set in the actor)
			List<Long> levelOIDs = oids(levels);
			List<Long> areaOIDs = oids(areas);
			for (int client = 0; client < 5; client++) {
				TestServer.open(base, "tester", "secret");
				assertEquals(levelOIDs, oids(api.dataLevelApi().dataLevelTree().value(), levels));
				assertEquals(areaOIDs, oids(api.reportingEntityApi().reportingEntityTree().value(), areas));
			}
		});
	}

	/** The object ids of the children of the open tree's root, once the changes the server sent are applied. */
	private static List<Long> oids(TreeDataModel model) throws Exception {
		return find(model, "", TreeDataNode.class).getChildren().stream().map(TreeDataNode::getObjectID).toList();
	}

	/** The object ids of the children of the actor tree's node for the open tree's root, read by the client's actor call. */
	private static List<Long> oids(RTree<NamedRef> tree, TreeDataModel model) {
		return tree.nodes().stream().filter(node -> node.payload().oid() == model.getRoot().getObjectID()).findFirst().orElseThrow()
				.rChildren().stream().map(node -> node.payload().oid()).toList();
	}
}
