package com.calnolio.sarah.server.start;

import com.calnolio.healthcheck.plugins.HealthCheckPlugin;
import com.calnolio.healthcheck.plugins.RepeatingHealthCheckPlugin;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * The health path: whether the model is loaded, and per health check plugin its type, version,
 * whether it is enabled and, if so, its data (JSON). A repeating plugin runs at its interval from
 * the start on, and its data is that of its last run (with the run's time); any other plugin's
 * data is generated for the request.
 */
public final class HealthServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final transient ModelKey modelKey;
	private final transient List<HealthCheckPlugin<?>> plugins;
	/** The last run of each repeating plugin: its time and data, or the error it ended with. */
	private final transient Map<HealthCheckPlugin<?>, ObjectNode> lastRuns = new ConcurrentHashMap<>();
	private final transient ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "health check");
		thread.setDaemon(true);
		return thread;
	});

	public HealthServlet(@NotNull ModelKey modelKey, @NotNull List<HealthCheckPlugin<?>> plugins) {
		this.modelKey = modelKey;
		this.plugins = plugins;
		for (HealthCheckPlugin<?> plugin : plugins) {
			if (plugin.isEnabled() && plugin instanceof RepeatingHealthCheckPlugin) {
				RepeatingHealthCheckPlugin<?> repeating = (RepeatingHealthCheckPlugin<?>) plugin;
				scheduler.scheduleAtFixedRate(() -> lastRuns.put(plugin, run(plugin)), repeating.getInitialDelay(),
					repeating.getIntervalMillis(), TimeUnit.MILLISECONDS);
			}
		}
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
				ObjectNode run = plugin instanceof RepeatingHealthCheckPlugin ? lastRuns.get(plugin) : run(plugin);
				if (run != null) {
					entry.setAll(run);
				}
			}
		}
		response.setStatus(up ? HttpServletResponse.SC_OK : HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		response.setContentType("application/json; charset=UTF-8");
		MAPPER.writeValue(response.getOutputStream(), health);
	}

	@Override
	public void destroy() {
		scheduler.shutdownNow();
	}

	@NotNull
	private static ObjectNode run(@NotNull HealthCheckPlugin<?> plugin) {
		ObjectNode run = MAPPER.createObjectNode();
		run.put("time", Instant.now().toString());
		try {
			Optional<?> data = plugin.generateHealthCheckData();
			data.ifPresent(d -> run.set("data", MAPPER.valueToTree(d)));
		} catch (RuntimeException e) {
			run.put("error", String.valueOf(e));
		}
		return run;
	}
}
