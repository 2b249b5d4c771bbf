package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Reads and writes the values a detail panel shows for an object, as a map from attribute
 * name to value.
 */
@Servlet(4004)
public interface PanelDataServlet extends PackagedResponseServlet {

	@Read @MethodKey(40030) @NotNull
	Map<String, Object> readPanelData(long objectID) throws ServerAccessException;

	/** Writes the given values; values not in the map stay as they are. */
	@Update @MethodKey(40031)
	void updateByPanelData(long objectID, @NotNull Map<String, Object> panelData) throws ServerAccessException;

	/**
	 * Writes the given values including the object's name; with replace the values not in the
	 * map are reset.
	 */
	@Update @MethodKey(40032)
	void updateByPanelDataIncludingIdentifiableName(long objectID, @NotNull Map<String, Object> panelData, boolean replace)
			throws ServerAccessException;
}
