package com.calnolio.sarah.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

/**
 * Generates a tree below one object.
 */
@Generator(4104)
public interface TreeDMG extends DataModelGenerator<TreeDataModel> {
}
