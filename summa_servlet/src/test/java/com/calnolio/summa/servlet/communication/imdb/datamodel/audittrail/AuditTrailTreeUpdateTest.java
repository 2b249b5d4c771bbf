/*
 * Two tests in a logged-in session, both on the audit trail model of the actual time level 1201.
 * The first creates a trail under the model's root and finds it in the model it already holds. The
 * second makes a consolidation group and a trail, then puts the group into the trail's panel data
 * under "consolidationAreaFolders". It writes the panel back, reads it again and compares object
 * ids.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.audittrail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.shared.communication.datamodel.AuditTrailDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.AuditTrailPanelServlet;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;

/** The audit trail tree of a time level that the client holds open shows an audit trail made in it. */
class AuditTrailTreeUpdateTest {

	@Test
	void theOpenAuditTrailTreeShowsANewAuditTrail(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			// the trails of the actual time level
			TreeDataModel trails = DataModelAccess.get(AuditTrailDataModelGenerator.class,
					new ObjectDataModelGeneratorParameter(AuditTrailDataModelGenerator.class, 1201L));
			// The new trail's parent is the open model's root, given by its object id.
			ServletAccess.get(AuditTrailPanelServlet.class).createBusinessEventAuditTrail(Name.valueOf("Audit Trail - Chur"),
					trails.getRoot().getObjectID(), false, false);
			assertNotNull(TestServer.find(trails, "Audit Trail - Chur"));
		});
	}

	@Test
	void aGroupChosenForTheTrailStaysChosen(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			// 4601L is the parent the group is made under. The map is a mutable copy of the panel
			// values.
			ServletAccess.get(GroupServlet.class).createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern Ost"))), false);
			TreeDataNode group = TestServer.find(DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class), "Konzern Ost", TreeDataNode.class);
			TreeDataModel trails = DataModelAccess.get(AuditTrailDataModelGenerator.class,
					new ObjectDataModelGeneratorParameter(AuditTrailDataModelGenerator.class, 1201L));
			ServletAccess.get(AuditTrailPanelServlet.class).createBusinessEventAuditTrail(Name.valueOf("Audit Trail - Ost"),
					trails.getRoot().getObjectID(), false, false);
			// Found in the model held since before the creation, so this also relies on the open
			// tree being updated.
			long trail = TestServer.find(trails, "Audit Trail - Ost").getObjectID();
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// A mutable copy of the panel values; the changed map is sent back whole by
			// updateByPanelData.
			Map<String, Object> panel = new HashMap<>(panels.readPanelData(trail));
			panel.put("consolidationAreaFolders", List.of(group));
			panels.updateByPanelData(trail, panel);
			List<?> folders = (List<?>) panels.readPanelData(trail).get("consolidationAreaFolders");
			// The list read back is cast element by element to IdentifiableView, and only object
			// ids are compared. A single id means the group was kept and nothing else was added.
			assertEquals(List.of(group.getObjectID()), folders.stream().map(f -> ((IdentifiableView) f).getObjectID()).toList());
		});
	}
}
