/*
 * Declares a DataModelGenerator tagged with @Generator key 1013 whose generated model type is
 * ListMapDataModel, adding no members of its own.
 */
package com.calnolio.adam.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.ListMapDataModel;

@Generator(1013)
public interface SimpleCategoryDataModelGenerator extends DataModelGenerator<ListMapDataModel> {}
