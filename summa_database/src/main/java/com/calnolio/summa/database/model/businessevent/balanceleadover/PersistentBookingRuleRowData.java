/*
 * Stores one row of a balance lead-over booking rule as a persistent object: an account or
 * position, a base period mode, payment rule data, an optional sales tax with per-month sales-tax
 * amounts, a cash account and value data. Every field access goes through readField and
 * writeField, which pass a slot index and Transaction.current() to the change manager. A row is
 * filled either from a UI container or from an XML element, and can be written back to either
 * form. bookBalanceLeadOver turns the stored values into pairs of opposite ledger entries per
 * month, followed by sales-tax bookings. The _ln_ methods expose the seven slots by index, and
 * their case numbers must match the static index fields.
 */
package com.calnolio.summa.database.model.businessevent.balanceleadover;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.businessevent.BookingTextData;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTax;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BookingRuleRowContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.TextData;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
@SuppressWarnings("LnEquals")
public final class PersistentBookingRuleRowData extends DefaultPersistentObject implements DefaultObjectGraphMember {
   // non id transactional bound persistent fields

   private DefaultIdentifiable accountOrPosition;
   /**
    * Both protected constructors set this slot to CURRENTMONTH before loading, and the load then
    * overwrites it with the container's or the XML's mode.
    */
   private BasePeriodMode basePeriod;
   private PersistentPaymentRuleData persistentPaymentRuleData;

   private SalesTax salesTax;
   /**
    * Keys are the Integer form produced by Month.toPersistent() and turned back into months with
    * MonthFactory.createMonth; the map is null whenever no sales-tax value is stored.
    */
   private PersistentMap<Integer, Long> salesTaxValueMap;

   private Account cashAccount;
   private PersistentValueData valueData;

   /**
    * The chain gives the slots 0 to 6 in this order. These numbers must match the case labels in
    * _ln_getFieldValue, _ln_setFieldValue and _ln_getFieldName, and the count of 7 from
    * _ln_getFieldCount.
    */
   private static int accountOrPositionIndex = 0;
   private static int basePeriodIndex = accountOrPositionIndex + 1;
   private static int paymentRuleDataIndex = basePeriodIndex + 1;
   private static int salesTaxIndex = paymentRuleDataIndex + 1;
   private static int cashAccountIndex = salesTaxIndex + 1;
   private static int valueDataIndex = cashAccountIndex + 1;
   private static int salesTaxValueMapIndex = valueDataIndex + 1;
   private static int spareIndex = salesTaxValueMapIndex + 1;

   /**
    * Writes the default base period first, so the slot holds a value before loadFromContainer runs
    * in the same transaction.
    */
   protected PersistentBookingRuleRowData(BookingRuleRowContainer container) {
      super();

      Transaction txn = Transaction.current();
      writeField(BasePeriodMode.CURRENTMONTH, basePeriodIndex, txn);
      loadFromContainer(container);
   }

   /**
    * Same default-then-load order as the container constructor; financialArea is needed only to
    * resolve the sales tax from XML.
    */
   protected PersistentBookingRuleRowData(LNElement element, FinancialArea financialArea) {
      super();

      Transaction txn = Transaction.current();
      writeField(BasePeriodMode.CURRENTMONTH, basePeriodIndex, txn);
      restoreFromXML(element, financialArea);
   }

   /**
    * Adds to the veto set the keys held by the value data and the three referenced identifiables.
    * The sales tax slot may hold null, as getXMLElement's null check shows.
    */
   void collectVetoables(KillingVetoableSet vetoableSet) {
      Transaction txn = Transaction.current();
      ((PersistentValueData) readField(valueDataIndex, txn)).addVetoableKeys(vetoableSet);
      vetoableSet.add((SalesTax) readField(salesTaxIndex, txn));
      vetoableSet.add((DefaultIdentifiable) readField(accountOrPositionIndex, txn));
      vetoableSet.add((Account) readField(cashAccountIndex, txn));
   }

   /**
    * Registers only the sales tax; accounts are registered separately by registerAccounts.
    */
   void registerSalesTax(ListenerRegistrationHelper registry) {
      Transaction txn = Transaction.current();
      registry.register((SalesTax) readField(salesTaxIndex, txn));
   }

