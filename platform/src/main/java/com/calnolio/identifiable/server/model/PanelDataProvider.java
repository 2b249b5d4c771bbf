package com.calnolio.identifiable.server.model;

import java.util.Map;

/**
 * Gives the data its detail panel shows, by key.
 */
public interface PanelDataProvider {

	Map<String, Object> getPanelData();
}
