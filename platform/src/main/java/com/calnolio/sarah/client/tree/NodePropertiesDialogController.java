package com.calnolio.sarah.client.tree;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelController;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The detail panel controller of a properties dialog of a node: it shows the one given section
 * for whatever node the dialog is opened with.
 */
public class NodePropertiesDialogController implements DetailPanelController {

	@NotNull
	private final Class<? extends DPSection> sectionClass;
	private final boolean enterEditMode;

	/**
	 * @param enterEditMode whether the dialog starts in edit mode
	 */
	public NodePropertiesDialogController(@NotNull Class<? extends DPSection> sectionClass, boolean enterEditMode) {
		this.sectionClass = sectionClass;
		this.enterEditMode = enterEditMode;
	}

	@NotNull
	public Class<? extends DPSection> getSectionClass() {
		return sectionClass;
	}

	public boolean isEnterEditMode() {
		return enterEditMode;
	}

	@Override
	public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object object) {
		return object == null ? Collections.emptyList() : Collections.singletonList(sectionClass);
	}

	@Override
	public void configureDPSectionModel(DPSectionModel dpSectionModel, boolean selectionChanged) {
		// the section's model is set up by the section itself
	}
}
