package com.calnolio.sarah.client.sections;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The detail panel of an overview node: the overview tab subclasses make, and optionally the
 * description of the overview.
 */
public abstract class AbstractOverviewDPSection extends DPSection {

	private final boolean withDescription;
	private DPSectionTabManager tabManager;

	/**
	 * @param withDescription whether a description tab follows the overview
	 */
	protected AbstractOverviewDPSection(boolean withDescription) {
		this.withDescription = withDescription;
	}

	@NotNull
	protected abstract DPSectionTab getOverviewTab();

	/** The model key of the description shown in the description tab. */
	@NotNull
	protected String getDescriptionKey() {
		return "descriptionMediaDocument";
	}

	@Override
	public void initDPSection() {
		List<DPSectionTab> tabs = new ArrayList<>();
		tabs.add(getOverviewTab());
		if (withDescription) {
			tabs.add(new DescriptionDPSectionTab(getDescriptionKey(), "name"));
		}
		tabManager = new DPSectionTabManager(tabs);
		tabManager.initDPSection(this);
		add(tabManager.getUIComponent(), BorderLayout.CENTER);
	}

	@Override
	public void activate() {
		tabManager.activate();
	}

	@Override
	public void deactivate() {
		tabManager.deactivate();
	}
}
