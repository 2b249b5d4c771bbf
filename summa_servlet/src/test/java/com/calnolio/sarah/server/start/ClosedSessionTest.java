/*
 * Tests against a test server that closing a client connection ends that client's part in the
 * server's shared state. Each test logs in, lets a first client build models or take a lock,
 * closes it with ServerConnection.close and opens a second client as the same user. The second
 * client must then be able to save the actual time level and lock the object the first one locked
 * and never unlocked.
 */
package com.calnolio.sarah.server.start;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelPanelServlet;
import com.calnolio.summa.shared.delayedexecution.UpdateTimeLevelParameter;

import ln.base_data.text.Name;

/**
 * The data models of a client that was closed no longer follow the model: another client still saves a time level,
 * whose change they would otherwise build again for the session that is gone. Its locks are released.
 */
class ClosedSessionTest {

	@Test
	void aClosedClientsModelsDontHinderAnothersSave(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			DataModelAccess.clear();
			// Makes the first client build a time-level data model that follows the model.
			DataModelAccess.get(TimeLevelFilteredDelegatingTreeDataModelGenerator.class);
			ServerConnection.close();
			// Cleared again so the second client starts without the first client's cached models.
			DataModelAccess.clear();

			TestServer.open(base, "tester", "secret");
			long actual = SummaKeys.Constants.TimeLevelStatus.ACTUAL_TIME_LEVEL_OID;
			TimeLevelPanelServlet levels = ServletAccess.get(TimeLevelPanelServlet.class);
			// The month range is written back unchanged, so only the name differs after the save.
			MonthRange range = (MonthRange) levels.readPanelData(actual).get("monthRange");
			levels.updateTimeLevel(new UpdateTimeLevelParameter(actual, Name.valueOf("Ist-Daten"), false, null, Map.of(),
					LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(range), false, false));
			// The save must have gone through and stored the new name.
			assertEquals("Ist-Daten", levels.readPanelData(actual).get("name").toString());
		});
	}

	@Test
	void aClosedClientsLocksAreReleased(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			long actual = SummaKeys.Constants.TimeLevelStatus.ACTUAL_TIME_LEVEL_OID;
			new Lock().lockObject(actual);
			// The connection is closed while the lock is still held.
			ServerConnection.close();

			TestServer.open(base, "tester", "secret");
			assertDoesNotThrow(() -> new Lock().lockObject(actual));
		});
	}
}
