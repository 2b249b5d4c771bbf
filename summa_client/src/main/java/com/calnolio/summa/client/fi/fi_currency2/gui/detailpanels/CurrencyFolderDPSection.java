package com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.sections.folder.RowFormatableFolderDPSection;

/**
 * Folder detail panel for currencies. Some folders force a single name line and/or disable attributes.
 */
public class CurrencyFolderDPSection extends RowFormatableFolderDPSection {

	public CurrencyFolderDPSection() {
	}

	@Override
	public void activate() {
		// The superclass sets the tab's show state first; this only narrows it, so the attribute
		// tab is never switched on here. The model must hold a non-null Boolean under that key.
		super.activate();
		// Disable attribute tab for sub folders of certain folders
		getAttributableTab().setShow(getAttributableTab().isShow() && !((Boolean)model.get("isFolderWithDisableAttributes")));
	}

	/**
	 * False for a null node, otherwise true only for the three fixed object ids.
	 */
	protected boolean forceSingleNameLine(final TreeDataNode _node) {
		// fixed folder oids that always use a single name line
		return _node != null && 
			(_node.getObjectID() == 1350 || _node.getObjectID() == 1351 ||
			_node.getObjectID() == 1324);
	}
}

// vim: set ts=4 sw=4:
