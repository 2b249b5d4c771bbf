/*
 * Computes delta corrections for a balance lead-over container and writes them into its booking
 * rule rows. applyDeltaCorrection clears each row and maps the row's account or position to it.
 * SourceValueFinder then walks the general ledger's owner hierarchy and sums actual-level values
 * per value holder, legal entity partner and month. It collects, for each partner, only the
 * nonzero values read before the first nonzero value whose month lies in the planning level's
 * usable range. ValueCalculator adds sales tax to each sum, splits it into partial payments and
 * books those whose date falls in the planning range. Both stages do nothing unless delta is
 * enabled on the container.
 */
package com.calnolio.summa.database.model.businessevent.balanceleadover;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandler;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandlerUtil;
import com.calnolio.summa.database.model.automaticbooking.PartialPaymentItem;
import com.calnolio.summa.database.model.automaticbooking.PaymentConfigCache;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTax;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;
import com.calnolio.summa.shared.container.automaticbooking.PaymentRuleContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BalanceLeadOverBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BookingRuleRowContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.ReceivableAndLiabilitiesDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.time.point.Date;
import ln.base_util.IteratorUtil;
import ln.imdb.Revision;
import ln.imdb.txn.Transaction;

import org.eclipse.collections.impl.factory.Maps;
import org.eclipse.collections.impl.list.mutable.FastList;

final class DeltaValueCalculator {

    /**
     * Throwing here stops instances from being made even through reflection; all entry points are
     * static.
     */
    private DeltaValueCalculator() {
        throw new UnsupportedOperationException("snh");
    }

    /**
     * If delta is disabled or the row list is empty, the method returns before any row is cleared,
     * so earlier row values stay as they were.
     */
    static void applyDeltaCorrection(BalanceLeadOverBEDataContainer container) {
        if (!container.isEnableDelta()) {
            return;
        }

        List<BookingRuleRowContainer> bookingRuleRowList = container.getDeltaCorrectionDataContainer().getBookingRuleList();
        if (bookingRuleRowList.isEmpty()) {
            return;
        }

        // The map must be built first: it clears the rows, and its key set is the set of selected
        // holders that the finder accepts. If two rows share a value holder, the later row
        // replaces the earlier one in the map.
        Map<ValueHolder, BookingRuleRowContainer> bookingRuleMap = buildBookingRuleMap(bookingRuleRowList);
        Set<Map.Entry<BookKey, Long>> sourceValuesEntries = findSourceValueEntries(container, bookingRuleMap.keySet());
        calculateDeltaValues(container, sourceValuesEntries, bookingRuleMap);
    }

    /**
     * Checks the enable flag again because it is package visible and can be called on its own.
     * Each entry's value holder must be a key of bookingRuleMap. Entries from SourceValueFinder
     * always are, since addValue rejects any other holder.
     */
    static void calculateDeltaValues(BalanceLeadOverBEDataContainer container,
                                     Set<Map.Entry<BookKey, Long>> sourceValuesMapEntries,
                                     Map<ValueHolder, BookingRuleRowContainer> bookingRuleMap) {
        if (!container.isEnableDelta()) {
            return;
        }

        ValueCalculator valueCalculator = new ValueCalculator(container);

        for (Map.Entry<BookKey, Long> entry : sourceValuesMapEntries) {
            BookKey key = entry.getKey();
            BookingRuleRowContainer bookingRuleRowContainer = bookingRuleMap.get(key.getValueHolder());
            valueCalculator.calculateContainerValues(bookingRuleRowContainer, key, entry.getValue());
        }
    }

    private static Map<ValueHolder, BookingRuleRowContainer> buildBookingRuleMap(List<BookingRuleRowContainer> bookingRuleRowList) {
        Map<ValueHolder, BookingRuleRowContainer> result = Maps.mutable.empty();
        for (BookingRuleRowContainer bookingRuleRow : bookingRuleRowList) {
            // distributeValue and calculateContainerValues only add to the row, so clearing here
            // keeps a repeated run from stacking its values on those of the last run.
            bookingRuleRow.getValueDataContainer().clear();
            bookingRuleRow.clearSalesTaxValues();
            ValueHolder key = (ValueHolder) SarahServerUtil.getIdentifiableOrNull(bookingRuleRow.getAccountOrPosition());
            result.put(key, bookingRuleRow);
        }
        return result;
    }

    private static Set<Map.Entry<BookKey, Long>> findSourceValueEntries(BalanceLeadOverBEDataContainer container,
                                                                        Set<ValueHolder> valueHoldersSet) {
        // The finder is used once: a second findSourceValues call on it would add every value to
        // bookValues again.
        SourceValueFinder sourceValueFinder = new SourceValueFinder(valueHoldersSet, container);
        sourceValueFinder.findSourceValues();
        return sourceValueFinder.getSourceValuesMapEntries();
    }

    /**
     * Collects signed monthly sums per BookKey for the selected holders, reading values of the
     * actual time level from the current transaction's revision.
     */
    private static class SourceValueFinder {
        /**
         * Sum per holder, partner and month; every key's holder is a selected holder, as addValue
         * enforces.
         */
        private final Map<BookKey, Long> bookValues;
        private final Set<ValueHolder> originalValueHolders;
        private final ProfitCenter profitCenter;
        private final FinancialArea financialArea;
        private final ValuationLevel valuationLevel;
        private final ActualTimeLevel actualTimeLevel;
        private final Set<LegalEntityPartnerItem> legalEntityPartners;

        /**
         * Usable range of the container's planning time level; the first nonzero value whose month
         * lies in it ends the scan for a partner.
         */
        private final MonthRange usableMonthRange;
        /**
         * When set, unselected direct children of a selected owner that carry counter-booking data
         * have their values reversed onto that selected parent.
         */
        private final boolean provideSubPositionAndAccount;
        private final JournalCounterBookingHandler journalCounterBookingHandler;
        private final DisplayCurrency displayCurrency;

        public SourceValueFinder(Set<ValueHolder> originalValueHolders, BalanceLeadOverBEDataContainer container) {
            this.bookValues = Maps.mutable.empty();
            this.originalValueHolders = originalValueHolders;

            this.profitCenter = (ProfitCenter) SarahServerUtil.getIdentifiableOrNull(container.getProfitCenter());
            this.financialArea = (FinancialArea) SarahServerUtil.getIdentifiableOrNull(container.getFinancialAreaIdentifiable());
            // The container's time level must resolve to a PlanningTimeLevel; its usable range is
            // read straight away.
            PlanningTimeLevel timeLevel = (PlanningTimeLevel) SarahServerUtil.getIdentifiableOrNull(container.getTimeLevel());
            this.usableMonthRange = timeLevel.getUsableMonthRange();
            this.valuationLevel = (ValuationLevel) SarahServerUtil.getIdentifiableOrNull(container.getBaseValuationLevel());
            this.actualTimeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
            this.legalEntityPartners = IteratorUtil.buildSet(SummaRoot.current().getLegalEntityPartnerFacade().getAllLegalEntityPartners(false));
            this.displayCurrency = ((TransactionCurrency) SarahServerUtil.getIdentifiableOrNull(container.getTransactionCurrency())).getDisplayCurrency();
            this.provideSubPositionAndAccount = container.getDeltaCorrectionDataContainer().isDeltaProvideSubPositionAndAccount();

            // Built from the planning level and financial area; it is used only by
            // hasCounterBookingData.
            this.journalCounterBookingHandler = JournalCounterBookingHandlerUtil.getJournalCounterBookingHandler(timeLevel, financialArea);
        }

        public Set<Map.Entry<BookKey, Long>> getSourceValuesMapEntries() {
            return bookValues.entrySet();
        }

        /**
         * Starts one walk per sub-ledger root of the financial area's general ledger, with no
         * parent.
         */
        public void findSourceValues() {
            List<CounterBookingOwner> ledgers = new FastList<>();

            ledgers.addAll(financialArea.getGeneralLedger()
                    .createSubLedgersSet()
                    .stream()
                    .map(AbstractLedger::getRoot)
                    .collect(Collectors.toList()));

            visitOwners(null, ledgers);
        }

        private void visitOwners(CounterBookingOwner parentOwner, List<CounterBookingOwner> children) {
            for (CounterBookingOwner child : children) {
                visitOwner(parentOwner, child);
            }
        }

        /**
         * Example with flag set: selected A has unselected child B, which has counter-booking
         * data, and B has selected child C. B's values are booked negated on A, and B becomes C's
         * parent, so C's values are booked on C with no reversal on A, because B is not selected.
         * With the flag unset, C's parent stays A, so C gets its values and A gets them negated.
         */
        private void visitOwner(CounterBookingOwner parentOwner, CounterBookingOwner owner) {
            boolean hasOriginalParent = false;
            if (provideSubPositionAndAccount && parentOwner != null) {
                // only sub positions of an originally selected parent that were not selected themselves are processed
                if (originalValueHolders.contains(parentOwner) && !originalValueHolders.contains(owner)) {
                    // if any of the given counterBooking values has delta data that has been warped originally,
                    // then add the inverse values for our hierarchy
                    if (hasCounterBookingData(owner)) {
                        addReversedValues(parentOwner, owner);
                        hasOriginalParent = true;
                    }
                }
            }
            if (originalValueHolders.contains(owner)) {
                // collect all values and add them to the given original account
                addCounterValues(parentOwner, owner);
                hasOriginalParent = true;
            }

            // An owner that booked anything becomes the parent for its subtree; otherwise the
            // nearest such ancestor is passed on.
            CounterBookingOwner nextParent = hasOriginalParent ? owner : parentOwner;
            for (CounterBookingOwner subChild : owner.getOwnerChildren()) {
                visitOwner(nextParent, subChild);
            }
        }

        /**
         * True when either the SALDO_PERIODIC_UPDATE or the DELTA entry of the handler's data is
         * non-null.
         */
        private boolean hasCounterBookingData(CounterBookingOwner owner) {
            Map<CounterBookingContainerValueType, ?> counterBookingData = journalCounterBookingHandler.getCounterBookingData(owner);
            return !(counterBookingData.get(CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE) == null &&
                    counterBookingData.get(CounterBookingContainerValueType.DELTA) == null);
        }

        /**
         * Reads the owner's values and books them negated on the selected parent only; the owner
         * itself gets nothing, since it is not a selected holder.
         */
        private void addReversedValues(CounterBookingOwner parentOwner, CounterBookingOwner owner) {
            // One key is reused; only the legal entity partner changes in the loop below.
            MutableValueKey tmpKey = new MutableValueKey()
                    .setValueHolder(owner)
                    .setFinancialValueHolder(profitCenter)
                    .setTimeLevel(actualTimeLevel)
                    .setValuationLevel(valuationLevel)
                    .setDisplayCurrency(displayCurrency)
                    .setTransactionCurrency(SummaRoot.current().getCurrencyFacade().getAllTransactionCurrenciesPlaceHolder())
                    .setTransactionType(-9999L);

            // Requires a current transaction; all reads use its revision.
            Revision revision = Transaction.current().getRevision();

            for (LegalEntityPartnerItem legalEntityPartnerItem : legalEntityPartners) {
                tmpKey.setLegalEntityPartner(legalEntityPartnerItem);

                TechnicalValueArray valueArray = LNValueStorage.current().getValue(revision, tmpKey);
                if (valueArray.getArrayLength() == 0) {
                    continue;
                }

                // The same index i, offset included, is used both for the value and for the month
                // lookup in the actual level's usable range.
                for (int i = valueArray.getOffset(); i < valueArray.getOffset() + valueArray.getArrayLength(); i++) {
                    long value = valueArray.getValue(i);
                    // Zero values are skipped before the range check, so they neither create a
                    // BookKey nor end the scan.
                    if (value == 0L) {
                        continue;
                    }

                    Month month = actualTimeLevel.getUsableMonthRange().getMonthAt(i);
                    // Ends the scan at the first nonzero value whose month lies in the planning
                    // range; that value and all later indices for this partner are not collected.
                    if (usableMonthRange.contains(month)) {
                        break;
                    }

                    addValue(parentOwner, legalEntityPartnerItem, month, -value);
                }
            }
        }

        /**
         * Books the selected owner's own values and, when its parent is selected too, the negated
         * values on that parent. For example, 500 in March gives C +500 and A -500 for that
         * partner.
         */
        private void addCounterValues(CounterBookingOwner parentOwner, CounterBookingOwner owner) {
            MutableValueKey tmpKey = new MutableValueKey()
                    .setValueHolder(owner)
                    .setFinancialValueHolder(profitCenter)
                    .setTimeLevel(actualTimeLevel)
                    .setValuationLevel(valuationLevel)
                    .setDisplayCurrency(displayCurrency)
                    .setTransactionCurrency(SummaRoot.current().getCurrencyFacade().getAllTransactionCurrenciesPlaceHolder())
                    .setTransactionType(-9999L);

            Revision revision = Transaction.current().getRevision();

            for (LegalEntityPartnerItem legalEntityPartnerItem : legalEntityPartners) {
                tmpKey.setLegalEntityPartner(legalEntityPartnerItem);

                TechnicalValueArray valueArray = LNValueStorage.current().getValue(revision, tmpKey);
                if (valueArray.getArrayLength() == 0) {
                    continue;
                }

                for (int i = valueArray.getOffset(); i < valueArray.getOffset() + valueArray.getArrayLength(); i++) {
                    long value = valueArray.getValue(i);
                    if (value == 0L) {
                        continue;
                    }
                    Month month = actualTimeLevel.getUsableMonthRange().getMonthAt(i);
                    if (usableMonthRange.contains(month)) {
                        break;
                    }

                    // Always add the value to the given original account
                    addValue(owner, legalEntityPartnerItem, month, value);
                    if (originalValueHolders.contains(parentOwner)) {
                        // Also revert the value, if the parent account has also been selected
                        addValue(parentOwner, legalEntityPartnerItem, month, -value);
                    }
                }
            }
        }

