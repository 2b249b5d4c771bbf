package com.calnolio.sarah.client.period;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.sarah.client.tree.TreeSectionDetailPanelController;

import java.util.List;

/**
 * The detail panel of the accounting years: a chosen year's name and months.
 */
public class DeviantYearDetailPanelController extends TreeSectionDetailPanelController {

	public DeviantYearDetailPanelController() {
		super(-1L);
	}

	/** A year gets its own section (the root none). */
	@Override
	public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object object) {
		return object instanceof TreeDataNode && !(object instanceof FolderTreeDataNode) ? List.of(DeviantYearDPSection.class)
				: super.getCurrentDPSectionClassList(object);
	}
}
