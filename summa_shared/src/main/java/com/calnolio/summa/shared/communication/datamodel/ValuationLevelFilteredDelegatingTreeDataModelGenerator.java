package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

/**
 * <code>ValuationLevelFilteredDelegatingTreeDataModelGenerator</code> - Generator interface for the filtered valuation level tree
 *
 */

@Generator(1816)
public interface ValuationLevelFilteredDelegatingTreeDataModelGenerator extends DataModelGenerator<TreeDataModel> {



}
