package com.calnolio.summa.database.model.financial.calculated.specialcalculation;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.DefaultValueArray;
import com.calnolio.summa.shared.DelegateValueArray;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.calculatedposition.MonthsInYearCalculationType;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

/**
 * Summa value calculation for the months in year
 */
@SuppressWarnings("serial")
public class PersistentMonthsInYearCalculationType extends PersistentTimeSeriesCalculationType
                                                                               implements DefaultObjectGraphMember    {
  /**
   * This field is never read here.
   */
  private static int fieldIndexBase = 0;

  /**
   * Creates a new {@code PersistentMonthsInYearCalculationType}
   */
  public PersistentMonthsInYearCalculationType() {
    super();
  }

  /**
   * Creates a new {@code PersistentMonthsInYearCalculationType} from XML
   *
   * @param XML the XML node; this type has no data to read from it
   */
  public PersistentMonthsInYearCalculationType (LNElement XML) {
    super();
  }

  /**
   * Stateless, so a fresh serializable instance carries everything there is to carry.
   */
  @Override
  public MonthsInYearCalculationType makeSerializable() {
    return new MonthsInYearCalculationType();
  }

  @Override
  public AccountType getAccountType() {
    return DefaultAccountType.createAccountType((byte) 1, (byte) 13, 0);
  }

  /**
   * Numbers the months by position in the total time-level range, not by calendar month. A range
   * starting in July gives July 1, August 2, and so on. The count does not restart at a year
   * boundary, so 24 months give 1 to 24.
   */
  @Override
  public ValueArray getValueArray() {
    MonthRange totalMonthRange = SummaRoot.current().getTimeLevelModel().getTotalTimeLevelMonthRange();
    long[] monthlyValues = new long[totalMonthRange.getMonthCount()];
    for (int i = 0; i < totalMonthRange.getMonthCount(); i++) {
      monthlyValues[i] = i + 1;
    }
    return new DelegateValueArray(
        new DefaultValueArray(0, monthlyValues, totalMonthRange.getFirstMonth(),
            0, false, 2, null, 0),
        (byte) 23,
        true);
  }

  @Override
  public boolean isUserDefined() {
    return false;
  }

  /**
   * The base class already set javaClassName, and that is all needed to recreate this stateless
   * type.
   */
  @Override
  protected void fillXMLElement(LNElement element) {
    //Nothing to do. PersistentMonthsInYearCalculationType is serialized by javaClassName
  }

  @Override
  public void removeFromIndex() {
    //Nothing to do
  }

  /**
   * Creates a new {@code PersistentMonthsInYearCalculationType} based on log.
   *
   * @param constructor the element with state changes
   */
  public PersistentMonthsInYearCalculationType(final LogConstructorElement constructor) {
    super(constructor);
  }

  /**
   * Creates a new {@code PersistentMonthsInYearCalculationType} based on snapshot.
   *
   * @param constructor the serialized element
   */
  public PersistentMonthsInYearCalculationType(final InstanceConstructorElement constructor) {
    super(constructor);
  }
}
