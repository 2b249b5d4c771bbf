package com.calnolio.summa.servlet.communication.imdb.servlet.xmla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.summa.shared.communication.servlet.imdb.BIIntegrationManagerServlet;

import ln.base_data.text.Name;

class XMLAJettyServletTest {

	/** The folder of the virtual databases, which every model has. */
	private static final long VIRTUAL_DATABASE_ROOT = 4130L;

	@Test
	void discoversTheVirtualDatabasesAndExecutesMdx(@TempDir Path data) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("summa.server.port", String.valueOf(port));
		System.setProperty("summa.server.data", data.toString());
		System.setProperty("summa.server.user", "tester");
		System.setProperty("summa.server.password", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		String base = "http://" + ServerSettings.HOST + ":" + port + "/";
		try {
			// a virtual database is created as the client does
			HttpURLConnection login = (HttpURLConnection) new URL(base + "login").openConnection();
			login.setRequestMethod("POST");
			login.setDoOutput(true);
			try (OutputStream out = login.getOutputStream()) {
				out.write("user=tester&password=secret".getBytes(StandardCharsets.UTF_8));
			}
			ServerConnection.open(URI.create(base), read(login.getInputStream()).trim());
			try {
				ServletAccess.get(BIIntegrationManagerServlet.class).createVirtualDatabase(VIRTUAL_DATABASE_ROOT, Name.valueOf("Konzern"));
			} finally {
				ServerConnection.close();
			}

			HttpURLConnection discover = xmla(base, "Discover", "<Discover xmlns=\"urn:schemas-microsoft-com:xml-analysis\">"
				+ "<RequestType>DBSCHEMA_CATALOGS</RequestType><Restrictions/><Properties/></Discover>");
			assertEquals(200, discover.getResponseCode());
			assertTrue(read(discover.getInputStream()).contains("<CATALOG_NAME>Konzern</CATALOG_NAME>"));

			HttpURLConnection execute = xmla(base, "Execute", "<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><Command>"
				+ "<Statement>SELECT [CATALOG_NAME] FROM $system.DBSCHEMA_CATALOGS</Statement></Command>"
				+ "<Properties><PropertyList><Catalog>Konzern</Catalog></PropertyList></Properties></Execute>");
			assertEquals(200, execute.getResponseCode());
			String answer = read(execute.getInputStream());
			assertTrue(answer.contains("ExecuteResponse") && answer.contains("<CATALOG_NAME>Konzern</CATALOG_NAME>"));

			// a cube the catalog doesn't have is answered with the XMLA fault
			HttpURLConnection wrong = xmla(base, "Execute", "<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><Command>"
				+ "<Statement>SELECT FROM [Bilanz]</Statement></Command>"
				+ "<Properties><PropertyList><Catalog>Konzern</Catalog></PropertyList></Properties></Execute>");
			assertEquals(500, wrong.getResponseCode());
			assertTrue(read(wrong.getErrorStream()).contains("<faultstring>cube Bilanz not found!</faultstring>"));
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
