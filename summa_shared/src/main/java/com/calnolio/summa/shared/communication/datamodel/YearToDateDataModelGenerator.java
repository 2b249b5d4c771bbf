package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.summa.shared.datamodel.YearToDateDataModel;

/**
 * <code>YearToDateDataModelGenerator</code> - Generator interface for the year to date tree
 *
 */

@Generator(978)
public interface YearToDateDataModelGenerator extends DataModelGenerator<YearToDateDataModel>{



}
