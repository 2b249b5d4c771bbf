package com.calnolio.sarah.shared.datamodel.task;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;

/**
 * Generates the tasks the current user watches, below the workspace element named by the parameter
 * (an ObjectDataModelGeneratorParameter).
 */
@Generator(4113)
public interface UserWatchesDataModelGenerator extends DataModelGenerator<DefaultFolderDataModel> {
}
