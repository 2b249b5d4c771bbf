/*
 * Checks that DISCOVER_ACCOUNT_MAPPINGS against a new model returns a rowset with its schema but
 * no rows. The test starts the server itself and stops it in a finally block. It opens a client
 * connection only long enough to create the virtual database the request runs in, then posts the
 * SOAP Discover over HTTP with Basic credentials. Sending no Catalog property means the request
 * relies on the one virtual database the model holds.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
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
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.shared.communication.servlet.imdb.BIIntegrationManagerServlet;

import ln.base_data.text.Name;

class DiscoverAccountAssignmentsRequestTest {

	@Test
	void aNewModelAnswersWithoutAssignments(@TempDir Path data) throws Exception {
		String base = TestServer.configure(data, "tester", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			// the catalog the request runs in: a virtual database, made as the client does
			TestServer.open(base, "tester", "secret");
			try {
				// 4130 is the same folder the XMLA servlet test uses for virtual databases.
				ServletAccess.get(BIIntegrationManagerServlet.class).createVirtualDatabase(4130L, Name.valueOf("Konzern"));
			} finally {
				ServerConnection.close();
			}

			HttpURLConnection http = (HttpURLConnection) new URL(base + "xmla/database=summa").openConnection();
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("SOAPAction", "urn:schemas-microsoft-com:xml-analysis:Discover");
			http.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("tester:secret".getBytes(StandardCharsets.UTF_8)));
			try (OutputStream out = http.getOutputStream()) {
				out.write(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<Discover xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><RequestType>DISCOVER_ACCOUNT_MAPPINGS</RequestType>"
					+ "<Restrictions/><Properties/></Discover></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
			}
			assertEquals(200, http.getResponseCode());
			String answer = read(http.getInputStream());
			// MAPPING_TABLE_OID shows the schema was sent, and the absence of any <row> shows a
			// fresh model holds no assignments.
			assertTrue(answer.contains("MAPPING_TABLE_OID") && !answer.contains("<row>"), answer);
		} finally {
			// Stopping in finally frees the server even when an assertion fails.
			server.stop();
		}
	}

	private static String read(InputStream in) throws Exception {
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
