package com.calnolio.lisa.report;

import com.calnolio.lisa.useraction.UserActionList;

/**
 * Offers the actions of the popup menu for report cells with links.
 */
@FunctionalInterface
public interface SimpleTableHyperlinkPopupController {

	/**
	 * Adds the actions for the links of the selected cells.
	 *
	 * @param hyperlinks the links of the selected cells
	 */
	void fillUserActionList(UserActionList userActionList, String[] hyperlinks);
}
