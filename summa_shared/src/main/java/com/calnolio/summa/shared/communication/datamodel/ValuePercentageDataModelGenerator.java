package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;

/**
 * 
 * <code>ValuePercentageDataModelGenerator</code> - Generator interface for the value percentage tree
 * 
 */
@Generator(1003)
public interface ValuePercentageDataModelGenerator extends DataModelGenerator  {

}