        /**
         * Throws for any holder outside the selected set, which keeps every BookKey resolvable to
         * a booking rule row.
         */
        private void addValue(ValueHolder valueHolder, LegalEntityPartnerItem legalEntityPartnerItem, Month monthAt, long value) {
            if (!originalValueHolders.contains(valueHolder)) {
                throw new IllegalArgumentException("snh: " + valueHolder.getNameAsString() + " is no original value holder");
            }

            BookKey bookKey = new BookKey(valueHolder, legalEntityPartnerItem, monthAt);
            // Adds to an existing sum. For example, +500 from one owner and -200 from a child for
            // the same key leave 300.
            if (bookValues.containsKey(bookKey)) {
                bookValues.put(bookKey, bookValues.get(bookKey) + value);
            } else {
                bookValues.put(bookKey, value);
            }
        }

    }

    /**
     * Turns each collected sum into sales tax and payment values on its booking rule row.
     */
    private static class ValueCalculator {

        private final ReceivableAndLiabilitiesDataContainer receivableAndLiabilitiesData;
        private final MonthRange usableMonthRange;
        private final TimeLevel actualTimeLevel;
        /**
         * Joined actual and planning ranges, handed to each PaymentConfigCache so it can handle
         * payment dates across both levels.
         */
        private final MonthRange extendedMonthRange;
        private final FinancialArea financialArea;

        public ValueCalculator(BalanceLeadOverBEDataContainer container) {
            this.receivableAndLiabilitiesData = container.getReceivableAndLiabilitiesDataContainer();

            PlanningTimeLevel timeLevel = (PlanningTimeLevel) SarahServerUtil.getIdentifiableOrNull(container.getTimeLevel());
            this.usableMonthRange = timeLevel.getUsableMonthRange();
            this.actualTimeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
            this.extendedMonthRange = actualTimeLevel.getUsableMonthRange().join(usableMonthRange);
            this.financialArea = (FinancialArea) SarahServerUtil.getIdentifiableOrNull(container.getFinancialAreaIdentifiable());
        }

        /**
         * With no sales tax set, the tax is 0. Otherwise, if calculateSalesTaxValue returns 1900
         * for 10000, 1900 is recorded for the key's month and 11900 is distributed.
         */
        public void calculateContainerValues(BookingRuleRowContainer bookingRuleRowContainer, BookKey key, long value) {
            SalesTax salesTax = (SalesTax) SarahServerUtil.getIdentifiableOrNull(bookingRuleRowContainer.getSalesTax());
            long saleTaxValue = salesTax == null ? 0 : salesTax.calculateSalesTaxValue(value);
            long saldoValue = value + saleTaxValue;

            if (saleTaxValue != 0) {
                bookingRuleRowContainer.addSalesTaxValue(key.getMonth(), saleTaxValue);
            }

            distributeValue(key, saldoValue, bookingRuleRowContainer);
        }

        /**
         * A new config is built for every entry, from the row's base period mode, payment rule
         * items and the financial year's first month.
         */
        private PaymentConfigCache createPaymentConfig(BookingRuleRowContainer bookingRuleRowContainer) {
            return new PaymentConfigCache(bookingRuleRowContainer.getBasePeriodMode(),
                    financialArea.getFirstMonthOfFinancialYear(),
                    toPartialPaymentItems(bookingRuleRowContainer.getPaymentRuleContainer()),
                    extendedMonthRange);
        }

