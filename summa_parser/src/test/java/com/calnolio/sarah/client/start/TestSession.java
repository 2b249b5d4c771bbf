package com.calnolio.sarah.client.start;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationObserver;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.server.start.TestServer;

/**
 * A server on a free port with the given data folder, and the client logged in to it as the
 * client starts (headless); close logs out, waits for the event thread, forgets the models read
 * and stops the server.
 */
public final class TestSession implements AutoCloseable {

	private final SummaServer server;

	private TestSession(SummaServer server) {
		this.server = server;
	}

	public static TestSession start(Path data) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("summa.server.port", String.valueOf(port));
		System.setProperty("summa.server.data", data.toString());
		System.setProperty("summa.server.user", "tester");
		System.setProperty("summa.server.password", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		URI base = URI.create("http://" + ServerSettings.HOST + ":" + port + "/");
		SummaClient.connect(base, SummaClient.login(base, "tester", "secret".toCharArray()), new String[0]);
		SummaClient.registerApplicationComponents();
		return new TestSession(server);
	}

	/** An observer of a navigation that notes "shown", or the refusal's message, in the list. */
	static NavigationObserver recording(List<String> outcome) {
		return new NavigationObserver() {
			@Override
			public void navigationSucceeded() {
				outcome.add("shown");
			}

			@Override
			public void navigationExceptionOccurred(NavigationException exception) {
				outcome.add(exception.getMessage());
			}
		};
	}

	@Override
	public void close() throws Exception {
		try {
			TestServer.close();
			DataModelAccess.clear();
		} finally {
			server.stop();
		}
	}
}
