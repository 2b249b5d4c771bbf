package com.calnolio.summa.client.sections.yeartodate;

import com.calnolio.sarah.client.sections.folder.RowFormatableFolderDPSection;

/**
 * Detail panel for the year-to-date folder dimension root. Handles visibility of attribute tab.
 */
public final class YearToDateRootDPSection extends RowFormatableFolderDPSection {

	@Override
	public void activate() {
		super.activate();
		// This can only hide the attribute tab, never show it. A missing flag in the model throws
		// when it is unboxed.
		getAttributableTab().setShow(getAttributableTab().isShow() && !(Boolean) model.get("isFolderWithDisableAttributes"));
	}

}
