/*
 * Assembles one chapter of a consolidation status report. createChapter picks the circle's process
 * status config for capital, debts or income/expense consolidation and creates a single calculator
 * for the chapter. For each config element it builds an AccountProvider, which lists accounts
 * either from an explicit list or from a financial position tree. It then hands that provider and
 * the calculator to a zero-check or parent-check section builder, whose blocks are appended in
 * order. The calculator reads per-partner values through AccountValueAccessBridge and keeps
 * mutable per-partner maps. Each check call replaces the value maps, so totals read afterwards
 * refer to the last account checked.
 */
package com.calnolio.summa.database.model.report.consolidation;

import com.calnolio.lisa.doc.html.ChapterBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircleMember;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationProcessStatusConfig;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationProcessStatusConfigElement;
import com.calnolio.summa.database.model.legalconsolidation.IndividualAccountsConsolidationProcessStatusConfigElement;
import com.calnolio.summa.database.model.legalconsolidation.PositionConsolidationProcessStatusConfigElement;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;

public class ReportChapterBuilder {
    private ConsolidationCircle consolidationCircle;
    private TimeLevel timeLevel;
    private ValuationLevel valuationLevel;
    private Period period;
    byte chapterType;

    /**
     * Only stores the context. Nothing is read from the circle until createChapter runs.
     */
    public ReportChapterBuilder(final ConsolidationCircle consolidationCircle, final TimeLevel timeLevel,
                                final ValuationLevel valuationLevel, final Period period) {

        this.consolidationCircle = consolidationCircle;
        this.timeLevel = timeLevel;
        this.valuationLevel = valuationLevel;
        this.period = period;
    }

    /**
     * Chapter types 1 (capital) and 2 (debts) both map to CAPITAL_OR_DEBTS_CONSOLIDATION (25), and
     * type 3 maps to INCOME_EXPENSE_CONSOLIDATION (23). Any other value throws before any work is
     * done. The chosen byte reaches readHolderValue as checkType, which selects the entry read
     * from each ValueArray.
     */
    public ChapterBlock createChapter(final byte chapterType) {
        this.chapterType = chapterType;
        ConsolidationProcessStatusConfig processStatusConfig;
        byte consolidationType;
        if (chapterType == 1) {
            processStatusConfig = consolidationCircle.getCapitalConsolidationProcessStatusConfig();
            consolidationType = ConsolidationStatusReportCalculator.CAPITAL_OR_DEBTS_CONSOLIDATION;
        } else if (chapterType == 2) {
            processStatusConfig = consolidationCircle.getDebtsConsolidationProcessStatusConfig();
            consolidationType = ConsolidationStatusReportCalculator.CAPITAL_OR_DEBTS_CONSOLIDATION;
        } else if (chapterType == 3) {
            processStatusConfig = consolidationCircle.getIncomeExpenseConsolidationProcessStatusConfig();
            consolidationType = ConsolidationStatusReportCalculator.INCOME_EXPENSE_CONSOLIDATION;
        } else {
            throw new IllegalArgumentException("snh");
        }

        // A single calculator serves every section of the chapter, so its checkData map is shared
        // across all elements and accounts.
        ConsolidationStatusReportCalculator calculator = new ConsolidationStatusReportCalculator(consolidationCircle,
                timeLevel, valuationLevel, period);

        ChapterBlock chapter = new ChapterBlock(getName(chapterType));

        Iterator iter = processStatusConfig.getElementList().iterator();
        while (iter.hasNext()) {
            ConsolidationProcessStatusConfigElement element = (ConsolidationProcessStatusConfigElement) iter.next();
            AccountProvider provider = new AccountProvider(element);
            // Skips elements whose provider resolved no accounts, such as a position element with
            // no position, so they add no blocks to the chapter.
            if (provider.hasNoAccounts()) {
                continue;
            }
            List blocks;
            // check type 1: zero check, 2: comparison against the parent company
            if (element.getCheckType() == 1) {
                ZeroCheckReportChapterSectionBuilder builder = new ZeroCheckReportChapterSectionBuilder(provider,
                        calculator, consolidationType);
                blocks = builder.buildContent();

            } else if (element.getCheckType() == 2) {
                ParentCheckReportChapterSectionBuilder builder = new ParentCheckReportChapterSectionBuilder(provider,
                        calculator, consolidationType);
                blocks = builder.buildContent();
            } else {
                // An element with any other check type aborts the whole chapter, including
                // sections already built.
                throw new IllegalArgumentException("snh");
            }

            // Appends the section's blocks in the order the builder returned them.
            Iterator iter2 = blocks.iterator();
            while (iter2.hasNext()) {
                MediaBlock block = (MediaBlock) iter2.next();
                chapter.addBlock(block);
            }
        }

        return chapter;
    }

