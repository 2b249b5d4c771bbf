package com.calnolio.sarah.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

/**
 * Generates a tree spanning several dimensions.
 */
@Generator(4106)
public interface MultidimensionalTreeDMG extends DataModelGenerator<TreeDataModel> {
}
