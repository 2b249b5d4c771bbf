package com.calnolio.sarah.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

/**
 * Generates the period models.
 */
@Generator(4109)
public interface PeriodModelDataModelGenerator extends DataModelGenerator<TreeDataModel> {
}
