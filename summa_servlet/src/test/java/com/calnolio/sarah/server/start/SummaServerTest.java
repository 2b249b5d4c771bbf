package com.calnolio.sarah.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.StateServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelServlet;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class SummaServerTest {

	/** The root folder of the time levels, which every model has. */
	private static final long TIME_LEVEL_ROOT = 1202L;

	@Test
	void servesHealthLoginAndServletsAndKeepsTheModel(@TempDir Path data) throws Exception {
		String base = TestServer.configure(data, "tester", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		int iterations;
		int rowFormat;
		try {
			HttpURLConnection health = (HttpURLConnection) new URL(base + "health").openConnection();
			assertEquals(200, health.getResponseCode());
			JsonNode answer = new ObjectMapper().readTree(health.getInputStream());
			assertEquals("UP", answer.get("status").asText());
			assertTrue(answer.get("plugins").isArray());

			assertEquals(401, TestServer.login(base, "tester", "wrong").getResponseCode());

			TestServer.open(base, "tester", "secret");
			try {
				// a fresh model has no time levels; a setting written through the servlet is read back from the model
				assertTrue(ServletAccess.get(TimeLevelServlet.class).readAllPlanningTimeLevelOIDs().isEmpty());
				StateServlet state = ServletAccess.get(StateServlet.class);
				iterations = state.readNumberOfIterations() + 3;
				state.updateNumberOfIterations(iterations);
				assertEquals(iterations, state.readNumberOfIterations());

				// a detail panel's values are written and read back through the panel data servlet
				PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
				rowFormat = (Integer) panels.readPanelData(TIME_LEVEL_ROOT).get("rowFormatID") + 1;
				panels.updateByPanelData(TIME_LEVEL_ROOT, Map.of("rowFormatID", rowFormat));
				assertEquals(rowFormat, panels.readPanelData(TIME_LEVEL_ROOT).get("rowFormatID"));
				assertThrows(ServerAccessException.class, () -> panels.readPanelData(-1L));
			} finally {
				ServerConnection.close();
			}
		} finally {
			server.stop();
		}
		// the model and its user are kept in the data folder across a restart
		server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "tester", "secret");
			try {
				assertEquals(iterations, ServletAccess.get(StateServlet.class).readNumberOfIterations());
				assertEquals(rowFormat, ServletAccess.get(PanelDataServlet.class).readPanelData(TIME_LEVEL_ROOT).get("rowFormatID"));
			} finally {
				ServerConnection.close();
			}
		} finally {
			server.stop();
		}
	}
}
