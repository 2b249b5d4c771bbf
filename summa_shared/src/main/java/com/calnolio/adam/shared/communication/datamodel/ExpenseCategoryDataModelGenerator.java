/*
 * Declares a DataModelGenerator tagged with @Generator key 1012 whose generated model type is
 * ListDataModel, adding no members of its own.
 */
package com.calnolio.adam.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

@Generator(1012)
public interface ExpenseCategoryDataModelGenerator extends DataModelGenerator<ListDataModel> {}
