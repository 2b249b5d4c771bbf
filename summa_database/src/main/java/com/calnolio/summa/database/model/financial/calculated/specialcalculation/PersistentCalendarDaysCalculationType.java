package com.calnolio.summa.database.model.financial.calculated.specialcalculation;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.DefaultValueArray;
import com.calnolio.summa.shared.DelegateValueArray;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.calculatedposition.CalendarDaysCalculationType;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

/**
 * Summa value calculation for the cumulative calendar days up to each month
 */
@SuppressWarnings("serial")
public class PersistentCalendarDaysCalculationType extends PersistentTimeSeriesCalculationType
        implements DefaultObjectGraphMember {
  /**
   * This field is never read here.
   */
  private static int fieldIndexBase = 0;

  /**
   * Creates a new {@code PersistentCalendarDaysCalculationType}
   */
  public PersistentCalendarDaysCalculationType() {
    super();
  }

  /**
   * Creates a new {@code PersistentCalendarDaysCalculationType} from XML
   *
   * @param XML the XML node; this type has no data to read from it
   */
  public PersistentCalendarDaysCalculationType (LNElement XML) {
    super();
  }

  /**
   * Stateless, so a fresh serializable instance carries everything there is to carry.
   */
  @Override
  public CalendarDaysCalculationType makeSerializable() {
    return new CalendarDaysCalculationType();
  }

  @Override
  public AccountType getAccountType() {
    return DefaultAccountType.createAccountType((byte) 1, (byte) 13, 0);
  }

  /**
   * Running total of days per month across the whole time-level range. For a range starting
   * January of a non-leap year, the values run 31, 59, 90, … An empty range gives an empty array.
   */
  @Override
  public ValueArray getValueArray() {
    MonthRange options = SummaRoot.current().getTimeLevelModel().getTotalTimeLevelMonthRange();
    long[] monthlyValues = new long[options.getMonthCount()];
    for (int i = 0; i < options.getMonthCount(); i++) {
      // The first month has no predecessor, so its total starts from the zero the array was
      // created with.
      if (i > 0) {
        monthlyValues[i] = monthlyValues[i - 1];
      }
      monthlyValues[i] += options.getMonthAt(i).getLastDayOfMonth();
    }
    return new DelegateValueArray(
        new DefaultValueArray(0, monthlyValues, options.getFirstMonth(),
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
    //Nothing to do. PersistentCalendarDaysCalculationType is serialized by javaClassName
  }

  @Override
  public void removeFromIndex() {
    //Nothing to do
  }

  /**
   * Creates a new {@code PersistentCalendarDaysCalculationType} based on log.
   *
   * @param constructor the element with state changes
   */
  public PersistentCalendarDaysCalculationType(final LogConstructorElement constructor) {
    super(constructor);
  }

  /**
   * Creates a new {@code PersistentCalendarDaysCalculationType} based on snapshot.
   *
   * @param constructor the serialized element
   */
  public PersistentCalendarDaysCalculationType(final InstanceConstructorElement constructor) {
    super(constructor);
  }
}
