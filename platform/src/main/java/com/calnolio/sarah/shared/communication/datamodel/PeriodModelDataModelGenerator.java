package com.calnolio.sarah.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

/**
 * Generates the list of the period models (accounting years).
 */
@Generator(4109)
public interface PeriodModelDataModelGenerator extends DataModelGenerator<ListDataModel<?>> {
}
