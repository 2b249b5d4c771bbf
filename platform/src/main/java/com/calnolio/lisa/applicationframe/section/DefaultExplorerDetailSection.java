package com.calnolio.lisa.applicationframe.section;

import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;

import org.jetbrains.annotations.NotNull;

/**
 * A section with an explorer and a detail panel for the object chosen in it.
 */
public class DefaultExplorerDetailSection extends Section {

	private final DetailPanel detailPanel = new DetailPanel();

	public DefaultExplorerDetailSection(@NotNull String key) {
		super(key);
	}

	@NotNull
	public DetailPanel getDetailPanel() {
		return detailPanel;
	}
}
