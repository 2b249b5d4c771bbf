package com.calnolio.sarah.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.MapDataModel;

/**
 * Generates the configurations of delayed executions.
 */
@Generator(4110)
public interface DelayedExecutionConfigDataModelGenerator extends DataModelGenerator<MapDataModel> {
}
