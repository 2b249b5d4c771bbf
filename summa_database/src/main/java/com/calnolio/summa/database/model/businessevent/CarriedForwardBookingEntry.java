/*
 * A booking entry whose isCarriedForwardOfTypeDelta answers true. All other behaviour comes from
 * BookingEntry. One constructor builds a new entry from its parent event and booking values and
 * passes them unchanged, in the same order, to BookingEntry. The other two constructors hand a
 * LogConstructorElement or an InstanceConstructorElement to the matching superclass constructor,
 * so both of those construction paths still produce this subclass.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

public class CarriedForwardBookingEntry extends BookingEntry implements DefaultObjectGraphMember
{
  private static int carriedForwardCount = 0;

  public CarriedForwardBookingEntry(BusinessEvent parent,
                                    ValuationLevelDelta delta,
                                    Account account,
                                    ProfitCenter profitCenter,
                                    TransactionType tt,
                                    LegalEntityPartnerItem partnerItem,
                                    TransactionCurrency tc,
                                    int bookingDay,
                                    long creditDebitIndicatorID)
  {
    super(parent, delta, account, profitCenter, tt, partnerItem, tc, bookingDay, creditDebitIndicatorID);
  }

  /**
   * This override is the only behaviour that sets this class apart from a plain BookingEntry.
   */
  @Override
  public boolean isCarriedForwardOfTypeDelta()
  {
    return true;
  }

  public CarriedForwardBookingEntry(LogConstructorElement logConstructorElement)
  {
    super(logConstructorElement);
  }

  public CarriedForwardBookingEntry(InstanceConstructorElement snapshotTag)
  {
    super(snapshotTag);
  }
}
