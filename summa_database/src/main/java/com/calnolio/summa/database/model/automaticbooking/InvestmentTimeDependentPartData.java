/*
 * Holds the settings for booking an investment in one time-dependent part: how its value is spread
 * into depreciation, whether it is paid at once or in partial payments, and four accounts (cash,
 * liability, provision, depreciation). Every own value except the partial payment list is read and
 * written through the transaction's change manager by getField and setField, at the own index plus
 * two, and the _ln_ methods expose the backing Java fields at positions two to eight. State comes
 * in from a data container or an XML element and goes out through createDataContainer and
 * fillXMLElement. calculateBookings uses it to book, for each unit, sales tax, the gross counter
 * booking, any partial payment schedule and the monthly depreciation.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.automaticbooking.AbstractTimeDependentCounterBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.automaticbooking.InvestmentBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;
import com.calnolio.summa.shared.container.automaticbooking.PaymentMode;
import com.calnolio.summa.shared.container.automaticbooking.spread.DegressiveSpread;
import com.calnolio.summa.shared.container.automaticbooking.spread.InstantSpread;
import com.calnolio.summa.shared.container.automaticbooking.spread.LinearSpread;
import com.calnolio.summa.shared.container.automaticbooking.spread.NoSpread;
import com.calnolio.summa.shared.container.automaticbooking.spread.Spread;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.period.Months;
import ln.base_data.time.point.Date;
import ln.base_encode.DecodingException;
import ln.base_encode.Encodings;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoable;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public final class InvestmentTimeDependentPartData extends SalesTaxHolderPartData implements DefaultObjectGraphMember {
   /**
    * Backing storage for the persistent values; the class reads and writes them through getField
    * and setField, and only the _ln_ accessors touch the Java fields directly.
    */
   private Spread spread;
   private PaymentMode paymentMode;
   /**
    * Ordered payment schedule, used only when the payment mode is not instant; unlike the other
    * fields it is read directly rather than through getField.
    */
   private PersistentList<PartialPaymentItem> partialPaymentItems;
   private BookableAccount cashAccount;
   private BookableAccount liabilityAccount;
   private BookableAccount provisionAccount;
   private BookableAccount depreciationAccount;
   /**
    * Positions of the seven own fields, counted from zero; getField and setField add two to skip
    * the superclass's fields, and the order must match the switch cases in the _ln_ methods.
    */
   private static int spreadIndex = 0;
   private static int paymentModeIndex = 1;
   private static int partialPaymentItemsIndex = 2;
   private static int cashAccountIndex = 3;
   private static int liabilityAccountIndex = 4;
   private static int provisionAccountIndex = 5;
   private static int depreciationAccountIndex = 6;
   private static int fieldCount = 7;

   /**
    * Builds the part from a data container: a default payment mode is set first and then replaced
    * by the container's mode, and the empty list must exist before loadPartialPaymentItems clears
    * and fills it.
    */
   public InvestmentTimeDependentPartData(InvestmentBookingRulesDataContainer.InvestmentBookingTimeDependentPartContainer container) {
      super(container);
      Transaction transaction = Transaction.current();
      this.setField(PaymentMode.INSTANT_PAYMENT, paymentModeIndex, transaction);
      this.partialPaymentItems = new PersistentArrayList();
      this.setSpread(container.getSpread());
      this.setPaymentMode(container.getPaymentMode());
      this.loadPartialPaymentItems(container.getPartitialPaymentList());
      // Each account node is resolved to its stored account, and a node the container does not set
      // leaves the account null.
      this.setField((BookableAccount)SarahServerUtil.getIdentifiableOrNull(container.getCashAccount()), cashAccountIndex, transaction);
      this.setField((BookableAccount)SarahServerUtil.getIdentifiableOrNull(container.getLiabilityAccount()), liabilityAccountIndex, transaction);
      this.setField((BookableAccount)SarahServerUtil.getIdentifiableOrNull(container.getProvisionAccount()), provisionAccountIndex, transaction);
      this.setField((BookableAccount)SarahServerUtil.getIdentifiableOrNull(container.getDepreciationAccount()), depreciationAccountIndex, transaction);
   }

   /**
    * Builds the part from XML, starting from the same default mode and empty list as the container
    * constructor so that readFromXML only has to override or append.
    */
   public InvestmentTimeDependentPartData(LNElement element, FinancialArea area) {
      super(element, area);
      Transaction transaction = Transaction.current();
      this.setField(PaymentMode.INSTANT_PAYMENT, paymentModeIndex, transaction);
      this.partialPaymentItems = new PersistentArrayList();
      this.readFromXML(element);
   }

   /**
    * Compares the inherited state, then each own value, treating two nulls as equal; the payment
    * modes are compared by reference, which works for enum constants.
    */
   @Override
   public boolean equals(Object other) {
      Transaction transaction = Transaction.current();
      if(this == other) {
         return true;
      } else if(other != null && this.getClass() == other.getClass()) {
         if(!super.equals(other)) {
            return false;
         } else {
            InvestmentTimeDependentPartData data = (InvestmentTimeDependentPartData)other;
            if(this.getField(cashAccountIndex, transaction) != null) {
               if(!((BookableAccount)this.getField(cashAccountIndex, transaction)).equals(data.getField(cashAccountIndex, transaction))) {
                  return false;
               }
            } else if(data.getField(cashAccountIndex, transaction) != null) {
               return false;
            }

            if(this.getField(depreciationAccountIndex, transaction) != null) {
               if(!((BookableAccount)this.getField(depreciationAccountIndex, transaction)).equals(data.getField(depreciationAccountIndex, transaction))) {
                  return false;
               }
            } else if(data.getField(depreciationAccountIndex, transaction) != null) {
               return false;
            }

            if(this.getField(liabilityAccountIndex, transaction) != null) {
               if(!((BookableAccount)this.getField(liabilityAccountIndex, transaction)).equals(data.getField(liabilityAccountIndex, transaction))) {
                  return false;
               }
            } else if(data.getField(liabilityAccountIndex, transaction) != null) {
               return false;
            }

            if(this.partialPaymentItems != null) {
               if(!this.partialPaymentItems.equals(data.partialPaymentItems)) {
                  return false;
               }
            } else if(data.partialPaymentItems != null) {
               return false;
            }

            // A mismatch in payment mode ends the comparison here, before provision account and
            // spread are checked.
            if(this.getField(paymentModeIndex, transaction) != data.getField(paymentModeIndex, transaction)) {
               return false;
            } else {
               if(this.getField(provisionAccountIndex, transaction) != null) {
                  if(!((BookableAccount)this.getField(provisionAccountIndex, transaction)).equals(data.getField(provisionAccountIndex, transaction))) {
                     return false;
                  }
               } else if(data.getField(provisionAccountIndex, transaction) != null) {
                  return false;
               }

               return this.getField(spreadIndex, transaction) != null?((Spread)this.getField(spreadIndex, transaction)).equals(data.getField(spreadIndex, transaction)):data.getField(spreadIndex, transaction) == null;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Combines the same values that equals compares, each null counted as zero, so equal parts give
    * equal hash codes.
    */
   @Override
   public int hashCode() {
      Transaction transaction = Transaction.current();
      int result = super.hashCode();
      result = 31 * result + (this.getField(paymentModeIndex, transaction) != null?this.getField(paymentModeIndex, transaction).hashCode():0);
      result = 31 * result + (this.partialPaymentItems != null?this.partialPaymentItems.hashCode():0);
      result = 31 * result + (this.getField(cashAccountIndex, transaction) != null?this.getField(cashAccountIndex, transaction).hashCode():0);
      result = 31 * result + (this.getField(liabilityAccountIndex, transaction) != null?this.getField(liabilityAccountIndex, transaction).hashCode():0);
      result = 31 * result + (this.getField(provisionAccountIndex, transaction) != null?this.getField(provisionAccountIndex, transaction).hashCode():0);
      result = 31 * result + (this.getField(depreciationAccountIndex, transaction) != null?this.getField(depreciationAccountIndex, transaction).hashCode():0);
      result = 31 * result + (this.getField(spreadIndex, transaction) != null?this.getField(spreadIndex, transaction).hashCode():0);
      return result;
   }

   /**
    * Registers the four accounts with the helper, and a null account is passed to it unchanged.
    */
   @Override
   protected void registerAccounts(ListenerRegistrationHelper helper) {
      Transaction transaction = Transaction.current();
      helper.register((BookableAccount)this.getField(cashAccountIndex, transaction));
      helper.register((BookableAccount)this.getField(liabilityAccountIndex, transaction));
      helper.register((BookableAccount)this.getField(provisionAccountIndex, transaction));
      helper.register((BookableAccount)this.getField(depreciationAccountIndex, transaction));
   }

   /**
    * Cash, liability and provision accounts are checked as general ledger accounts, while the
    * depreciation account is checked as a sub ledger account.
    */
   @Override
   void applyUserMove(AccountUtil.UserMoveAccountHelper helper) {
      Transaction transaction = Transaction.current();
      helper.checkGeneralLedgerAccount((BookableAccount)this.getField(cashAccountIndex, transaction));
      helper.checkGeneralLedgerAccount((BookableAccount)this.getField(liabilityAccountIndex, transaction));
      helper.checkGeneralLedgerAccount((BookableAccount)this.getField(provisionAccountIndex, transaction));
      helper.checkSubLedgerAccount((BookableAccount)this.getField(depreciationAccountIndex, transaction));
   }

   /**
    * Adds the four accounts to the veto set on top of what the superclass collects, so each of
    * them counts as something this part depends on.
    */
   @Override
   void collectSalesTax(KillingVetoableSet set) {
      super.collectSalesTax(set);
      set.add(this.getCashAccount());
      set.add(this.getLiabilityAccount());
      set.add(this.getProvisionAccount());
      set.add(this.getDepreciationAccount());
   }

   /**
    * True if the vetoable is the superclass's match or equals any of the four accounts;
    * Util.equals is used because any account may be null.
    */
   @Override
   boolean matchesSalesTax(KillingVetoable vetoable) {
      return super.matchesSalesTax(vetoable) || Util.equals(vetoable, this.getCashAccount()) || Util.equals(vetoable, this.getLiabilityAccount()) || Util.equals(vetoable, this.getProvisionAccount()) || Util.equals(vetoable, this.getDepreciationAccount());
   }

   /**
    * Builds the view container for the UI, turning the sales tax and each account into a tree node
    * view or null, and the partial payments into containers relative to the current month.
    */
   @Override
   protected AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer createDataContainer() {
      return new InvestmentBookingRulesDataContainer.InvestmentBookingTimeDependentPartContainer(this.getMonthRange(), (SalesTaxTreeDataNode)SarahServerUtil.createIdentifiableViewOrNull(this.getSalesTax()), this.getSpread(), this.getPaymentMode(), this.createPartialPaymentContainers(), (AccountTreeDataNode)SarahServerUtil.createIdentifiableViewOrNull(this.getCashAccount()), (AccountTreeDataNode)SarahServerUtil.createIdentifiableViewOrNull(this.getLiabilityAccount()), (AccountTreeDataNode)SarahServerUtil.createIdentifiableViewOrNull(this.getProvisionAccount()), (AccountTreeDataNode)SarahServerUtil.createIdentifiableViewOrNull(this.getDepreciationAccount()));
   }

   /**
    * Adds one message per missing setting: the cash account is always required, the liability
    * account and a valid schedule only without instant payment, and both provision and
    * depreciation accounts whenever a spread other than NoSpread is set.
    */
   @Override
   protected void validateProperties(@NotNull List<Data> list, String prefix) {
      Transaction transaction = Transaction.current();
      if(this.getField(cashAccountIndex, transaction) == null) {
         list.add(UIText.textGlobal(prefix + "%1").param("%1", (Data)UIText.DE("Bankkonto")).build());
      }

      // Only non-instant payment uses the liability account and the partial payment schedule, so
      // only then are they checked.
      if(this.getPaymentMode() != PaymentMode.INSTANT_PAYMENT) {
         if(this.getField(liabilityAccountIndex, transaction) == null) {
            list.add(UIText.textGlobal(prefix + "%1").param("%1", (Data)UIText.DE("Forderungs- bzw. Verbindlichkeitskonto")).build());
         }

         // This call also removes items with a zero percentage from the schedule, so validation
         // changes the stored list.
         this.validatePartialPayments(list, prefix);
      }

      if(!(this.getField(spreadIndex, transaction) instanceof NoSpread)) {
         if(this.getField(provisionAccountIndex, transaction) == null) {
            list.add(UIText.textGlobal(prefix + "%1").param("%1", (Data)UIText.DE("Wertberichtigungskonto in der Bilanz")).build());
         }

         if(this.getField(depreciationAccountIndex, transaction) == null) {
            list.add(UIText.textGlobal(prefix + "%1").param("%1", (Data)UIText.DE("Abschreibungskonto in der GuV")).build());
         }
      }

      // The spread adds its own messages, so this runs after the account checks for every kind of
      // spread.
      this.getSpread().validate(list);
   }

   /**
    * For each booking unit, books sales tax, the gross amount against cash or liability, the
    * partial payment schedule and the depreciation, all in the unit's profit center and currency.
    */
   @Override
   protected void calculateBookings(CounterBookingData.BookingHandler handler, List<CounterBookingData.BookingHandler.BookingUnit> units) {
      Transaction transaction = Transaction.current();
      // The last usable month of the caller's time level bounds the depreciation schedule computed
      // by the spread.
      Month lastMonth = handler.getCaller().getTimeLevel().getUsableMonthRange().getLastMonth();
      CounterBookingSalesTaxBookingHandler salesTaxHandler = new CounterBookingSalesTaxBookingHandler(handler);

      for(CounterBookingData.BookingHandler.BookingUnit unit : units) {
         Date day = unit.getDay();
         long value = unit.getValue();
         // Without sales tax the tax is zero and gross equals net; for example a net value of 1000
         // with a tax of 190 gives a gross of 1190.
         long salesTaxValue = this.getSalesTax() == null?0L:this.getSalesTax().calculateSalesTaxValue(value);
         long grossValue = value + salesTaxValue;
         if(this.getSalesTax() != null) {
            this.getSalesTax().bookSalesTax(salesTaxHandler, unit.getProfitCenter(), day, salesTaxValue, unit.getTransactionCurrency());
         }

         if(this.getPaymentMode() == PaymentMode.INSTANT_PAYMENT) {
            // With instant payment the whole gross amount is booked negative on the cash account
            // on the unit's day, with no partner item.
            handler.addCounterBookingValue((BookableAccount)this.getField(cashAccountIndex, transaction), unit.getProfitCenter(), null, null, day, -grossValue, unit.getTransactionCurrency());
         } else {
            // Otherwise the gross amount goes negative on the liability account with the unit's
            // partner item, and the schedule below moves it to cash on the payment dates.
            handler.addCounterBookingValue((BookableAccount)this.getField(liabilityAccountIndex, transaction), unit.getProfitCenter(), null, unit.getLegalEntityPartnerItem(), day, -grossValue, unit.getTransactionCurrency());
            this.bookPartialPayments(handler, unit.getProfitCenter(), unit.getLegalEntityPartnerItem(), day, grossValue, handler.getCaller().getFinancialArea().getFirstMonthOfFinancialYear(), unit.getTransactionCurrency());
         }

         // Depreciation is based on the net value, not the gross, so in the example above 1000 is
         // spread over the months.
         this.bookDepreciation(handler, lastMonth, unit.getProfitCenter(), unit.getLegalEntityPartnerItem(), day, value, unit.getTransactionCurrency());
      }

   }

   /**
    * Splits the gross amount over the schedule items; each payment is booked positive on the
    * liability account and negative on the cash account on its payment date, and an empty schedule
    * books nothing.
    */
   private void bookPartialPayments(CounterBookingData.BookingHandler handler, ProfitCenter profitCenter, LegalEntityPartnerItem partnerItem, Date date, long amount, int firstMonthOfFinancialYear, TransactionCurrency currency) {
      Transaction transaction = Transaction.current();
      long remaining = amount;
      List items = this.getPartialPaymentItems();

      // Example with amount 1001 and percentages 33, 33 and 34: the payments are 330, 330 and 340,
      // which leaves 1 remaining, so the last payment becomes 341 and the total is 1001. If the
      // percentages do not add up to 100, the last item takes the whole difference.
      for(int index = 0; index < items.size(); ++index) {
         PartialPaymentItem item = (PartialPaymentItem)items.get(index);
         // The item's relative date is resolved against the booking day within the financial year
         // that starts at firstMonthOfFinancialYear, then moved to the last day of that month.
         Date paymentDate = LisaTimeUtil.toDate(item.getRelativeDate(BasePeriodMode.CURRENTMONTH).calcRelativeDay(LisaTimeUtil.dateToLisaDay(date), DeviantYear.getDeviantYear(firstMonthOfFinancialYear)).toMonth().getLastDay());
         long payment = MathUtil.round((double)amount * (item.getPercentage() / 100.0D));
         remaining -= payment;
         // the last item absorbs the rounding difference
         if(index == items.size() - 1) {
            payment += remaining;
         }

         // A payment of zero, for example from rounding a tiny share, produces no bookings.
         if(payment != 0L) {
            handler.addCounterBookingValue((BookableAccount)this.getField(liabilityAccountIndex, transaction), profitCenter, null, partnerItem, paymentDate, payment, currency);
            handler.addCounterBookingValue((BookableAccount)this.getField(cashAccountIndex, transaction), profitCenter, null, null, paymentDate, -payment, currency);
         }
      }

   }

   /**
    * Spreads the net value over months: entry i of the spread's array is booked at the end of the
    * month i months after the booking date, positive on the depreciation account and negative on
    * the provision account, which carries the partner item.
    */
   private void bookDepreciation(CounterBookingData.BookingHandler handler, Month lastMonth, ProfitCenter profitCenter, LegalEntityPartnerItem partnerItem, @NotNull Date date, long value, TransactionCurrency currency) {
      Transaction transaction = Transaction.current();
      long[] depreciations = ((Spread)this.getField(spreadIndex, transaction)).calculateDepreciationArray(date, value, handler.getCaller().getFinancialArea().getFirstMonthOfFinancialYear(), lastMonth);
      // A null array means the spread yields no depreciation, so nothing is booked.
      if(depreciations != null) {
         for(int index = 0; index < depreciations.length; ++index) {
            // Example: a booking on 15 March with an array of three entries books at the end of
            // March, April and May.
            Date lastDayOfMonth = ((ln.base_data.time.point.Month)(Object)ln.base_data.time.point.Month.valueOf(date.getYear(), date.getMonth()).add(Months.valueOf(index))).getLastDayOfMonth();
            handler.addCounterBookingValue((BookableAccount)this.getField(depreciationAccountIndex, transaction), profitCenter, null, null, lastDayOfMonth, depreciations[index], currency);
            handler.addCounterBookingValue((BookableAccount)this.getField(provisionAccountIndex, transaction), profitCenter, null, partnerItem, lastDayOfMonth, -depreciations[index], currency);
         }
      }

   }

   private PaymentMode getPaymentMode() {
      Transaction transaction = Transaction.current();
      return (PaymentMode)this.getField(paymentModeIndex, transaction);
   }

   private void setPaymentMode(PaymentMode mode) {
      Transaction transaction = Transaction.current();
      this.setField(mode, paymentModeIndex, transaction);
   }

   private void setSpread(Spread<?> spread) {
      Transaction transaction = Transaction.current();
      this.setField(spread, spreadIndex, transaction);
   }

   private Spread<?> getSpread() {
      Transaction transaction = Transaction.current();
      return (Spread)this.getField(spreadIndex, transaction);
   }

   private BookableAccount getCashAccount() {
      Transaction transaction = Transaction.current();
      return (BookableAccount)this.getField(cashAccountIndex, transaction);
   }

   private BookableAccount getLiabilityAccount() {
      Transaction transaction = Transaction.current();
      return (BookableAccount)this.getField(liabilityAccountIndex, transaction);
   }

   private BookableAccount getProvisionAccount() {
      Transaction transaction = Transaction.current();
      return (BookableAccount)this.getField(provisionAccountIndex, transaction);
   }

   private BookableAccount getDepreciationAccount() {
      Transaction transaction = Transaction.current();
      return (BookableAccount)this.getField(depreciationAccountIndex, transaction);
   }

   /**
    * Replaces the schedule with one item per container, in the containers' order.
    */
   private void loadPartialPaymentItems(List<PartialPaymentItemContainer> containers) {
      this.partialPaymentItems.clear();
      Iterator iterator = containers.iterator();

      while(iterator.hasNext()) {
         PartialPaymentItemContainer container = (PartialPaymentItemContainer)iterator.next();
         this.partialPaymentItems.add(new PartialPaymentItem(container));
      }

   }

   /**
    * Read-only view, so callers cannot change the stored schedule through it.
    */
   private List<PartialPaymentItem> getPartialPaymentItems() {
      return Collections.unmodifiableList(this.partialPaymentItems);
   }

   /**
    * Converts each item back into a container relative to the current month, the same mode that
    * bookPartialPayments uses to resolve payment dates.
    */
   private List<PartialPaymentItemContainer> createPartialPaymentContainers() {
      ArrayList containers = new ArrayList();
      Iterator iterator = this.partialPaymentItems.iterator();

      while(iterator.hasNext()) {
         PartialPaymentItem item = (PartialPaymentItem)iterator.next();
         containers.add(item.createDataContainer(BasePeriodMode.CURRENTMONTH));
      }

      return containers;
   }

   /**
    * Items with a zero percentage are skipped during checking and counted as empty; the others
    * check themselves with their position, and the sum of all percentages must equal 100.
    */
   private void validatePartialPayments(@NotNull List<Data> list, String prefix) {
      long sum = 0L;
      ArrayList emptyItems = new ArrayList();

      for(int index = 0; index < this.partialPaymentItems.size(); ++index) {
         PartialPaymentItem item = this.partialPaymentItems.get(index);
         if(item.getPercentage() == 0.0D) {
            emptyItems.add(item);
         } else {
            item.validateProperties(list, index, prefix);
         }

         sum += item.getPercentage();
      }

      if(sum != 100L) {
         list.add(UIText.textGlobal(prefix + "%1").param("%1", (Data)UIText.DE("Die Summe der zahlungswirksamen Anteile ergibt nicht 100%.")).build());
      }

      // Empty items are removed only after the loop, so the indices passed to the items above
      // still refer to the list as it stood before.
      this.partialPaymentItems.removeAll(emptyItems);
   }

   /**
    * Restores all own values from the element; the list is expected to be empty on entry because
    * the items read here are appended.
    */
   private void readFromXML(LNElement element) {
      Transaction transaction = Transaction.current();
      boolean replacedByNoSpread = false;

      try {
         // A nested PersistentSpread element takes precedence; otherwise the spread is decoded
         // from the persistentSpread attribute, which is the form fillXMLElement writes.
         LNElement spreadElement = element.getChild("PersistentSpread");
         if(spreadElement != null) {
            this.setField(decodeSpread(spreadElement), spreadIndex, transaction);
         } else {
            this.setField((Spread)Encodings.decodeObject(XMLUtil.getString(element, "persistentSpread"), Spread.class), spreadIndex, transaction);
         }
      } catch (DecodingException e) {
         // A spread that cannot be decoded aborts the restore, wrapped in an unchecked exception.
         throw new IllegalStateException("error creating spread", e);
      }

      // a linear spread without useful life is treated as no spread; its accounts are then not restored
      if(this.getField(spreadIndex, transaction) instanceof LinearSpread && ((LinearSpread)this.getField(spreadIndex, transaction)).getUsefulLife() == 0) {
         this.setSpread(NoSpread.INSTANCE);
         replacedByNoSpread = true;
      }

      // The mode attribute must hold the name of a PaymentMode constant, the same form
      // fillXMLElement writes with name().
      this.setField(PaymentMode.valueOf(XMLUtil.getString(element, "paymentMode")), paymentModeIndex, transaction);
      Iterator iterator = element.getChildren("PartialPaymentItem").iterator();

      while(iterator.hasNext()) {
         LNElement itemElement = (LNElement)iterator.next();
         this.partialPaymentItems.add(new PartialPaymentItem(itemElement));
      }

      // The cash account attribute is always read, while the other account attributes are read
      // only when present; each OID is mapped to an object through the import mapping.
      this.setField((BookableAccount)XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(element, "cashAccountOID")), cashAccountIndex, transaction);
      if(XMLUtil.containsAttribute(element, "liabilityAccountOID")) {
         this.setField((BookableAccount)XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(element, "liabilityAccountOID")), liabilityAccountIndex, transaction);
      }

      // After the replacement with NoSpread, provision and depreciation accounts stay unset even
      // if the element has them.
      if(!replacedByNoSpread) {
         if(XMLUtil.containsAttribute(element, "provisionAccountOID")) {
            this.setField((BookableAccount)XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(element, "provisionAccountOID")), provisionAccountIndex, transaction);
         }

         if(XMLUtil.containsAttribute(element, "depreciationAccountOID")) {
            this.setField((BookableAccount)XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(element, "depreciationAccountOID")), depreciationAccountIndex, transaction);
         }
      }

   }

   /**
    * Chooses the spread type from the javaClassName attribute: NoSpread and InstantSpread return
    * shared instances, while DegressiveSpread and LinearSpread are decoded from
    * objectRepresentation; any other name throws.
    */
   private static Spread<?> decodeSpread(LNElement element) throws DecodingException {
      String className = XMLUtil.getString(element, "javaClassName");
      String representation = XMLUtil.getString(element, "objectRepresentation");
      byte kind = -1;
      // Names are first matched by hash code and then confirmed with equals, since two names can
      // share a hash; a failed match leaves kind at -1 and reaches the default case.
      switch(className.hashCode()) {
      case -46026059:
         if(className.equals("com.calnolio.summa.shared.container.automaticbooking.spread.LinearSpread")) {
            kind = 3;
         }
         break;
      case 1061099671:
         if(className.equals("com.calnolio.summa.shared.container.automaticbooking.spread.InstantSpread")) {
            kind = 2;
         }
         break;
      case 1340289745:
         if(className.equals("com.calnolio.summa.shared.container.automaticbooking.spread.NoSpread")) {
            kind = 0;
         }
         break;
      case 2116238063:
         if(className.equals("com.calnolio.summa.shared.container.automaticbooking.spread.DegressiveSpread")) {
            kind = 1;
         }
      }

      switch(kind) {
      case 0:
         return NoSpread.INSTANCE;
      case 1:
         return (Spread)DegressiveSpread.TYPE.decode(representation);
      case 2:
         return InstantSpread.INSTANCE;
      case 3:
         return (Spread)LinearSpread.TYPE.decode(representation);
      default:
         throw new IllegalStateException("unknown spread: " + className);
      }
   }

   /**
    * Writes the inherited values, then the own ones in the form readFromXML expects; the spread,
    * payment mode and cash account must be set, since they are written without a null check.
    */
   @Override
   protected void fillXMLElement(LNElement element) {
      Transaction transaction = Transaction.current();
      super.fillXMLElement(element);
      element.setAttribute("persistentSpread", ((Spread)this.getField(spreadIndex, transaction)).encodeObject());
      element.setAttribute("paymentMode", ((PaymentMode)this.getField(paymentModeIndex, transaction)).name());
      // Each schedule item becomes a PartialPaymentItem child, in list order, so the schedule
      // keeps its order after a restore.
      Iterator iterator = this.partialPaymentItems.iterator();

      while(iterator.hasNext()) {
         PartialPaymentItem item = (PartialPaymentItem)iterator.next();
         element.addChild(item.getXMLElement("PartialPaymentItem"));
      }

      element.setAttribute("cashAccountOID", XMLUtil.toString(((BookableAccount)this.getField(cashAccountIndex, transaction)).getObjectID()));
      // Optional accounts are written only when set, matching the attribute checks in readFromXML.
      if(this.getField(liabilityAccountIndex, transaction) != null) {
         element.setAttribute("liabilityAccountOID", XMLUtil.toString(((BookableAccount)this.getField(liabilityAccountIndex, transaction)).getObjectID()));
      }

      if(this.getField(provisionAccountIndex, transaction) != null) {
         element.setAttribute("provisionAccountOID", XMLUtil.toString(((BookableAccount)this.getField(provisionAccountIndex, transaction)).getObjectID()));
      }

      if(this.getField(depreciationAccountIndex, transaction) != null) {
         element.setAttribute("depreciationAccountOID", XMLUtil.toString(((BookableAccount)this.getField(depreciationAccountIndex, transaction)).getObjectID()));
      }

   }

   /**
    * Positions 0 and 1 belong to the superclass; positions 2 to 8 return the own fields in the
    * order of the index constants.
    */
   @Override
   public Object _ln_getFieldValue(int index) {
      if(index < 2) {
         return super._ln_getFieldValue(index);
      } else {
         switch(index - 2) {
         case 0:
            return this.spread;
         case 1:
            return this.paymentMode;
         case 2:
            return this.partialPaymentItems;
         case 3:
            return this.cashAccount;
         case 4:
            return this.liabilityAccount;
         case 5:
            return this.provisionAccount;
         case 6:
            return this.depreciationAccount;
         default:
            throw new IllegalStateException("wrong index: " + index);
         }
      }
   }

   /**
    * Same position mapping as _ln_getFieldValue; a value is cast to the field's type without
    * further checks.
    */
   @Override
   public void _ln_setFieldValue(int index, Object value) {
      if(index < 2) {
         super._ln_setFieldValue(index, value);
      } else {
         switch(index - 2) {
         case 0:
            this.spread = (Spread)value;
            break;
         case 1:
            this.paymentMode = (PaymentMode)value;
            break;
         case 2:
            this.partialPaymentItems = (PersistentList)value;
            break;
         case 3:
            this.cashAccount = (BookableAccount)value;
            break;
         case 4:
            this.liabilityAccount = (BookableAccount)value;
            break;
         case 5:
            this.provisionAccount = (BookableAccount)value;
            break;
         case 6:
            this.depreciationAccount = (BookableAccount)value;
            break;
         default:
            throw new IllegalStateException("wrong index: " + index);
         }
      }

   }

   /**
    * Two inherited fields plus the seven own ones.
    */
   @Override
   public int _ln_getFieldCount() {
      return 9;
   }

   /**
    * Persistent names of the own fields by position; several names end in OrNull, matching the
    * values that may be null.
    */
   @Override
   public String _ln_getFieldName(int index) {
      if(index < 2) {
         return super._ln_getFieldName(index);
      } else {
         switch(index - 2) {
         case 0:
            return "persistentSpread";
         case 1:
            return "paymentMode";
         case 2:
            return "partialPaymentItemList";
         case 3:
            return "cashAccount";
         case 4:
            return "liabilityAccountOrNull";
         case 5:
            return "provisionAccountOrNull";
         case 6:
            return "depreciationAccountOrNull";
         default:
            throw new IllegalStateException("wrong index: " + index);
         }
      }
   }

   /**
    * None of the seven own fields is kept as swap data.
    */
   @Override
   public boolean _ln_isSwappedField(int index) {
      if(index < 2) {
         return super._ln_isSwappedField(index);
      } else {
         switch(index - 2) {
         case 0:
            return false;
         case 1:
            return false;
         case 2:
            return false;
         case 3:
            return false;
         case 4:
            return false;
         case 5:
            return false;
         case 6:
            return false;
         default:
            throw new IllegalStateException("wrong index: " + index);
         }
      }
   }

   // own field indices follow the two fields of the superclass
   private Object getField(int index, Transaction transaction) {
      return this._ln_getChangeManager(transaction).getFieldValue(this, index + 2, transaction);
   }

   /**
    * Writes through the change manager of the transaction rather than the Java field, with the
    * same offset of two as getField.
    */
   private void setField(Object value, int index, Transaction transaction) {
      this._ln_getChangeManager(transaction).setFieldValue(this, index + 2, value, transaction);
   }

   /**
    * Swap data is addressed by the own index plus the field count the superclass reports.
    */
   private Object getSwapField(int index, Transaction transaction) {
      return transaction.readSwapData(this, index + super._ln_getFieldCount());
   }

   private void setSwapField(Object value, int index, Transaction transaction) {
      transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
   }

   /**
    * Only delegates to the superclass and sets no own values, unlike the two constructors above,
    * which set a default mode and an empty schedule.
    */
   public InvestmentTimeDependentPartData(LogConstructorElement element) {
      super(element);
   }

   /**
    * Same as the constructor above, taking an instance constructor element.
    */
   public InvestmentTimeDependentPartData(InstanceConstructorElement element) {
      super(element);
   }
}
