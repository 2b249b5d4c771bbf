/*
 * Checks on a running server that the lock on the settings object is given back after each way of
 * leaving its dialog. A first Lock takes the object and releases everything it holds. A second
 * Lock then takes it and saves a change through PanelDataServlet under that lock. A third, fresh
 * Lock must still be able to take the object. The finally block closes the connection and stops
 * the server even when an assertion fails.
 */
package com.calnolio.sarah.server.start;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;

/**
 * The settings of the delayed execution are locked while their dialog is open; once it is left with OK or Abbrechen,
 * they can be locked again.
 */
class DialogLockReleaseTest {

	private static final long SETTINGS = 3807L;

	@Test
	void theSettingsCanBeLockedAgainAfterTheDialog(@TempDir Path data) throws Exception {
		String base = TestServer.configure(data, "admin", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "admin", "secret");
			Lock cancelled = new Lock();
			cancelled.lockObject(SETTINGS);
			cancelled.unlockAllObjects();

			Lock committed = new Lock();
			assertDoesNotThrow(() -> committed.lockObject(SETTINGS));
			// The save is passed the lock that holds the object, as on the OK path; the last step
			// shows the object is free again after it.
			ServletAccess.get(PanelDataServlet.class, committed, true).updateByPanelData(SETTINGS, Map.of("delayedExecutionEnabled", true));

			assertDoesNotThrow(() -> new Lock().lockObject(SETTINGS));
		} finally {
			ServerConnection.close();
			server.stop();
		}
	}
}
