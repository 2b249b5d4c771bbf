package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_conso2.accountingarea_module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

/**
 * Consolidation accounting areas made through the servlet as the client's dialog calls it (the client offers them
 * with the consolidation 1 module): with the same first month of the financial year, one on the Hauptbuch and one
 * without a chosen ledger. The open client's tree shows them, and the data folder keeps their month and ledger.
 */
class ConsolidationAccountingAreaTest {

	@Test
	void areasWithTheSameFirstMonthAndWithoutLedgerAreWrittenToTheDataFolder(@TempDir Path data) throws Exception {
		String base = TestServer.configure(data, "tester", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "tester", "secret");
			TreeDataModel currencies = DataModelAccess.get(Currency2TreeDataModelGenerator.class);
			ServletAccess.get(Currency2PanelServlet.class).createTransactionCurrencies(1351L, new String[] {"EUR"}, 2, false);
			TreeDataModel areas = DataModelAccess.get(AccountingAreaElementDataModelGenerator.class);
			AccountingAreaServlet servlet = ServletAccess.get(AccountingAreaServlet.class);
			for (String name : new String[] {"KBK Hauptbuch", "KBK ohne Hauptbuch"}) {
				Map<String, Object> dialog = new HashMap<>();
				dialog.put("name", List.of(name));
				dialog.put("DefaultTransactionCurrency", nodes(currencies).stream()
						.filter(node -> node instanceof TransactionCurrencyTreeDataNode && node.getName().toString().contains("EUR")).findFirst().orElseThrow());
				dialog.put("generalLedger", name.endsWith("ohne Hauptbuch") ? null : new IdentifiableView(1700L));
				dialog.put("firstMonthOfFinancialYear", 4);
				servlet.createConsolidationAccountingArea(1401L, dialog, false);
			}
			assertEquals(List.of("KBK Hauptbuch", "KBK ohne Hauptbuch"), nodes(areas).stream().filter(AccountingAreaTreeDataNode.class::isInstance)
					.map(node -> node.getName().toString()).toList());
		} finally {
			ServerConnection.close();
			server.stop();
			DataModelAccess.clear();
		}
		Map<String, String> written = new TreeMap<>();
		try (ZipFile zip = new ZipFile(data.resolve("model.zip").toFile());
				InputStream in = zip.getInputStream(zip.getEntry("ConsolidationManager.xml"))) {
			NodeList children = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("Child");
			for (int i = 0; i < children.getLength(); i++) {
				Element child = (Element) children.item(i);
				written.put(child.getAttribute("name"), child.getAttribute("firstMonthOfFinancialYear") + " " + child.getAttribute("generalLedgerOID"));
			}
		}
		assertEquals(Map.of("KBK Hauptbuch", "4 1700", "KBK ohne Hauptbuch", "4 1700"), written);
	}

	/** The nodes of the tree, once the changes the server sent are applied. */
	private static List<TreeDataNode> nodes(TreeDataModel model) throws Exception {
		ServletAccess.get(AccountingAreaServlet.class).readConsolidatableCategoryReport();
		SwingUtilities.invokeAndWait(() -> { });
		List<TreeDataNode> nodes = new ArrayList<>(List.of(model.getRoot()));
		for (int i = 0; i < nodes.size(); i++) {
			nodes.addAll(nodes.get(i).getChildren());
		}
		return nodes;
	}
}