   /**
    * The account-or-position slot is checked as a sub-ledger account only when it actually holds
    * an Account. The cash account is always checked as a general ledger account.
    */
   void checkAccountsForMove(AccountUtil.UserMoveAccountHelper moveHelper) {
      Transaction txn = Transaction.current();
      if ((DefaultIdentifiable) readField(accountOrPositionIndex, txn) instanceof Account) {
         moveHelper.checkSubLedgerAccount((Account)((DefaultIdentifiable) readField(accountOrPositionIndex, txn)));
      }
      moveHelper.checkGeneralLedgerAccount((Account) readField(cashAccountIndex, txn));
   }

   /**
    * Uses the same Account test as checkAccountsForMove, so a position in the first slot is never
    * registered here.
    */
   void registerAccounts(ListenerRegistrationHelper registry) {
      Transaction txn = Transaction.current();
      if ((DefaultIdentifiable) readField(accountOrPositionIndex, txn) instanceof Account) {
         registry.register((Account)((DefaultIdentifiable) readField(accountOrPositionIndex, txn)));
      }
      registry.register((Account) readField(cashAccountIndex, txn));
   }

   /**
    * Each of the two account slots is replaced independently, and the vetoer is notified once per
    * replacement. Example: if both slots hold account A and the set is {A}, both slots become
    * newAccount, fireVetoerModified runs twice, and the result is true.
    */
   boolean replaceAccountInSet(Set<Account> accountSet, Account newAccount, KillingVetoer vetoer) {
      Transaction txn = Transaction.current();
      boolean modified = false;

      if (((DefaultIdentifiable) readField(accountOrPositionIndex, txn) instanceof Account)
            && accountSet.contains((DefaultIdentifiable) readField(accountOrPositionIndex, txn))) {
         writeField(newAccount, accountOrPositionIndex, txn);
         modified = true;
         vetoer.fireVetoerModified();
      }

      if (accountSet.contains((Account) readField(cashAccountIndex, txn))) {
         writeField(newAccount, cashAccountIndex, txn);
         modified = true;
         vetoer.fireVetoerModified();
      }

      return modified;
   }

   /**
    * Container references are resolved to server identifiables, or to null, through
    * getIdentifiableOrNull. setSalesTaxValues builds a fresh map, so any earlier sales-tax values
    * are dropped rather than merged.
    */
   void loadFromContainer(BookingRuleRowContainer container) {
      Transaction txn = Transaction.current();
      writeField(new PersistentValueData(container.getValueDataContainer()), valueDataIndex, txn);
      writeField((DefaultIdentifiable) SarahServerUtil.getIdentifiableOrNull(container.getAccountOrPosition()), accountOrPositionIndex, txn);
      writeField(container.getBasePeriodMode(), basePeriodIndex, txn);
      writeField(new PersistentPaymentRuleData(container.getPaymentRuleContainer()), paymentRuleDataIndex, txn);
      writeField((SalesTax) SarahServerUtil.getIdentifiableOrNull(container.getSalesTax()), salesTaxIndex, txn);
      setSalesTaxValues(container.getSalesTaxValueMap());
      writeField((Account) SarahServerUtil.getIdentifiableOrNull(container.getCashAccount()), cashAccountIndex, txn);
   }

   /**
    * Builds the client-side view; identifiables become tree-node views or null through
    * createIdentifiableViewOrNull.
    */
   BookingRuleRowContainer toContainer() {
      Transaction txn = Transaction.current();
      BookingRuleRowContainer container = new BookingRuleRowContainer();
      container.setValueDataContainer(((PersistentValueData) readField(valueDataIndex, txn)).toContainer());
      container.setAccountOrPosition((TreeDataNode) SarahServerUtil.createIdentifiableViewOrNull((DefaultIdentifiable) readField(accountOrPositionIndex, txn)));
      container.setBasePeriodMode((BasePeriodMode) readField(basePeriodIndex, txn));
      // The payment rule container is built with the current base period mode, which is read from
      // its own slot.
      container.setPaymentRuleContainer(((PersistentPaymentRuleData) readField(paymentRuleDataIndex, txn)).toContainer((BasePeriodMode) readField(basePeriodIndex, txn)));
      container.setSalesTax((SalesTaxTreeDataNode)SarahServerUtil.createIdentifiableViewOrNull((SalesTax) readField(salesTaxIndex, txn)));
      container.setCashAccount((AccountTreeDataNode)SarahServerUtil.createIdentifiableViewOrNull((Account) readField(cashAccountIndex, txn)));
      addSalesTaxValuesTo(container);
      return container;
   }

