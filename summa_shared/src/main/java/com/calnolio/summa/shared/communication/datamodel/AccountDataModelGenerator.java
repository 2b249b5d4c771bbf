/*
 * Declares a DataModelGenerator typed to MultipleMapDataModel, adding no members and marked with
 * the @Generator annotation.
 */
package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.MultipleMapDataModel;

@Generator(1007)
public interface AccountDataModelGenerator extends DataModelGenerator<MultipleMapDataModel> {

}
