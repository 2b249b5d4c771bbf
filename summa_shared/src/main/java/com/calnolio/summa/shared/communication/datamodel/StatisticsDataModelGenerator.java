/*
 * Declares a DataModelGenerator typed to TreeDataModel, adding no members of its own and marked
 * with @Generator.
 */
package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

@Generator(1002)
public interface StatisticsDataModelGenerator extends DataModelGenerator<TreeDataModel> {

}