    /**
     * Uses the same 1/2/3 mapping as createChapter, and any other value throws.
     */
    public @NotNull NameData getName(final byte configType) {
        switch (configType) {
            case 1:
                return (NameData) UIName.DE("Kapitalkonsolidierung");
            case 2:
                return (NameData) UIName.DE("Schuldenkonsolidierung");
            case 3:
                return (NameData) UIName.DE("Aufwands- und Ertragskonsolidierung");
            default:
                throw new IllegalArgumentException("snh");
        }
    }

    /**
     * Turns a status config element into the list of accounts to check, and records through
     * providerType which of the two element kinds it came from.
     */
    public static class AccountProvider {
        public static final byte POSITION = 1;
        public static final byte INDIVIDUAL = 2;
        private ConsolidationProcessStatusConfigElement element;
        private List<Account> accounts;
        private byte providerType;

        public AccountProvider(final ConsolidationProcessStatusConfigElement element) {
            this.element = element;

            // Individual elements use the list returned by getAccountList as their account list.
            if (element instanceof IndividualAccountsConsolidationProcessStatusConfigElement) {
                providerType = INDIVIDUAL;
                accounts = ((IndividualAccountsConsolidationProcessStatusConfigElement) element).getAccountList();
            } else if (element instanceof PositionConsolidationProcessStatusConfigElement) {
                // Position elements start with an empty list. When the position is null the list
                // stays empty, so hasNoAccounts reports true and createChapter skips the element.
                providerType = POSITION;
                accounts = new ArrayList<Account>();
                FinancialPosition position = ((PositionConsolidationProcessStatusConfigElement) element)
                        .getPosition();
                if (position != null) {
                    collectAccounts(position, accounts);
                }
            } else {
                throw new IllegalArgumentException("unknown ConsolidationProcessStatusConfigElement found: "
                        + element);
            }
        }

        public byte getProviderType() {
            return providerType;
        }

        public List getAccounts() {
            return accounts;
        }


        /**
         * Depth-first: a position's own accounts come first, then each child's, recursively.
         * Children that are not FinancialPosition are skipped together with their whole subtree.
         * For example, position A with account a1, a financial child B with b1 and a plain child C
         * with c1 gives [a1, b1]. An account reached twice is added twice.
         */
        private void collectAccounts(final FinancialPosition position, final List accounts) {
            accounts.addAll(position.getAccounts());

            Iterator iter = position.getChildren().iterator();
            while (iter.hasNext()) {
                Position position1 = (Position) iter.next();
                if (position1 instanceof FinancialPosition) {
                    collectAccounts((FinancialPosition) position1, accounts);
                }
            }
        }

        public String getName() {
            return element.getNameAsString();
        }

        /**
         * The parent-check intro text uses this name for position providers.
         */
        public @NotNull NameData getModelLocalName() {
            return element.getPositionModelLocalName();
        }

        public boolean hasNoAccounts() {
            return accounts.isEmpty();
        }
    }


