/*
 * Lets an implementing object expose a single Period through getPeriod.
 */
package com.calnolio.summa.client.sections.journal.wizard.comment;

import com.calnolio.lisa.time.Period;

public interface PeriodOwner {
   public Period getPeriod();
}
