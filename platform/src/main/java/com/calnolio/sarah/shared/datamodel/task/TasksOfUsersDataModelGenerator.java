package com.calnolio.sarah.shared.datamodel.task;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;

/**
 * Generates the tasks assigned to a user, below the workspace element; the parameter (a
 * TasksOfUsersDataModelGeneratorParameter) names both.
 */
@Generator(4114)
public interface TasksOfUsersDataModelGenerator extends DataModelGenerator<DefaultFolderDataModel> {
}