    /**
     * This is an inner class, so it needs an enclosing ReportChapterBuilder, and createChapter
     * provides one. The two constants are the check-type values createChapter passes in. Each one
     * ends up as the checkType used to pick a value from a ValueArray.
     */
    public class ConsolidationStatusReportCalculator {
        public static final byte CAPITAL_OR_DEBTS_CONSOLIDATION = 25;
        public static final byte INCOME_EXPENSE_CONSOLIDATION = 23;
        private ConsolidationCircle consolidationCircle;
        private TimeLevel timeLevel;
        private ValuationLevel valuationLevel;
        private Period period;
        private DisplayCurrency displayCurrency;
        /**
         * decimalDigits comes from the display currency. Check comparisons round to it, and every
         * FormattedNumber built here uses it.
         */
        private int decimalDigits = 0;
        private FinancialValueHolder parentUnit;
        /**
         * Holds the partners of the circle plus the default partner. The partner iterator keeps
         * only these.
         */
        private Set partnerItems;


        /**
         * Maps each partner to its list of DataEntry detail rows. A partner's list is replaced
         * each time a check visits that partner. Partners not booked on the current account keep
         * the lists from an earlier account.
         */
        private Map<LegalEntityPartnerItem, List> checkData = new HashMap<LegalEntityPartnerItem, List>();

        /**
         * parentValues is filled only by parentCheck, while circleValues is replaced by both
         * checks. zeroCheck therefore leaves the previous account's parent values in place.
         */
        private Map<LegalEntityPartnerItem, Double> parentValues;
        private Map<LegalEntityPartnerItem, Double> circleValues;

        public ConsolidationStatusReportCalculator(final ConsolidationCircle consolidationCircle,
                                                   final TimeLevel timeLevel, final ValuationLevel valuationLevel, final Period period) {

            this.consolidationCircle = consolidationCircle;
            this.timeLevel = timeLevel;
            this.valuationLevel = valuationLevel;
            this.period = period;
            // The parent unit, display currency, decimal digits and partner set are resolved once
            // here. Every later check reuses them.
            this.parentUnit = consolidationCircle.getParentConsolidationUnit();
            this.displayCurrency = consolidationCircle.getConsolidationConsolidationAccountingArea()
                    .getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency();
            this.decimalDigits = displayCurrency.getDecimalDigits();
            this.partnerItems = collectPartnerItems();
        }

        public Map<LegalEntityPartnerItem, Boolean> zeroCheck(Account account, byte checkType) {
            // For each partner booked on the account that is also in partnerItems, sums the circle
            // value and keeps it unrounded. The partner passes when the value, rounded to
            // decimalDigits, equals zero. For example, with 2 digits a value of 0.004 rounds to
            // zero and passes.
            Map<LegalEntityPartnerItem, Boolean> result = new HashMap<LegalEntityPartnerItem, Boolean>();
            this.circleValues = new HashMap<LegalEntityPartnerItem, Double>();
            Iterator accountPartnerIter = new ConsolidationCircleLegalEntityPartnerIterator(
                    LNValueStorage.current().getBookedLegalEntityPartner(account).iterator());

            while (accountPartnerIter.hasNext()) {
                LegalEntityPartnerItem partner = (LegalEntityPartnerItem) accountPartnerIter.next();

                // calculateCircleValue appends to this list, so it must exist before that call.
                this.checkData.put(partner, new ArrayList());

                double value = calculateCircleValue(account, partner, checkType);
                this.circleValues.put(partner, value);
                value = MathUtil.round(value, decimalDigits);

                boolean check = Double.compare(value, 0.0d) == 0;
                result.put(partner, Boolean.valueOf(check));
            }
            return result;
        }

