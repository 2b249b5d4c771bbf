/*
 * Declares a DataModelGenerator typed to ActualTimeLevelDataModel, adding no members of its own
 * and marked with the @Generator annotation.
 */
package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.summa.shared.datamodel.ActualTimeLevelDataModel;

@Generator(972)
public interface ActualTimeLevelDataModelGenerator extends DataModelGenerator<ActualTimeLevelDataModel> {

}
