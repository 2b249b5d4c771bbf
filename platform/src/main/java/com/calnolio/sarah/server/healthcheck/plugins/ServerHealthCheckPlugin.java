package com.calnolio.sarah.server.healthcheck.plugins;

import com.calnolio.healthcheck.plugins.HealthCheckPlugin;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A health check plugin running on the server, sending its data as JSON.
 */
public interface ServerHealthCheckPlugin extends HealthCheckPlugin<JsonNode> {
}