   /**
    * Delegates to the value data, which sums the stored values for the given partner item.
    */
   long getValueForItem(LegalEntityPartnerItem legalEntityPartnerItem) {
      Transaction txn = Transaction.current();
      return ((PersistentValueData) readField(valueDataIndex, txn)).getTotalValue(legalEntityPartnerItem);
   }

   /**
    * Registers the value data's entries and the cash account with the handler, so bookings are
    * refreshed when they change.
    */
   protected void registerBookingDependencies(BalanceLeadOverBE businessEvent, EntryUpdateHandler handler) {
      Transaction txn = Transaction.current();
      ((PersistentValueData) readField(valueDataIndex, txn)).registerEntryUpdates(businessEvent, handler);
      handler.registerAccount(businessEvent, (Account) readField(cashAccountIndex, txn));
   }

   /**
    * Each book key from the value data yields two entries dated on the first day of its month:
    * minus the value on the cash account and plus the value on ledgerAccountToUse with the key's
    * partner item. Example: a March key of 500 books -500 on the cash account and +500 on the
    * ledger account, both on March 1. Sales tax is then booked once per stored month through a
    * handler that wraps baseHandler and the month range.
    */
   void bookBalanceLeadOver(Account ledgerAccountToUse, ProfitCenter profitCenter, EntryUpdateHandler.BEHandler baseHandler, final MonthRange month, TransactionCurrency subtotalCurrency) {
      Transaction txn = Transaction.current();
      Iterator<PersistentValueData.BookKey> keyIter = ((PersistentValueData) readField(valueDataIndex, txn)).bookKeyIterator();

      BalanceLeadOverSalesTaxBookingHandler handler = new BalanceLeadOverSalesTaxBookingHandler(baseHandler, month);

      // One booking text, made from a German UI text with the account or position name in place of
      // %1, is shared by every entry this call creates.
      TextData keyText = (TextData) UIText.textDE("Überleitung auf Basis der Nebenbücher - '%1'").param("%1", ((DefaultIdentifiable) readField(accountOrPositionIndex, txn)).getNameData()).build();
      BookingTextData bookingTextData = new BookingTextData(keyText);

      Account cashLedgerAccount = (Account) readField(cashAccountIndex, txn);
      while (keyIter.hasNext()) {
         PersistentValueData.BookKey bookKey = keyIter.next();
         Month month1 = bookKey.getMonth();
         long totalValue = bookKey.getValue();
         // Every key's month must lie inside the given range; a key outside it aborts the booking
         // with an exception.
         if (!month.contains(month1)) {
            throw new IllegalStateException("snh: outer month range " + month1.getName());
         }
         baseHandler.addEntry(cashLedgerAccount, profitCenter, LisaTimeUtil.toDate(month1.getFirstDay()), null, null, -totalValue, null, bookingTextData, subtotalCurrency);
         baseHandler.addEntry(ledgerAccountToUse, profitCenter, LisaTimeUtil.toDate(month1.getFirstDay()), null, bookKey.getLegalEntityPartnerItem(), totalValue, null, bookingTextData, subtotalCurrency);
      }

      // A null map means no sales-tax values are stored, so no sales-tax bookings are made.
      if ((PersistentMap) readField(salesTaxValueMapIndex, txn) != null) {
         for (Map.Entry<Integer, Long> e : ((PersistentMap<Integer, Long>) readField(salesTaxValueMapIndex, txn)).entrySet()) {
            // The stored Integer key is turned back into a Month to get its first day as the
            // booking date.
            Month month1 = MonthFactory.createMonth(e.getKey().intValue());
            long totalValue = e.getValue();
            ((SalesTax) readField(salesTaxIndex, txn)).bookSalesTax(handler, profitCenter, LisaTimeUtil.toDate(month1.getFirstDay()), totalValue, subtotalCurrency);
         }
      }
   }

