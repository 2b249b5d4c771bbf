/*
 * Checks the translation update function in two cases, each called through update(). An unknown
 * feature branch must answer with a not-found message. A known branch key must answer OK with a
 * FILEKEY attribute, and the server's fileshare path must serve a ZIP file under that key. The
 * server is started after configure and stopped in the finally block.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.buildprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.web.soap.WebServiceRequest;
import com.calnolio.lisa.web.soap.WebServiceResponse;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.server.start.TestServer;

import ln.imdb.string.ModelKey;
import ln.xml.LNElement;

/**
 * The service is offered only under a licence this server doesn't have, so its function is called
 * directly, in a write access on the model as the service runs it.
 */
class SourceCodeTranslationWebServiceTest {

	@Test
	void reportsAnUnknownFeatureAndSharesTheBundleOfAKnownBranch(@TempDir Path data) throws Exception {
		// The returned base URL is the one the download below is built on, as base + "fileshare/"
		// + key.
		String base = TestServer.configure(data, "tester", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			WebServiceResponse unknown = update("feature/abc");
			// message() yields an empty string when the answer has no Message child, so a missing
			// message fails this assertion instead of throwing.
			assertTrue(message(unknown).contains("The feature abc could not be found."));

			// a Jira issue needs no lookup: its (empty) bundle is shared under the answer's key
			WebServiceResponse known = update("feature/ABC-1");
			assertEquals(WebServiceResponse.STATUS_OK, known.getStatus());
			// FILEKEY is the key the bundle is shared under, and the fileshare path takes it as
			// its last segment.
			String key = known.getXMLElement().getAttribute("FILEKEY");
			HttpURLConnection download = (HttpURLConnection) new URL(base + "fileshare/" + key).openConnection();
			assertEquals(200, download.getResponseCode());
			try (InputStream in = download.getInputStream()) {
				byte[] zip = in.readAllBytes();
				// A ZIP archive starts with the bytes 'P' 'K'; the length check keeps the two
				// index reads within the array.
				assertTrue(zip.length > 1 && zip[0] == 'P' && zip[1] == 'K');
			}
		} finally {
			// Runs even when an assertion fails, so the server is stopped on every path out of the
			// test.
			server.stop();
		}
	}

	/**
	 * Builds a Request element with realm and function attributes and one Parameter child carrying
	 * branchKey. It then runs service.execute inside a write access for user "tester", on the
	 * executor of the base model keyed "summa".
	 */
	private static WebServiceResponse update(String branchKey) throws Exception {
		LNElement element = new LNElement("Request");
		element.setAttribute(WebServiceRequest.REALM_ATTRIBUTE, "buildprocess.translation");
		element.setAttribute(WebServiceRequest.FUNCTION_ATTRIBUTE, "sourceCodeTranslationUpdate");
		LNElement parameter = new LNElement("Parameter");
		parameter.setAttribute("branchKey", branchKey);
		element.addChild(parameter);
		WebServiceRequest request = new WebServiceRequest(element);
		SourceCodeTranslationWebService service = new SourceCodeTranslationWebService();
		// The executor returns Object, so the result is cast back to the response the callable
		// produced.
		return (WebServiceResponse) IMDBManager.instance().getBaseIMDB(new ModelKey("summa")).getDatabaseAccessExecutor()
			.execute(SarahWriteAccess.createSarahWriteAccess("tester", "translation", (Callable<Object>) () -> service.execute(request)));
	}

	/**
	 * Returns the text of the answer's Message child, or an empty string when there is none.
	 */
	private static String message(WebServiceResponse response) {
		LNElement message = response.getXMLElement().getChild("Message");
		return message == null ? "" : message.getText();
	}
}
