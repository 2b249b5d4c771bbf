package com.calnolio.lisa.applicationframe.section;

import com.calnolio.lisa.locale.DefaultExplorerDetailSectionNameSupport;

import org.jetbrains.annotations.NotNull;

/**
 * A section with an explorer and a detail panel for the object chosen in it.
 */
public class DefaultExplorerDetailSection extends ExplorerDetailSection {

	/** A section with its detail panel shown, which the user cannot close. */
	public DefaultExplorerDetailSection(@NotNull SectionGeneratorConfig config, @NotNull DefaultExplorerDetailSectionNameSupport nameSupport) {
		super(config, nameSupport);
	}

	/**
	 * @param detailPanelVisible        whether the detail panel is shown at first
	 * @param closeDetailPanelAvailable whether the user can close the detail panel
	 */
	public DefaultExplorerDetailSection(@NotNull SectionGeneratorConfig config, boolean detailPanelVisible, boolean closeDetailPanelAvailable,
			@NotNull DefaultExplorerDetailSectionNameSupport nameSupport) {
		super(config, detailPanelVisible, closeDetailPanelAvailable, nameSupport);
	}

	/** Reads the explorer's objects and the shown object's details anew. */
	public void refresh() {
		if (getViewModel() != null) {
			getViewModel().refresh();
		}
		getDetailPanel().refreshDetailPanel();
	}
}
