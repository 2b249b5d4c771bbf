/*
 * Decides from a view's account type whether a value is updated periodically. It returns true when
 * there is no view or no account type, and otherwise true only for value types 1 and 2.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.calculation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.client.sections.journal.formbe.calculation.FormCalculator;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.container.accounttype.AccountType;

/**
 * Provides calculation methods for the period form.
 */
public class PeriodFormCalculator extends FormCalculator {

  public static boolean isPeriodicUpdate(IdentifiableView amoebaView) {
    if (amoebaView == null) {
      return true;
    }
    AccountType accountType = StatisticsUtil.getAccountType(amoebaView);
    if (accountType == null) {
      return true;
    }
    return accountType.getValueType() == 1 || accountType.getValueType() == 2;
  }

}
