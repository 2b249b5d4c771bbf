/*
 * Declares a DataModelGenerator typed to DefaultFolderDataModel, adding no members of its own and
 * marked with the @Generator annotation.
 */
package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;

@Generator(988)
public interface DataTransformationDataModelGenerator extends DataModelGenerator<DefaultFolderDataModel> {

}
