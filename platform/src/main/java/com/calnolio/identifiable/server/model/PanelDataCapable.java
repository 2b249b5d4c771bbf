package com.calnolio.identifiable.server.model;

import java.util.Map;

/**
 * Takes the data its detail panel edited, by key.
 */
public interface PanelDataCapable {

	void setPanelData(Map<String, Object> panelData);
}
