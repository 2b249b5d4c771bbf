package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

/**
 * <code>TransactionTypeDataModelGenerator</code> - Generator interface for the TransactionType tree
 *
 */

@Generator(977)
public interface TransactionTypeDataModelGenerator extends DataModelGenerator<TreeDataModel>{



}
