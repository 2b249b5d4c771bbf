/*
 * An extended entry whose isCarriedForwardOfTypeDelta answers true. All other behaviour comes from
 * ExtendedEntry. The value constructor passes every argument unchanged to ExtendedEntry. Its order
 * differs from CarriedForwardBookingEntry: bookingDay and creditDebitIndicatorID come before the
 * transaction type, and a currency converter and additional booking data are also passed. The
 * log-element and snapshot-element constructors delegate directly to the superclass constructors.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConverter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

public class CarriedForwardExtendedEntry extends ExtendedEntry implements DefaultObjectGraphMember
{
  private static int carriedForwardCount = 0;

  /**
   * The parameter order must match the ExtendedEntry constructor exactly. Swapping bookingDay and
   * creditDebitIndicatorID would still compile after widening, so a mistake there would not be
   * caught by the compiler.
   */
  public CarriedForwardExtendedEntry(BusinessEvent parent,
                                     ValuationLevelDelta delta,
                                     Account account,
                                     ProfitCenter profitCenter,
                                     int bookingDay,
                                     long creditDebitIndicatorID,
                                     TransactionType tt,
                                     LegalEntityPartnerItem partnerItem,
                                     CurrencyConverter currencyConverter,
                                     AdditionalBookingData additionalBookingData,
                                     TransactionCurrency tc)
  {
    super(parent, delta, account, profitCenter, bookingDay, creditDebitIndicatorID, tt, partnerItem, currencyConverter, additionalBookingData, tc);
  }

  /**
   * This override is the only behaviour that sets this class apart from a plain ExtendedEntry.
   */
  @Override
  public boolean isCarriedForwardOfTypeDelta()
  {
    return true;
  }

  public CarriedForwardExtendedEntry(LogConstructorElement logConstructorElement)
  {
    super(logConstructorElement);
  }

  public CarriedForwardExtendedEntry(InstanceConstructorElement snapshotTag)
  {
    super(snapshotTag);
  }
}