   /**
    * Copies each stored month and value into the container; adds nothing when the map is null.
    */
   private void addSalesTaxValuesTo(BookingRuleRowContainer container) {
      Transaction txn = Transaction.current();
      if ((PersistentMap) readField(salesTaxValueMapIndex, txn) != null) {
         for (Map.Entry<Integer, Long> e : ((PersistentMap<Integer, Long>) readField(salesTaxValueMapIndex, txn)).entrySet()) {
            container.addSalesTaxValue(MonthFactory.createMonth(e.getKey().intValue()), e.getValue());
         }
      }
   }

   /**
    * Replaces the whole sales-tax map and keeps only non-zero values. Example: {Jan: 0, Feb: 120}
    * stores only Feb with 120, and {Jan: 0} leaves the slot null.
    */
   private void setSalesTaxValues(Map<Month, Long> salesTaxValues) {
      Transaction txn = Transaction.current();
      writeField((PersistentMap) new PersistentHashMap(), salesTaxValueMapIndex, txn);
      for (Map.Entry<Month, Long> e : salesTaxValues.entrySet()) {
         long value = e.getValue();
         if (value != 0) {
            ((PersistentMap) readField(salesTaxValueMapIndex, txn)).put(e.getKey().toPersistent(), value);
         }
      }
      // Clearing an empty map to null keeps "no values" in the single form that the other methods
      // check for.
      if (((PersistentMap) readField(salesTaxValueMapIndex, txn)).isEmpty()) {
         writeField((PersistentMap) null, salesTaxValueMapIndex, txn);
      }
   }

   /**
    * Writes references as object-ID attributes and nested data as child elements. The salesTax
    * attribute is left out when no sales tax is set, and each stored sales-tax month becomes its
    * own salesTaxValueMap child with its month and value.
    */
   @Override
    @SuppressWarnings("LnEquals")
    public LNElement getXMLElement(String elementName) {
      Transaction txn = Transaction.current();
      LNElement result = new LNElement(elementName);
      result.addChild((((PersistentValueData) readField(valueDataIndex, txn)).toXMLElement("valueData")));
      // Unlike salesTax, accountOrPosition and cashAccount are written without a null check.
      result.setAttribute("accountOrPosition", XMLUtil.toString(((DefaultIdentifiable) readField(accountOrPositionIndex, txn)).getObjectID()));
      result.setAttribute("basePeriod", XMLUtil.toString(((BasePeriodMode) readField(basePeriodIndex, txn)).name()));
      result.addChild(((PersistentPaymentRuleData) readField(paymentRuleDataIndex, txn)).getXMLElement("paymentRuleData"));
      if ((SalesTax) readField(salesTaxIndex, txn) != null) {
         result.setAttribute("salesTax", XMLUtil.toString(((SalesTax) readField(salesTaxIndex, txn)).getObjectID()));
      }
      if ((PersistentMap) readField(salesTaxValueMapIndex, txn) != null) {
         for (Map.Entry<Integer, Long> e : ((PersistentMap<Integer, Long>) readField(salesTaxValueMapIndex, txn)).entrySet()) {
            LNElement salesTaxValueElement = new LNElement("salesTaxValueMap");
            salesTaxValueElement.setAttribute("month", XMLUtil.toString(e.getKey().intValue()));
            salesTaxValueElement.setAttribute("value", XMLUtil.toString(e.getValue().longValue()));
            result.addChild(salesTaxValueElement);
         }
      }
      result.setAttribute("cashAccount", XMLUtil.toString(((Account) readField(cashAccountIndex, txn)).getObjectID()));

      return result;
   }

   /**
    * Reverses getXMLElement. References are resolved through XMLRestoreContext and the sales-tax
    * facade, and the value data is restored last.
    */
   private void restoreFromXML(LNElement element, FinancialArea financialArea) {
      Transaction txn = Transaction.current();
      writeField((DefaultIdentifiable) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "accountOrPosition"), PersistentBookingRuleRowData.accountOrPositionIndex, txn);
      writeField(BasePeriodMode.valueOf(XMLUtil.getString(element, "basePeriod")), basePeriodIndex, txn);
      writeField(new PersistentPaymentRuleData(element.getChild("paymentRuleData")), paymentRuleDataIndex, txn);
      // The sales tax is looked up by the facade from the salesTax attribute within the given
      // financial area.
      writeField(SummaRoot.current().getSalesTaxFacade().getSalesTax(element, "salesTax", financialArea), PersistentBookingRuleRowData.salesTaxIndex, txn);

