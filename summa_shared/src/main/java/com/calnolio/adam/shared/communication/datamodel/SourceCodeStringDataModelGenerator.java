/*
 * Declares a DataModelGenerator tagged with @Generator key 1011 whose generated model type is
 * MapDataModel, adding no members of its own.
 */
package com.calnolio.adam.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.MapDataModel;

@Generator(1011)
public interface SourceCodeStringDataModelGenerator extends DataModelGenerator<MapDataModel> {}
