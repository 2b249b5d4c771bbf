/*
 * Builds a connection node in a logged-in test server, puts JDBC settings with a user name and a
 * password into its panel data, and reads it through the RQL read message into a ResponseWriter.
 * It first asserts that the connection RQL manager's licence check throws in this installation. It
 * then checks that the first response row carries the user name and has no password key.
 */
package com.calnolio.summa.servlet.communication.rql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.jdbc.JDBCConnectionContainer;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.database.model.ConnectionNode;
import com.calnolio.summa.database.model.connection.rql.ConnectionRQLManager;
import com.calnolio.summa.database.model.connection.rql._message._ConnectionRQLCapable;
import com.calnolio.summa.shared.NodeIDs;

import ln.base_data.Data;

import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

/**
 * The RQL read of a connection (behind its licence check) gives its JDBC settings, but not the stored database password.
 */
class ConnectionReadTest {

	@Test
	void aConnectionIsReadWithoutItsPassword(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TestServer.write("tester", "RQL read behind the licence check", () -> {
				// The licence module is absent here, so the check throws; the node's read below is
				// then called directly.
				assertThrows(IllegalUserActionException.class, ConnectionRQLManager.INSTANCE::checkLicenseModule);
				ConnectionNode node = (ConnectionNode) NodeMetaInfo.getNodeMetaInfo(NodeIDs.CONNECTION_NODE).createNode();
				Map<String, Object> panelData = node.getPanelData();
				panelData.put("jdbc_connection_node", new JDBCConnectionContainer(null,
						new JDBCDatabaseConfig("org.postgresql.Driver", "jdbc:postgresql://localhost/fibu", "fibu", "geheim")));
				// The settings reach the node only through setPanelData, so the read below sees
				// the container put into the map above.
				node.setPanelData(panelData);
				ResponseWriter response = new ResponseWriter();
				node.read(new _ConnectionRQLCapable.Read(response));
				Map<String, Data> row = response.getRows().get(0);
				assertEquals("fibu", String.valueOf(row.get("userName")));
				// The failure message prints whatever the row holds under password, so a leak
				// shows that value in the report.
				assertFalse(row.containsKey("password"), String.valueOf(row.get("password")));
				// The write block must return a value, so it ends with 0L.
				return 0L;
			});
		});
	}
}
