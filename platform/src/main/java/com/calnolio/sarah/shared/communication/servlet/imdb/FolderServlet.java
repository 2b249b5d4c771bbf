package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

/**
 * Servlet for folders.
 */
public interface FolderServlet extends PackagedResponseServlet {

	/**
	 * Whether the children of a folder are kept in alphabetical order: switched on, switched off,
	 * or not possible for that folder.
	 */
	enum AlphabeticallySortType {
		SELECTED,
		DESELECTED,
		NOT_SUPPORTED
	}
}
