/*
 * Section model for book nodes that starts the used-libraries list as an empty list.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.summa.client.sections.script.dpsections.ScriptDPSectionModel;

import java.util.ArrayList;

public class BookNodeDPSectionModel extends ScriptDPSectionModel {
	/**
	 * bookUsedLibraries is set to a new empty list before the base loading runs, so the key
	 * already holds a list for the library editor bound to it.
	 */
	@Override
	public void loadData() throws LoadDataException {
		set("bookUsedLibraries", new ArrayList<Object>());
		super.loadData();
	}
}
