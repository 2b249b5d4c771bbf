package com.calnolio.sarah.shared.datamodel;

import org.jetbrains.annotations.NotNull;

/**
 * Changes of a workspace tree filtered by licence level.
 */
public final class WorkspaceLicenseFilteredDataModelUpdate {

	/** The action type of the event telling that the licence level changed. */
	public static final byte LICENSE_LEVEL_CHANGED = 1;

	private WorkspaceLicenseFilteredDataModelUpdate() {
	}

	/** Sets the licence level of the model (a WorkspaceLicenseFilteredDataModel). */
	@NotNull
	public static AbstractDataModelUpdate.UpdateOperation createUpdateOperation(int licenseLevel) {
		return new LicenseLevelOperation(licenseLevel);
	}

	private static final class LicenseLevelOperation implements AbstractDataModelUpdate.UpdateOperation {

		private static final long serialVersionUID = 1L;

		private final int licenseLevel;

		LicenseLevelOperation(int licenseLevel) {
			this.licenseLevel = licenseLevel;
		}

		@Override
		public DataModelEvent update(DataModel dataModel) {
			((WorkspaceLicenseFilteredDataModel) dataModel).setLicenseLevel(licenseLevel);
			return new DataModelEvent(((WorkspaceLicenseFilteredDataModel) dataModel).getDataModelGeneratorParameter(),
					LICENSE_LEVEL_CHANGED, licenseLevel);
		}
	}
}
