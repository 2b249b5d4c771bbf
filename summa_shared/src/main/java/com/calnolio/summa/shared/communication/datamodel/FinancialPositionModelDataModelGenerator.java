/*
 * Declares a DataModelGenerator typed to MapDataModel, adding no members of its own and marked
 * with the @Generator annotation.
 */
package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.MapDataModel;

@Generator(994)
public interface FinancialPositionModelDataModelGenerator extends DataModelGenerator<MapDataModel> {}
