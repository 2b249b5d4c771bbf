package com.calnolio.sarah.shared.datamodel.app;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;

/**
 * Generates the tree of the apps (folders and blueprints) available in the model.
 */
@Generator(4111)
public interface AppsDataModelGenerator extends DataModelGenerator<DefaultFolderDataModel> {
}