      // The map is created only when the first salesTaxValueMap child is found, so it stays null
      // when there are none. Values are stored as read, zeros included, unlike in
      // setSalesTaxValues.
      for (LNElement valueElement : (List<LNElement>) (List<?>) element.getChildren("salesTaxValueMap")) {
         if ((PersistentMap) readField(salesTaxValueMapIndex, txn) == null) {
            writeField((PersistentMap) new PersistentHashMap(), salesTaxValueMapIndex, txn);
         }
         Integer month = (Integer) XMLUtil.getInteger(valueElement, "month");
         Long value = (Long) XMLUtil.getLong(valueElement, "value");
         ((PersistentMap) readField(salesTaxValueMapIndex, txn)).put(month, value);
      }

      writeField((Account) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "cashAccount"), cashAccountIndex, txn);
      writeField(new PersistentValueData(element.getChild("valueData")), valueDataIndex, txn);
   }

   /**
    * Returns the raw Java field for a slot index, bypassing the change manager; the index must
    * match the static index fields.
    */
   public Object _ln_getFieldValue(int i) {
      switch (i) {
         case 0:
            return accountOrPosition;
         case 1:
            return basePeriod;
         case 2:
            return persistentPaymentRuleData;
         case 3:
            return salesTax;
         case 4:
            return cashAccount;
         case 5:
            return valueData;
         case 6:
            return salesTaxValueMap;
         default:
            throw new IllegalStateException("wrong index: " + i);
      }
   }

    /**
     * Assigns the raw Java field for a slot index with a cast to its declared type; any other
     * index throws.
     */
    public void _ln_setFieldValue(int i, Object val) {
       switch (i) {
          case 0:
             accountOrPosition = (DefaultIdentifiable) val;
             return;
          case 1:
             basePeriod = (BasePeriodMode) val;
             return;
          case 2:
             persistentPaymentRuleData = (PersistentPaymentRuleData) val;
             return;
          case 3:
             salesTax = (SalesTax) val;
             return;
          case 4:
             cashAccount = (Account) val;
             return;
          case 5:
             valueData = (PersistentValueData) val;
             return;
          case 6:
             salesTaxValueMap = (PersistentMap) val;
             return;
          default:
             throw new IllegalStateException("wrong index: " + i);
       }
    }

    @Override
    public int _ln_getFieldCount() {
       // The count of seven slots covers indices 0 to 6.
       return 7;
    }

    public String _ln_getFieldName(int i) {
       switch (i) {
          case 0:
             return "accountOrPosition";
          case 1:
             return "basePeriod";
          case 2:
             return "persistentPaymentRuleData";
          case 3:
             return "salesTax";
          case 4:
             return "cashAccount";
          case 5:
             return "valueData";
          case 6:
             return "salesTaxValueMap";
          default:
             throw new IllegalStateException("wrong index: " + i);
       }
    }

    /**
     * All seven slots report false, so none of them goes through the swap-data path.
     */
    public boolean _ln_isSwappedField(int i) {
       switch (i) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
             return false;
          default:
             throw new IllegalStateException("wrong index: " + i);
       }
    }

   /**
    * Reads a slot through the transaction's change manager, so the value seen depends on the given
    * transaction.
    */
   private Object readField(int index, Transaction txn) {
       return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
   }

   /**
    * Writes a slot through the change manager within the given transaction.
    */
   private void writeField(Object value, int index, Transaction txn) {
       _ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
   }

   /**
    * Swap slots are numbered after the superclass's fields, hence the offset by
    * super._ln_getFieldCount().
    */
   private Object readSwapField(int index, Transaction txn) {
      return txn.readSwapData(this, index + super._ln_getFieldCount());
   }

   private void writeSwapField(Object value, int index, Transaction txn) {
      txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
   }

   // constructors for ln/*

   public PersistentBookingRuleRowData(LogConstructorElement lce) {
      // Passes the log element to the superclass. Unlike the protected constructors, it writes no
      // default base period and loads nothing.
      super(lce);
   }

   /**
    * Passes the instance element to the superclass and sets no field itself.
    */
   public PersistentBookingRuleRowData(InstanceConstructorElement ice) {
      super(ice);
   }
}
