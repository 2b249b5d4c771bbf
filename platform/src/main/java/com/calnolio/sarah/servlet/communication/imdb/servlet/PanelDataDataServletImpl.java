package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.sarah.database.model.tree.Node;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Hands the values of a detail panel to the node they belong to.
 */
public final class PanelDataDataServletImpl {

	private PanelDataDataServletImpl() {
	}

	/** The node takes the panel's values; keys that are missing leave their value as it is. */
	public static void setPanelData(@NotNull Node node, @NotNull Map<String, Object> panelData) {
		node.setPanelData(panelData);
	}
}
