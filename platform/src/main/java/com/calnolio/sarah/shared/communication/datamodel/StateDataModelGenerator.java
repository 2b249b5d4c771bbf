package com.calnolio.sarah.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.MapDataModel;

/**
 * Generates the states, by state type.
 */
@Generator(4103)
public interface StateDataModelGenerator extends DataModelGenerator<MapDataModel> {
}
