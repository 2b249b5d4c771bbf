/*
 * Before running the inherited load, stores the current explorer node and clears the
 * "openProjects" entry so nothing from an earlier load remains.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

public final class TimeReportDPSectionModel extends DefaultDPSectionModel{

	@Override
	public void loadData() throws LoadDataException{
		node = getCurrentExplorerNode();
		
		// Clear the open projects entry before loading
		set("openProjects", null); 
		
		super.loadData();
	}	
}
