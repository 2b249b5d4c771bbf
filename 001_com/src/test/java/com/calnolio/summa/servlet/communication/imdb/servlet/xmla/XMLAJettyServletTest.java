package com.calnolio.summa.servlet.communication.imdb.servlet.xmla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.summa.shared.biintegration.CubeType;
import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.biintegration.FinancialCubeContainer;
import com.calnolio.summa.shared.biintegration.FinancialDimensionSubsetContainer;
import com.calnolio.summa.shared.communication.servlet.imdb.BIIntegrationManagerServlet;

import ln.base_data.text.Name;

class XMLAJettyServletTest {

	/** The folders of the dimension subsets, cubes and virtual databases, which every model has. */
	private static final long DIMENSION_ROOT = 4110L;
	private static final long CUBE_ROOT = 4120L;
	private static final long VIRTUAL_DATABASE_ROOT = 4130L;
	private static final String CATALOG = "<Properties><PropertyList><Catalog>Konzern</Catalog></PropertyList></Properties>";

	@Test
	void discoversTheCubeOfAVirtualDatabaseAndExecutesMdxOnIt(@TempDir Path data) throws Exception {
		String base = TestServer.configure(data, "tester", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "tester", "secret");
			try {
				// a virtual database with a cube of a dimension subset for each of its columns, made as the client does
				BIIntegrationManagerServlet bi = ServletAccess.get(BIIntegrationManagerServlet.class);
				PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
				TreeEditServlet tree = ServletAccess.get(TreeEditServlet.class);
				bi.createFinancialViewCube(CUBE_ROOT, Name.valueOf("Bilanz"), CubeType.VIEW);
				long cube = tree.readChildrenList(CUBE_ROOT).get(0).getObjectID();
				Map<String, Object> cubePanel = new HashMap<>(panels.readPanelData(cube));
				List<FinancialDimensionSubsetContainer> dimensions = new ArrayList<>();
				for (Object column : (List<?>) cubePanel.get("dimensionList")) {
					DimensionType type = ((FinancialDimensionSubsetContainer) column).getDimensionType();
					bi.createFinancialDimensionSubset(DIMENSION_ROOT, Name.valueOf(type.name()), type);
					dimensions.add(bi.readFinancialDimensionSubsetContainers(type).get(0));
				}
				cubePanel.put("dimensionList", dimensions);
				panels.updateByPanelData(cube, cubePanel);
				bi.createVirtualDatabase(VIRTUAL_DATABASE_ROOT, Name.valueOf("Konzern"));
				long database = tree.readChildrenList(VIRTUAL_DATABASE_ROOT).get(0).getObjectID();
				Map<String, Object> databasePanel = new HashMap<>(panels.readPanelData(database));
				databasePanel.put("cubeList", List.of(new FinancialCubeContainer(Name.valueOf("Bilanz"), "", cube, CubeType.VIEW, null)));
				panels.updateByPanelData(database, databasePanel);
			} finally {
				ServerConnection.close();
			}

			HttpURLConnection discover = xmla(base, "Discover", "<Discover xmlns=\"urn:schemas-microsoft-com:xml-analysis\">"
				+ "<RequestType>MDSCHEMA_CUBES</RequestType><Restrictions/>" + CATALOG + "</Discover>");
			assertEquals(200, discover.getResponseCode());
			assertTrue(read(discover.getInputStream()).contains("<CUBE_NAME>Bilanz</CUBE_NAME>"));

			HttpURLConnection execute = xmla(base, "Execute", "<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><Command>"
				+ "<Statement>SELECT [Measures].Members ON COLUMNS FROM [Bilanz]</Statement></Command>" + CATALOG + "</Execute>");
			assertEquals(200, execute.getResponseCode());
			String answer = read(execute.getInputStream());
			assertTrue(answer.contains("<CubeName>Bilanz</CubeName>") && answer.contains("<UName>[Measures].[Value]</UName>"));

			// a wrong statement is answered with the XMLA fault
			HttpURLConnection wrong = xmla(base, "Execute", "<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><Command>"
				+ "<Statement>SELEKT FROM [Bilanz]</Statement></Command>" + CATALOG + "</Execute>");
			assertEquals(500, wrong.getResponseCode());
			assertTrue(read(wrong.getErrorStream()).contains("<faultstring>MDX syntax error"));
		} finally {
			server.stop();
		}
	}

	private static HttpURLConnection xmla(String base, String action, String body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(base + "xmla/database=summa").openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("SOAPAction", "urn:schemas-microsoft-com:xml-analysis:" + action);
		http.setRequestProperty("Authorization",
			"Basic " + Base64.getEncoder().encodeToString("tester:secret".getBytes(StandardCharsets.UTF_8)));
		try (OutputStream out = http.getOutputStream()) {
			out.write(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
				+ "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		return http;
	}

	private static String read(InputStream in) throws Exception {
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
