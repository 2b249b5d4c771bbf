package com.calnolio.summa.servlet.communication.imdb.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.shared.communication.datamodel.FinancialViewConfigDMG;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfigNode;

/**
 * What the account view of the general ledger in "Berichten und Analysieren" reads when it opens on a new model: the
 * user's financial view configs with the model's default one, and the ledger's tree standing for the ledger.
 */
class AccountViewDataModelTest {

	private static final long GENERAL_LEDGER = 1700L;

	@Test
	void generalLedgerSectionReadsItsViewConfigAndTree(@TempDir Path data) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("summa.server.port", String.valueOf(port));
		System.setProperty("summa.server.data", data.toString());
		System.setProperty("summa.server.user", "tester");
		System.setProperty("summa.server.password", "secret");
		String base = "http://" + ServerSettings.HOST + ":" + port + "/";
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			HttpURLConnection login = (HttpURLConnection) new URL(base + "login").openConnection();
			login.setRequestMethod("POST");
			login.setDoOutput(true);
			try (OutputStream out = login.getOutputStream()) {
				out.write("user=tester&password=secret".getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = login.getInputStream()) {
				ServerConnection.open(URI.create(base), new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
			}
			try {
				DataModelAccess.clear();
				TreeDataModel configs = DataModelAccess.get(FinancialViewConfigDMG.class);
				assertInstanceOf(FinancialViewConfigNode.class,
						configs.getTreeDataNode(node -> node instanceof FinancialViewConfigNode));
				TreeDataModel ledger = DataModelAccess.get(StatisticsDataModelGenerator.class,
						new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, GENERAL_LEDGER));
				assertEquals(GENERAL_LEDGER, ledger.getObjectID());
			} finally {
				ServerConnection.close();
				DataModelAccess.clear();
			}
		} finally {
			server.stop();
		}
	}
}