        public Map<LegalEntityPartnerItem, Boolean> parentCheck(Account account, byte checkType) {
            // For each partner booked on the account that is also in partnerItems, compares the
            // parent unit's own value with the summed circle value after rounding both. For
            // example, with 2 digits, parent 100.004 and circle 100.001 both round to 100.00 and
            // pass. The unrounded values are kept for the totals.
            Map<LegalEntityPartnerItem, Boolean> result = new HashMap<LegalEntityPartnerItem, Boolean>();

            this.parentValues = new HashMap<LegalEntityPartnerItem, Double>();
            this.circleValues = new HashMap<LegalEntityPartnerItem, Double>();

            Iterator iter = new ConsolidationCircleLegalEntityPartnerIterator(LNValueStorage.current()
                    .getBookedLegalEntityPartner(account).iterator());
            // This holder is reused for each partner's parent read, and readHolderValue resets it
            // every time.
            AccountValueKey.ParameterHolder params = new AccountValueKey.ParameterHolder();

            while (iter.hasNext()) {
                LegalEntityPartnerItem partner = (LegalEntityPartnerItem) iter.next();

                this.checkData.put(partner, new ArrayList());

                double value = readHolderValue(account, this.parentUnit, partner.getObjectID(), checkType, params);
                this.parentValues.put(partner, new Double(value));

                value = calculateCircleValue(account, partner, checkType);
                this.circleValues.put(partner, new Double(value));

                value = MathUtil.round(this.parentValues.get(partner).doubleValue(), decimalDigits);
                double value2 = MathUtil.round(this.circleValues.get(partner).doubleValue(), decimalDigits);

                boolean check = (Double.compare(value, value2) == 0);
                result.put(partner, Boolean.valueOf(check));
            }
            return result;
        }

        public List getCheckData(LegalEntityPartnerItem partner) {
            return this.checkData.get(partner);
        }

        /**
         * Sums the unrounded parent values of the last parentCheck's partners. An empty map gives
         * 0.
         */
        public FormattedNumber getParentValue() {
            double parentvalue = 0.0d;
            Iterator it = this.parentValues.values().iterator();
            while (it.hasNext()) {
                parentvalue += ((Double) it.next()).doubleValue();
            }
            return new FormattedNumber(parentvalue, decimalDigits, true);
        }

        /**
         * Sums the unrounded circle values of the last check's partners. An empty map gives 0.
         */
        public FormattedNumber getCircleValue() {
            double value = 0.0d;
            Iterator it = this.circleValues.values().iterator();
            while (it.hasNext()) {
                value += ((Double) it.next()).doubleValue();
            }
            return new FormattedNumber(value, decimalDigits, true);
        }

        /**
         * Returns one partner's circle value from the last check, so the partner must have been
         * visited by that check.
         */
        public FormattedNumber getValue(LegalEntityPartnerItem partner) {
            return new FormattedNumber(this.circleValues.get(partner).doubleValue(), decimalDigits, true);
        }

        public Period getPeriod() {
            return this.period;
        }

        public @NotNull NameData getConsolidationCircleName() {
            return consolidationCircle.getModelLocaleName();
        }

        public @NotNull NameData getParentCompanyName() {
            return parentUnit.getModelLocaleName();
        }


        private class ConsolidationCircleLegalEntityPartnerIterator
                extends IteratorUtil.FilterIterator<LegalEntityPartnerItem> {
            public ConsolidationCircleLegalEntityPartnerIterator(Iterator<LegalEntityPartnerItem> defaultIterator) {
                super(defaultIterator);
            }

            @Override
            public boolean accept(LegalEntityPartnerItem legalEntityPartnerItem) {
                return partnerItems.contains(legalEntityPartnerItem);
            }
        }

        /**
         * Merges the direct members and the deep sub-members, dropping duplicates through the set,
         * and gathers the partner items of their consolidatables. The default partner is then
         * added, so the checks include it ("inkl. des Standard-Partners") even when no
         * consolidatable lists it.
         */
        private Set collectPartnerItems() {
            Set<ConsolidationCircleMember> members = new HashSet();
            members.addAll(consolidationCircle.getConsolidationCircleMemberList());
            members.addAll(consolidationCircle.getDeepSubMemberList());

            Set<FinancialConsolidatable> consolidatables = new HashSet<FinancialConsolidatable>();
            for (ConsolidationCircleMember member : members) {
                consolidatables.add(member.getFinancialConsolidatable());
            }

            Set<LegalEntityPartnerItem> result = new HashSet<LegalEntityPartnerItem>();
            for (FinancialConsolidatable consolidatable : consolidatables) {
                result.addAll(consolidatable.getLegalEntityPartnerSupport()
                        .getLegalEntityPartnerItemSet());
            }
            result.add(SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner());
            return result;
        }

