package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;

/**
 * <code>ValuationLevelDataModelGenerator</code> - Generator interface for the Valuation level tree
 * 
 */
@Generator(974)
public interface ValuationLevelDataModelGenerator extends DataModelGenerator<DefaultFolderDataModel> {
}
