package com.calnolio.sarah.server.start;

import com.calnolio.healthcheck.plugins.HealthCheckPlugin;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * The health path: whether the model is loaded, and per health check plugin its type, version,
 * whether it is enabled and, if so, its current data (JSON).
 */
public final class HealthServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final transient ModelKey modelKey;
	private final transient List<HealthCheckPlugin<?>> plugins;

	public HealthServlet(@NotNull ModelKey modelKey, @NotNull List<HealthCheckPlugin<?>> plugins) {
		this.modelKey = modelKey;
		this.plugins = plugins;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		boolean up = IMDBManager.instance().existsDatabase(modelKey);
		ObjectNode health = MAPPER.createObjectNode();
		health.put("status", up ? "UP" : "DOWN");
		health.put("model", modelKey.toString());
		ArrayNode list = health.putArray("plugins");
		for (HealthCheckPlugin<?> plugin : plugins) {
			ObjectNode entry = list.addObject();
			entry.put("type", plugin.getType());
			entry.put("version", plugin.getVersion());
			entry.put("enabled", plugin.isEnabled());
			if (plugin.isEnabled()) {
				try {
					Optional<?> data = plugin.generateHealthCheckData();
					data.ifPresent(d -> entry.set("data", MAPPER.valueToTree(d)));
				} catch (RuntimeException e) {
					entry.put("error", String.valueOf(e));
				}
			}
		}
		response.setStatus(up ? HttpServletResponse.SC_OK : HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		response.setContentType("application/json; charset=UTF-8");
		MAPPER.writeValue(response.getOutputStream(), health);
	}
}
