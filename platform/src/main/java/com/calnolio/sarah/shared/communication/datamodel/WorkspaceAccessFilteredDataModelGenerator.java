package com.calnolio.sarah.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

/**
 * Generates the workspace tree, filtered by what the user may access.
 */
@Generator(4101)
public interface WorkspaceAccessFilteredDataModelGenerator<T extends TreeDataModel> extends DataModelGenerator<T> {
}
