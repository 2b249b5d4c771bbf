/*
 * Starts the server on a temporary data folder and calls its action endpoint with an HTTP Basic
 * Authorization header, with a session cookie, or with no user at all. Each call is checked for
 * its status code and plain-text body. The first test starts and stops the server itself in try
 * and finally; the second hands its checks to TestServer.run.
 */
package com.calnolio.summa.servlet.web.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.server.start.TestServer;

class ActionJettyServletTest {

	@Test
	void readsCommentsAsTheUserOfTheAuthorizationOrTheSession(@TempDir Path data) throws Exception {
		String base = TestServer.configure(data, "tester", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		// All three requests of this test use this same readComments URL; only the way the user is
		// given changes.
		String comments = base + "action/?action=readComments&database=summa&category=Comment";
		try {
			// the user with all permissions may see the comments, logged in by the Authorization header ...
			HttpURLConnection basic = basic(comments);
			assertEquals(200, basic.getResponseCode());
			// A successful answer begins with the header field CommentID followed by a tab.
			assertTrue(read(basic.getInputStream()).startsWith("CommentID\t"));

			// ... or by the cookie of a session
			String sessionID = read(TestServer.login(base, "tester", "secret").getInputStream()).trim();
			HttpURLConnection cookie = (HttpURLConnection) new URL(comments).openConnection();
			cookie.setRequestProperty("Cookie", "SESSIONID=" + sessionID);
			assertEquals(200, cookie.getResponseCode());
			assertTrue(read(cookie.getInputStream()).startsWith("CommentID\t"));

			// without a user the request is refused with the reason
			HttpURLConnection anonymous = (HttpURLConnection) new URL(comments).openConnection();
			// No Authorization header and no cookie are set on this connection.
			assertEquals(401, anonymous.getResponseCode());
			// For error codes the body is read from the error stream, since
			// HttpURLConnection.getInputStream throws on them.
			assertEquals("Es wurde kein Benutzername angegeben.", read(anonymous.getErrorStream()));
		} finally {
			server.stop();
		}
	}

	@Test
	void answersAWrongActionAndAnUnknownDatabaseWithItsOwnErrors(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.run(() -> {
			HttpURLConnection wrongAction = basic(base + "action/?action=readNothing&database=summa");
			// A wrong action and an unknown database each get their own status, 400 and 404, with
			// their own message.
			assertEquals(400, wrongAction.getResponseCode());
			assertEquals("Unbekannte Aktion 'readNothing'!", read(wrongAction.getErrorStream()));

			HttpURLConnection unknownDatabase = basic(base + "action/?action=readComments&database=elsewhere&category=Comment");
			assertEquals(404, unknownDatabase.getResponseCode());
			assertEquals("Die Datenbank 'elsewhere' existiert nicht!", read(unknownDatabase.getErrorStream()));
		});
	}

	private static HttpURLConnection basic(String url) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		// The header value is Basic followed by the Base64 of tester:secret in UTF-8.
		http.setRequestProperty("Authorization",
			"Basic " + Base64.getEncoder().encodeToString("tester:secret".getBytes(StandardCharsets.UTF_8)));
		return http;
	}

	private static String read(InputStream in) throws Exception {
		// The stream is closed once it has been read, whether reading succeeds or fails.
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
