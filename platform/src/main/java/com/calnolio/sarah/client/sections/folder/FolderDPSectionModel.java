package com.calnolio.sarah.client.sections.folder;

import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import org.jetbrains.annotations.Nullable;

/**
 * The model of a folder's detail panel. Its mode can be restricted, e.g. to read access where the
 * user may not edit the folder.
 */
public class FolderDPSectionModel extends DefaultDPSectionModel {

	@Nullable
	private DPSectionMode dpSectionMode;

	/** Restricts the mode; null leaves it to the model. */
	public void setDPSectionMode(@Nullable DPSectionMode dpSectionMode) {
		this.dpSectionMode = dpSectionMode;
	}

	@Override
	public DPSectionMode getDPSectionMode() {
		DPSectionMode mode = super.getDPSectionMode();
		return dpSectionMode == null ? mode : matchDPSectionMode(mode, dpSectionMode);
	}
}