        private List<PartialPaymentItem> toPartialPaymentItems(PaymentRuleContainer paymentRuleContainer) {
            List<PartialPaymentItem> list = new FastList<>();

            for (PartialPaymentItemContainer partialPaymentItemContainer : paymentRuleContainer.getPaymentItemList()) {
                list.add(new PartialPaymentItem(partialPaymentItemContainer));
            }

            return list;
        }

        /**
         * Each item's share is its rounded percentage of the value, and whatever the rounding
         * leaves over goes to the last item. For example, with 10001 and items of 33, 33 and 34
         * percent, if the rounded parts are 3300, 3300 and 3400, the last becomes 3401.
         */
        private void distributeValue(BookKey key, long value, BookingRuleRowContainer bookingRuleRowContainer) {
            long paymentValueToDistribute = value;

            PaymentConfigCache paymentConfig = createPaymentConfig(bookingRuleRowContainer);

            // Payment days are derived from the last day of the key's month, with the item index
            // passed to calcPaymentDay.
            Date baseDate = LisaTimeUtil.toDate(key.getMonth().getLastDay());
            LegalEntityPartnerItemTreeDataNode legalEntityPartnerItemNode = key.getLegalEntityPartnerItem().createIdentifiableView();

            List<PartialPaymentItem> paymentList = paymentConfig.getPartialPaymentItemList();

            for (int i = 0; i < paymentList.size(); i++) {
                PartialPaymentItem partialPaymentItem = paymentList.get(i);
                Date payDate = paymentConfig.calcPaymentDay(baseDate, i);
                long paymentValue = MathUtil.round(partialPaymentItem.getPercentage() / 100.0 * value);
                paymentValueToDistribute -= paymentValue;

                // add cent error to last payment item
                if (i == paymentList.size() - 1) {
                    paymentValue += paymentValueToDistribute;
                }
                
                // Payments dated outside the planning range are dropped, including any remainder
                // on the last item, so the booked total can be less than the value.
                if (paymentValue != 0 && usableMonthRange.contains(LisaTimeUtil.dateToLisaDay(payDate))) {
                    bookingRuleRowContainer.getValueDataContainer().addValue(legalEntityPartnerItemNode, LisaTimeUtil.dateToLisaDay(payDate).toMonth(), paymentValue);

                    // A partner first booked here gets a plan start value of 0, so it has an entry
                    // in the receivables and liabilities data.
                    if (!receivableAndLiabilitiesData.getLegalEntityPartnerItemTreeDataNodes().contains(legalEntityPartnerItemNode)) {
                        receivableAndLiabilitiesData.setPlanStartValue(legalEntityPartnerItemNode, 0L);
                    }
                }
            }
        }
    }

    /**
     * Map key for summed values; holder and month must be non-null, and the partner may be null.
     */
    static final class BookKey {
        private ValueHolder valueHolder;
        private LegalEntityPartnerItem legalEntityPartnerItem;
        private Month month;

        public BookKey(ValueHolder valueHolder, LegalEntityPartnerItem legalEntityPartnerItem, Month month) {
            this.valueHolder = valueHolder;
            this.legalEntityPartnerItem = legalEntityPartnerItem;
            this.month = month;
        }

        public ValueHolder getValueHolder() {
            return valueHolder;
        }

        public LegalEntityPartnerItem getLegalEntityPartnerItem() {
            return legalEntityPartnerItem;
        }

        public Month getMonth() {
            return month;
        }

        @Override
        public String toString() {
            // Calls month.getName directly, so the month must be non-null.
            return "BookKey (" +
                    "valueHolder=" + (valueHolder != null ? valueHolder.getNameAsString() : null) +
                    ", legalEntityPartner=" + (legalEntityPartnerItem != null ? legalEntityPartnerItem.getNameAsString() : null) +
                    ", month=" + month.getName() +
                    ')';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BookKey bookKey = (BookKey) o;

            // valueHolder is dereferenced without a check, so a key with a null holder throws
            // here.
            if (!valueHolder.equals(bookKey.valueHolder)) return false;
            if (legalEntityPartnerItem != null ? !legalEntityPartnerItem.equals(bookKey.legalEntityPartnerItem) : bookKey.legalEntityPartnerItem != null)
                return false;
            return month.equals(bookKey.month);
        }

        @Override
        public int hashCode() {
            // Combines the three fields with the usual factor 31, matching the fields compared in
            // equals.
            int result = valueHolder.hashCode();
            result = 31 * result + (legalEntityPartnerItem != null ? legalEntityPartnerItem.hashCode() : 0);
            result = 31 * result + month.hashCode();
            return result;
        }
    }

}
