/*
 * Declares a DataModelGenerator typed to MapMapDataModel, adding no members of its own and marked
 * with @Generator.
 */
package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.MapMapDataModel;

@Generator(1004)
public interface CommentDataModelGenerator extends DataModelGenerator<MapMapDataModel> {

}
