/*
 * Returns one fixed list of detail panel section classes, whatever node it is asked about.
 */
package com.calnolio.lisa.applicationframe;

import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A detail panel controller that shows the same sections for every object.
 */
public class DefaultDetailPanelController extends AbstractDetailPanelController {

	private final List<Class<? extends DPSection>> sectionClasses;

	@SafeVarargs
	public DefaultDetailPanelController(@NotNull Class<? extends DPSection>... sectionClasses) {
		// Copied at construction, so later changes to the passed array don't alter the list.
		this.sectionClasses = new ArrayList<>(Arrays.asList(sectionClasses));
	}

	@Override
	public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object node) {
		// A fresh list on each call, so a caller can change it without affecting later calls.
		return new ArrayList<>(sectionClasses);
	}
}
