package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

/**
 * <code>TimeLevelFilteredDelegatingTreeDataModelGenerator</code> - Generator interface for the filtered time level tree
 *
 */

@Generator(1815)
public interface TimeLevelFilteredDelegatingTreeDataModelGenerator extends DataModelGenerator<TreeDataModel> {



}
