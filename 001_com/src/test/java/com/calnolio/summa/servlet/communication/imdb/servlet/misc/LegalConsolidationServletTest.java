package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.LegalConsolidationTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;

import ln.base_data.text.Name;

/**
 * Konsolidieren through the servlets the client calls (its entries are enabled with FI-Basis and a
 * consolidation module), on a server on a free port: a consolidation circle on the general ledger
 * 1700 under the root 3400, with a consolidation configuration in it, kept across a restart.
 */
class LegalConsolidationServletTest {

	private static final long GENERAL_LEDGER = 1700L;

	@Test
	void setsUpACircleWithAConfigurationKeptAcrossARestart(@TempDir Path data) throws Exception {
		String base = TestServer.configure(data, "tester", "secret");
		long root = SummaKeys.Constants.ObjectIDs.LEGAL_CONSOLIDATION_MANAGER_OID;
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "tester", "secret");
			try {
				TreeDataModel currencies = DataModelAccess.get(Currency2TreeDataModelGenerator.class);
				ServletAccess.get(Currency2PanelServlet.class).createTransactionCurrencies(
						find(currencies.getRoot(), "TransactionCurrencyFolder").getObjectID(), new String[] { "EUR" }, 2, false);
				DataModelAccess.clear();
				currencies = DataModelAccess.get(Currency2TreeDataModelGenerator.class);
				long euro = find(currencies.getRoot(), "EUR").getObjectID();

				LegalConsolidationServlet servlet = ServletAccess.get(LegalConsolidationServlet.class);
				servlet.createConsolidationCircle(Name.safeValueOf("Konzern"), root, GENERAL_LEDGER, euro);
				IdentifiableView circle = servlet.readConsolidationCircles().get(0);
				assertEquals("Konzern", circle.getName());
				Map<String, Object> panel = ServletAccess.get(PanelDataServlet.class).readPanelData(circle.getObjectID());
				assertEquals(euro, ((IdentifiableView) panel.get("transactionCurrency")).getObjectID());
				assertEquals(GENERAL_LEDGER, ((IdentifiableView) panel.get("financialPositionModel")).getObjectID());

				servlet.createAccountConsolidationConfig(ConsolidationMainType.LIABILITIES_CONSOLIDATION, Name.safeValueOf("Schulden"),
						circle.getObjectID());
			} finally {
				ServerConnection.close();
			}
		} finally {
			server.stop();
		}
		server = SummaServer.start(ServerSettings.load());
		try {
			// as a client started anew: no model read before the restart
			DataModelAccess.clear();
			TestServer.open(base, "tester", "secret");
			try {
				TreeDataModel tree = DataModelAccess.get(LegalConsolidationTreeDataModelGenerator.class);
				assertEquals(root, tree.getRoot().getObjectID());
				TreeDataNode circle = find(tree.getRoot(), "Konzern");
				assertEquals(List.of("Schulden"), circle.getChildren().stream().map(TreeDataNode::getName).collect(Collectors.toList()));
			} finally {
				ServerConnection.close();
			}
		} finally {
			server.stop();
		}
	}

	/** The first node below the given one whose name or delegate class ends with the text. */
	private static TreeDataNode find(TreeDataNode node, String text) {
		for (TreeDataNode child : node.getChildren()) {
			if (child.getName().equals(text) || String.valueOf(child.getDelegateClass()).endsWith(text)) {
				return child;
			}
			TreeDataNode found = find(child, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