        /**
         * Reads the value of every direct member, then of every deep sub-member and accounting
         * area. Member entries are mapped to their consolidatable, and the other entries are cast
         * to FinancialValueHolder. Each read is recorded as a DataEntry and added to the sum. The
         * circle's own consolidation accounting area is then read and added last. The caller must
         * already have put a list for the partner into checkData.
         */
        private double calculateCircleValue(Account account, LegalEntityPartnerItem partner, byte checkType) {
            double value = 0.0d;
            Iterator iter = new IteratorUtil.MultipleIterator(new Iterator[]{
                    consolidationCircle.getConsolidationCircleMemberList().iterator(),
                    consolidationCircle.getDeepSubMemberAndConsolidationAccountingAreaList().iterator()});
            AccountValueKey.ParameterHolder params = new AccountValueKey.ParameterHolder();

            while (iter.hasNext()) {
                Object next = iter.next();
                FinancialValueHolder member = next instanceof ConsolidationCircleMember
                        ? ((ConsolidationCircleMember) next).getFinancialConsolidatable()
                        : (FinancialValueHolder) next;

                double tempValue = readHolderValue(account, member, partner.getObjectID(),
                        checkType, params);
                this.checkData.get(partner).add(new DataEntry(
                                member,
                                partner,
                                new FormattedNumber(tempValue, decimalDigits, true))
                );

                value += tempValue;
            }

            ConsolidationAccountingArea caa = consolidationCircle.getConsolidationConsolidationAccountingArea();
            double tempValue = readHolderValue(account, caa, partner.getObjectID(), checkType, params);
            this.checkData.get(partner).add(new DataEntry(
                            caa, partner,
                            new FormattedNumber(tempValue, decimalDigits, true))
            );
            value += tempValue;
            return value;
        }

        /**
         * Builds an AccountValueKey from the account, the holder, the time and valuation levels,
         * the all-transaction-currencies placeholder, the display currency, the partner and a
         * fixed transaction-type id. It then returns the ValueArray entry for the period selected
         * by checkType.
         */
        private double readHolderValue(Account account, FinancialValueHolder member, long partnerItemOID,
                                       byte checkType,
                                       AccountValueKey.ParameterHolder params) {
            // The holder is shared across calls, so earlier fields must be cleared before new ones
            // are set.
            params.resetFields();

            params.setValueHolderOID(account.getObjectID());
            params.setConsolidatableOID(member.getObjectID());
            params.setTimeLevelOID(timeLevel.getObjectID());
            params.setValuationLevelOID(valuationLevel.getObjectID());
            params.setTransactionCurrencyOID(
                    SummaRoot.current().getCurrencyFacade().getAllTransactionCurrenciesPlaceHolder().getObjectID());
            params.setDisplayCurrencyOID(displayCurrency.getObjectID());
            params.setLegalEntityPartnerValueProviderOID(partnerItemOID);
            params.setTransactionTypeOIDs(new long[]{-9999L});
            ValueArray values = AccountValueAccessBridge.getValue(AccountValueKey.create(params));
            FormattedNumber value = new FormattedNumber(values.getValue(period, checkType), decimalDigits, true);
            return value.doubleValue();
        }


        /**
         * One detail row of a check: which holder contributed which amount for which partner.
         * Lists of these are handed out by getCheckData.
         */
        class DataEntry {
            FinancialValueHolder holder;
            LegalEntityPartnerItem partnerItem;
            FormattedNumber amount;

            public DataEntry(FinancialValueHolder holder_, LegalEntityPartnerItem partnerItem_,
                             FormattedNumber amount_) {
                holder = holder_;
                partnerItem = partnerItem_;
                amount = amount_;
            }

            public FinancialValueHolder getConsolidationUnit() {
                return holder;
            }

            public LegalEntityPartnerItem getLegalEntityPartnerItem() {
                return partnerItem;
            }

            public FormattedNumber getAmount() {
                return amount;
            }
        }
    }
}
