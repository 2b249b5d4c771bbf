package com.calnolio.summa.servlet.communication.imdb.datamodel.audittrail;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.shared.communication.datamodel.AuditTrailDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AuditTrailPanelServlet;

import ln.base_data.text.Name;

/** The audit trail tree of a time level that the client holds open shows an audit trail made in it. */
class AuditTrailTreeUpdateTest {

	@Test
	void theOpenAuditTrailTreeShowsANewAuditTrail(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			// the trails of the actual time level
			TreeDataModel trails = DataModelAccess.get(AuditTrailDataModelGenerator.class,
					new ObjectDataModelGeneratorParameter(AuditTrailDataModelGenerator.class, 1201L));
			ServletAccess.get(AuditTrailPanelServlet.class).createBusinessEventAuditTrail(Name.valueOf("Audit Trail - Chur"),
					trails.getRoot().getObjectID(), false, false);
			assertNotNull(TestServer.find(trails, "Audit Trail - Chur"));
		});
	}
}
