package com.calnolio.sarah.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.attribute.AttributeDataModel;

/**
 * Generates the attributes of the model.
 */
@Generator(4105)
public interface AttributeDataModelGenerator extends DataModelGenerator<AttributeDataModel> {
}
