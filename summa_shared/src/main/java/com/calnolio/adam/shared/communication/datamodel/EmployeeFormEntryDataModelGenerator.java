/*
 * Declares a DataModelGenerator tagged with @Generator key 1016 whose generated model type is
 * ListDataModel, adding no members of its own.
 */
package com.calnolio.adam.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

@Generator(1016)
public interface EmployeeFormEntryDataModelGenerator extends DataModelGenerator<ListDataModel> {}
