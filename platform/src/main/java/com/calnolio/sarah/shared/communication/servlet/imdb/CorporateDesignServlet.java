/*
 * A single read call under servlet key 4019 that lists the TrueType fonts of the corporate design
 * as identifiable views.
 */
package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.List;

/**
 * Resources of the corporate design.
 */
@Servlet(4019)
public interface CorporateDesignServlet extends PackagedResponseServlet {

	/**
	 * Takes no argument; each font comes back as an IdentifiableView, not as font data.
	 */
	@Read @MethodKey(40146)
	List<IdentifiableView> readTrueTypeFonts() throws ServerAccessException;
}
