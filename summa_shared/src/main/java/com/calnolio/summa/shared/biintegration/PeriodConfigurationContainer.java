/*
 * Common type of the serializable period configurations, each reporting its kind through getType.
 */
package com.calnolio.summa.shared.biintegration;

import java.io.Serializable;

public interface PeriodConfigurationContainer extends Serializable {

  PeriodConfigurationType getType();

}
