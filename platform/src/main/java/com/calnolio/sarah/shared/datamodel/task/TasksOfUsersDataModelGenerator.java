package com.calnolio.sarah.shared.datamodel.task;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;

/**
 * Generates the tasks assigned to users other than the current one, below the workspace element named by the
 * parameter (an ObjectDataModelGeneratorParameter).
 */
@Generator(4114)
public interface TasksOfUsersDataModelGenerator extends DataModelGenerator<DefaultFolderDataModel> {
}
