package com.calnolio.lisa.application.preview;

/**
 * A feature shown ahead of its release. A preview is active when the system property
 * "calnolio.featurepreview.KEY" (KEY the constant's name) is "true".
 */
public enum FeaturePreviewKey {
	STYLE_SHEETS,
	/** multidimensional trees in the workspace manager */
	MULTI_DIM_TREE,
	/** navigation by REST URI */
	REST;

	public boolean isActivated() {
		return Boolean.getBoolean("calnolio.featurepreview." + name());
	}
}
