/*
 * Period configuration holding a list of selected data levels, with the type SELECTED_DATALEVEL.
 */
package com.calnolio.summa.shared.biintegration;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.util.ArrayList;
import java.util.List;

public class TimeLevelPeriodConfigurationContainer implements PeriodConfigurationContainer {

  private List<IdentifiableView> dataLevels;

  public TimeLevelPeriodConfigurationContainer(List<IdentifiableView> dataLevels) {
    // Keeps the caller's list object itself, so later changes to that list show through
    // getDataLevel.
    this.dataLevels = dataLevels;
  }

  public TimeLevelPeriodConfigurationContainer() {
    // The no-arg form starts with an empty, modifiable list.
    this.dataLevels = new ArrayList<>();
  }

  public List<IdentifiableView> getDataLevel() {
    return dataLevels;
  }

  @Override
  public PeriodConfigurationType getType() {
    return PeriodConfigurationType.SELECTED_DATALEVEL;
  }
}
