package com.calnolio.sarah.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

/**
 * Generates the workspace tree, filtered by the licence.
 */
@Generator(4107)
public interface WorkspaceLicenseFilteredDataModelGenerator<T extends TreeDataModel> extends DataModelGenerator<T> {
}
