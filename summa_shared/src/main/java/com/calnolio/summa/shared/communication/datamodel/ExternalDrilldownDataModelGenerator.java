/*
 * Declares a DataModelGenerator typed to ListDataModel, adding no members of its own and marked
 * with the @Generator annotation.
 */
package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

@Generator(998)
public interface ExternalDrilldownDataModelGenerator extends DataModelGenerator<ListDataModel> {

}
