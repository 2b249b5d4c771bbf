/*
 * Starts a server on a temporary folder for each test, opens a client and reads data models
 * through DataModelAccess. The first test checks that the financial view config model holds a
 * config node, and that the statistics model asked for with the ledger's id reports that id. The
 * second test adds a comment column to the first config node's config, sends the whole config back
 * through FinancialViewServlet and reads it anew. Each read is preceded by a cache clear so that
 * it reaches the server. The finally blocks close the client, clear the cache and stop the server
 * whatever the outcome.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.shared.communication.datamodel.FinancialViewConfigDMG;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialViewServlet;
import com.calnolio.summa.shared.container.financialviewconfig.CommentFinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfigNode;

/**
 * What the account view of the general ledger in "Berichten und Analysieren" reads when it opens on a new model: the
 * user's financial view configs with the model's default one, and the ledger's tree standing for the ledger.
 */
class AccountViewDataModelTest {

	/**
	 * The object id taken for the general ledger. It is passed as the statistics model's parameter
	 * and expected back as that model's id.
	 */
	private static final long GENERAL_LEDGER = 1700L;

	@Test
	void generalLedgerSectionReadsItsViewConfigAndTree(@TempDir Path data) throws Exception {
		String base = TestServer.configure(data, "tester", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "tester", "secret");
			try {
				// Starts from an empty cache so that the models below are built by this server and
				// not carried over from an earlier test.
				DataModelAccess.clear();
				TreeDataModel configs = DataModelAccess.get(FinancialViewConfigDMG.class);
				// getTreeDataNode takes the first node that passes the predicate. assertInstanceOf
				// also fails when none is found and null comes back.
				assertInstanceOf(FinancialViewConfigNode.class,
						configs.getTreeDataNode(node -> node instanceof FinancialViewConfigNode));
				TreeDataModel ledger = DataModelAccess.get(StatisticsDataModelGenerator.class,
						new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, GENERAL_LEDGER));
				assertEquals(GENERAL_LEDGER, ledger.getObjectID());
			} finally {
				ServerConnection.close();
				// Cleared again after closing, so the next test's server never serves models
				// cached from this one.
				DataModelAccess.clear();
			}
		} finally {
			server.stop();
		}
	}

	@Test
	void aCommentColumnWithoutAReferenceIsReadBack(@TempDir Path data) throws Exception {
		String base = TestServer.configure(data, "tester", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "tester", "secret");
			try {
				DataModelAccess.clear();
				// The first config node in the model; the same predicate below finds it again
				// after the update.
				FinancialViewConfigNode view = (FinancialViewConfigNode) DataModelAccess.<TreeDataModel>get(FinancialViewConfigDMG.class)
						.getTreeDataNode(node -> node instanceof FinancialViewConfigNode);
				// a new comment column, as Hinzufügen makes it where no other value column is there to refer to
				FinancialViewConfig config = view.getConfig();
				// Changes only the client's config until updateByContainer sends it. The added
				// default container has no column to refer to, which is the case under test.
				config.getColumnConfigs().add(CommentFinancialViewConfig.getDefaultContainer());
				ServletAccess.get(FinancialViewServlet.class).updateByContainer(view.getObjectID(), config);
				// Clears the cache so that the read below comes from the server's stored config,
				// not from the client's changed one.
				DataModelAccess.clear();
				// 2 is the one column the new model's config already has, plus the comment column
				// added above.
				assertEquals(2, ((FinancialViewConfigNode) DataModelAccess.<TreeDataModel>get(FinancialViewConfigDMG.class)
						.getTreeDataNode(node -> node instanceof FinancialViewConfigNode)).getConfig().getColumnConfigs().size());
			} finally {
				ServerConnection.close();
				DataModelAccess.clear();
			}
		} finally {
			server.stop();
		}
	}
}
