package com.calnolio.sarah.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.calnolio.sarah.client.communication.framework.ServerConnection;

/**
 * The settings of a server on a free port with the given data folder and first user, and the login to it
 * as the client logs in.
 */
public final class TestServer {

	private TestServer() {
	}

	/** Sets a free port, the data folder and the first user for the next server start; returns the server's base URL. */
	public static String configure(Path data, String user, String password) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("summa.server.port", String.valueOf(port));
		System.setProperty("summa.server.data", data.toString());
		System.setProperty("summa.server.user", user);
		System.setProperty("summa.server.password", password);
		return "http://" + ServerSettings.HOST + ":" + port + "/";
	}

	/** Logs the user in and opens the client's connection with the session. */
	public static void open(String base, String user, String password) throws Exception {
		HttpURLConnection login = login(base, user, password);
		assertEquals(200, login.getResponseCode());
		String sessionID;
		try (InputStream in = login.getInputStream()) {
			sessionID = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
		assertFalse(sessionID.isEmpty());
		ServerConnection.open(URI.create(base), sessionID);
	}

	/** The server's answer to the login of the user, whose body is the session or the reason of a refusal. */
	public static HttpURLConnection login(String base, String user, String password) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(base + "login").openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		String form = "user=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
		try (OutputStream out = http.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return http;
	}
}
