/*
 * Adapts a stored credit line interest calc BE to the CreditLineInterestBEDataProvider interface,
 * so the calculation reads options, account and partner OIDs, stored values and earlier bookings
 * as plain values instead of model objects. The constructor captures the usable month range and an
 * interest rate configuration container once; every other getter reads the BE on each call.
 * Optional accounts and partners come back as -1 when unset. The static getAffectionState climbs
 * from a value holder through parent positions, splitting at saldo switch accounts and positions,
 * to decide whether it falls fully, partly or not at all under the calculation base list.
 */
package com.calnolio.summa.database.model.businessevent.creditlineinterestcalc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.CreditLineInterestOptions;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation.CreditLineInterestBEDataProvider;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.subcontainer.InterestRateConfigurationContainer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Final and only constructible within this package, so instances come from code beside the BE
 * rather than from the calculation side.
 */
public final class PersistentCreditLineInterestBEDataProvider implements CreditLineInterestBEDataProvider {

    private final CreditLineInterestCalcBE creditLineInterestCalcBE;

    /**
     * The usable month range of the time level of this data provider's credit line interest calc BE.
     */
    private final MonthRange usableMonthRange;

    /**
     * Container created from this data provider's credit line interest calc BE's interest rate configuration.
     */
    private final InterestRateConfigurationContainer interestConfigurationContainer;

    /**
     * Both derived fields are evaluated here, so the BE's time level and interest rate
     * configuration must already be set when the provider is built.
     */
    PersistentCreditLineInterestBEDataProvider(CreditLineInterestCalcBE creditLineInterestCalcBE) {
        this.creditLineInterestCalcBE = creditLineInterestCalcBE;
        this.usableMonthRange = creditLineInterestCalcBE.getTimeLevel().getUsableMonthRange();
        // The container is built once and handed out unchanged by
        // getInterestConfigurationContainer, rather than rebuilt per call.
        this.interestConfigurationContainer = creditLineInterestCalcBE.getInterestRateConfiguration().createContainer();
    }

    @Override
    public CreditLineInterestOptions.SaldoType getSaldoType() {
        return creditLineInterestCalcBE.getSaldoType();
    }

    @Override
    public Iterator<Long> getBaseValueHoldersOIDs() {
        // Maps each value holder of the calculation base list to its object ID on the fly; the
        // list iterator is obtained when this method is called, and remove is passed straight to
        // it.
        return new Iterator<Long>() {
            Iterator<ValueHolder> holders = creditLineInterestCalcBE.getCalculationBaseList().iterator();

            @Override
            public boolean hasNext() {
                return holders.hasNext();
            }

            @Override
            public Long next() {
                return holders.next().getObjectID();
            }

            @Override
            public void remove() {
                holders.remove();
            }
        };
    }

    @Override
    public boolean calculateGraduatedInterests() {
        return creditLineInterestCalcBE.calculateGraduatedInterests();
    }

    @Override
    public long getPositiveCalculationBaseBankAccountOID() {
        // No null check here, unlike the partner getter below: the positive bank and its bookable
        // account must exist or this throws a NullPointerException.
        return creditLineInterestCalcBE.getInterestRatePositiveBank().getBookableAccount().getObjectID();
    }

    @Override
    public long getPositiveCalculationBaseBankLegalEntityPartnerOID() {
        LegalEntityPartnerItem legalEntityPartner = creditLineInterestCalcBE.getInterestRatePositiveBank()
                .getLegalEntityPartner();
        // -1 marks an unset partner; callers get a primitive long, so null cannot be used.
        return legalEntityPartner != null ? legalEntityPartner.getObjectID() : -1;
    }

    @Override
    public long getNegativeCalculationBaseBankAccountOID() {
        // Same contract as the positive bank: the negative bank and its bookable account are
        // required.
        return creditLineInterestCalcBE.getInterestRateNegativeBank().getBookableAccount().getObjectID();
    }

    @Override
    public long getNegativeCalculationBaseBankLegalEntityPartnerOID() {
        LegalEntityPartnerItem legalEntityPartner = creditLineInterestCalcBE.getInterestRateNegativeBank()
                .getLegalEntityPartner();
        return legalEntityPartner != null ? legalEntityPartner.getObjectID() : -1;
    }

    @Override
    public long getPositiveCalculationBaseDeltaAccountOID() {
        return creditLineInterestCalcBE.getInterestRatePositiveGuV().getBookableAccount().getObjectID();
    }

    @Override
    public long getPositiveCalculationBaseDeltaLegalEntityPartnerOID() {
        LegalEntityPartnerItem legalEntityPartner = creditLineInterestCalcBE.getInterestRatePositiveGuV()
                .getLegalEntityPartner();
        return legalEntityPartner != null ? legalEntityPartner.getObjectID() : -1;
    }

    @Override
    public long getNegativeCalculationBaseDeltaAccountOID() {
        return creditLineInterestCalcBE.getInterestRateNegativeGuV().getBookableAccount().getObjectID();
    }

    @Override
    public long getNegativeCalculationBaseDeltaLegalEntityPartnerOID() {
        LegalEntityPartnerItem legalEntityPartner = creditLineInterestCalcBE.getInterestRateNegativeGuV()
                .getLegalEntityPartner();
        return legalEntityPartner != null ? legalEntityPartner.getObjectID() : -1;
    }

    @Override
    public long getAccrualBankAccountOID() {
        // The accrual account is optional; -1 stands in for it, which getBookedValues then treats
        // as "no bookings".
        return creditLineInterestCalcBE.getAccrualBankAccount() != null
                ? creditLineInterestCalcBE.getAccrualBankAccount().getObjectID() : -1;
    }

    @Override
    public long getAccrualBankLegalEntityPartnerOID() {
        return creditLineInterestCalcBE.getAccrualBankPartner() != null
                ? creditLineInterestCalcBE.getAccrualBankPartner().getObjectID() : -1;
    }

    @Override
    public ValueArray getValueArray(long holderOID) {
        ProfitCenter profitCenter = creditLineInterestCalcBE.getProfitCenterValue();
        // The profit center takes precedence; the financial area is used only when no profit
        // center is set.
        long consolidatableOID = profitCenter != null
                ? profitCenter.getObjectID() : creditLineInterestCalcBE.getFinancialArea().getObjectID();
        DisplayCurrency displayCurrency = creditLineInterestCalcBE.getTransactionCurrency().getDisplayCurrency();

        // The key combines the requested holder with the BE's consolidatable, time level, base
        // valuation level and the display currency of its transaction currency.
        AccountValueKey.ParameterHolder parameters = new AccountValueKey.ParameterHolder();
        parameters.setValueHolderOID(holderOID);
        parameters.setConsolidatableOID(consolidatableOID);
        parameters.setTimeLevelOID(creditLineInterestCalcBE.getTimeLevel().getObjectID());
        parameters.setValuationLevelOID(creditLineInterestCalcBE.getBaseLevel().getObjectID());
        // This and the partner value provider and transaction type below are fixed constants
        // rather than values taken from the BE.
        parameters.setTransactionCurrencyOID(1355L);
        parameters.setDisplayCurrencyOID(displayCurrency.getObjectID());
        parameters.setLegalEntityPartnerValueProviderOID(4203L);
        parameters.setTransactionTypeOIDs(new long[] { -9999 });

        return AccountValueAccessBridge.getValue(AccountValueKey.create(parameters));
    }

    @Override
    public Map<Month, Long> getBookedValues(long bankAccountOID) {
        Map<Month, Long> bookedValues = new HashMap<>();
        // Non-positive OIDs, such as the -1 returned for an unset accrual account, yield an empty
        // map without reading any entries.
        if (bankAccountOID > 0) {
            Iterator<BookingEntry> entries = EntryManager.getEntries(creditLineInterestCalcBE);
            BookingEntry entry;
            while (entries.hasNext()) {
                entry = entries.next();
                if (entry.getAccount().getObjectID() == bankAccountOID) {
                    // Keyed by month only, so several entries on the same account in one month
                    // overwrite each other: entries of 100 and then 50 in March leave March mapped
                    // to 50.
                    bookedValues.put(LisaTimeUtil.dateToLisaDay(entry.getDay()).toMonth(), entry.getValue());
                }
            }
        }
        return bookedValues;
    }

    @Override
    public AffectionState getAffectionState(long valueHolderOID) {
        // Non-positive OIDs short-circuit to NON_AFFECTS; otherwise the holder is looked up and
        // cast, so an OID of a non-ValueHolder fails with a ClassCastException.
        if (valueHolderOID > 0) {
            ValueHolder valueHolder = (ValueHolder) IdentifiableManager.current()
                    .getIdentifiableThrowRuntimeException(valueHolderOID);
            // A fresh visited set per top-level query keeps recursion guards from leaking between
            // calls.
            return getAffectionState(creditLineInterestCalcBE.getCalculationBaseList(), valueHolder,
                    new HashSet<ValueHolder>());
        } else {
            return AffectionState.NON_AFFECTS;
        }
    }

    /**
     * Package-level helper with the same requirement as getPositiveCalculationBaseBankAccountOID:
     * the positive bank must have a bookable account.
     */
    AffectionState getPositiveBankAffectionState() {
        return getAffectionState(creditLineInterestCalcBE.getCalculationBaseList(),
                creditLineInterestCalcBE.getInterestRatePositiveBank().getBookableAccount(),
                new HashSet<ValueHolder>());
    }

    AffectionState getNegativeBankAffectionState() {
        return getAffectionState(creditLineInterestCalcBE.getCalculationBaseList(),
                creditLineInterestCalcBE.getInterestRateNegativeBank().getBookableAccount(),
                new HashSet<ValueHolder>());
    }

    AffectionState getAccrualBankAffectionState() {
        // An unset accrual account cannot lie under the calculation base, so it is reported as
        // unaffected without searching.
        if (creditLineInterestCalcBE.getAccrualBankAccount() == null) {
            return AffectionState.NON_AFFECTS;
        } else {
            return getAffectionState(creditLineInterestCalcBE.getCalculationBaseList(),
                    creditLineInterestCalcBE.getAccrualBankAccount(), new HashSet<ValueHolder>());
        }
    }

    @Override
    public CreditLineInterestOptions.BankBookingPeriodicity getBankBookingPeriodicity() {
        return creditLineInterestCalcBE.getBankBookingPeriodicity();
    }

    @Override
    public CreditLineInterestOptions.DeltaBookingPeriodicity getDeltaBookingPeriodicity() {
        return creditLineInterestCalcBE.getDeltaBookingPeriodicity();
    }

    @Override
    public boolean isSourceValuationLevelAffectedByBookingValuationLevel() {
        ValuationLevel sourceValuationLevel = creditLineInterestCalcBE.getBaseLevel();
        ValuationLevelDelta bookingLevel = creditLineInterestCalcBE.getValuationLevelDelta();
        // A plain level only counts when it is the booking delta itself: plain level 7 against
        // delta 7 gives true, against delta 8 false.
        if (!(sourceValuationLevel instanceof ValuationLevelGroup)
                && sourceValuationLevel.getObjectID() != bookingLevel.getObjectID()) {
            return false;
        } else {
            // Reached for a plain level with equal IDs, which gives true, or for a group, where
            // membership of the booking delta decides.
            return !(sourceValuationLevel instanceof ValuationLevelGroup)
                    || ((ValuationLevelGroup) sourceValuationLevel).containsValuationLevelDelta(bookingLevel);
        }
    }

    @Override
    public MonthRange getTimeLevelMonthRange() {
        // Precomputed in the constructor, so later changes to the time level are not reflected.
        return usableMonthRange;
    }

    /**
     * Not part of the CreditLineInterestBEDataProvider interface; it exposes the container built
     * at construction.
     */
    public InterestRateConfigurationContainer getInterestConfigurationContainer() {
        return interestConfigurationContainer;
    }

    /**
     * Recursive search: if the provider is a saldo switch not yet visited, both of its sides are
     * evaluated and combined; else a direct match with a base holder gives AFFECTS; else the
     * search moves to the parent position, ending with NON_AFFECTS at the root. The set records
     * holders already split so a switch is split at most once per query. With an empty base list
     * the loop is skipped and only the parent climb runs.
     */
    public static AffectionState getAffectionState(List<ValueHolder> calculationBaseValueHolders,
            ValueHolder valueProviderValueHolder, Set<ValueHolder> valueProviderParentHolders) {
        LedgerSaldoSwitchHandler saldoSwitchHandler = SummaRoot.current().getLedgerSaldoSwitchHandler();
        // The saldo switch branches return inside the first iteration, so the split is effectively
        // decided once; later iterations only test for a direct match.
        for (ValueHolder valueHolder : calculationBaseValueHolders) {
            // Prevent endless recursion
            if (!valueProviderParentHolders.contains(valueProviderValueHolder)) {
                if ((valueProviderValueHolder instanceof Account)
                        && saldoSwitchHandler.isAccountSaldoSwitchAccount((Account) valueProviderValueHolder)) {
                    Account valueProvider = (Account) valueProviderValueHolder;
                    BookableAccount debitSaldoSwitchAccount = saldoSwitchHandler.getDebitSaldoSwitchAccount(valueProvider);
                    BookableAccount creditSaldoSwitchAccount = saldoSwitchHandler.getCreditSaldoSwitchAccount(valueProvider);
                    // Both sides are marked before recursing, so the recursive calls on them skip
                    // the split and go straight to matching and climbing.
                    valueProviderParentHolders.add(debitSaldoSwitchAccount);
                    valueProviderParentHolders.add(creditSaldoSwitchAccount);

                    AffectionState debitAffectedState = getAffectionState(calculationBaseValueHolders,
                            debitSaldoSwitchAccount, valueProviderParentHolders);
                    AffectionState creditAffectedState = getAffectionState(calculationBaseValueHolders,
                            creditSaldoSwitchAccount, valueProviderParentHolders);

                    // If both paths merge again into the final position affected state is valid for both
                    if (debitAffectedState.equals(AffectionState.AFFECTS)
                            && creditAffectedState.equals(AffectionState.AFFECTS)) {
                        return AffectionState.AFFECTS;
                    } else if (debitAffectedState.equals(AffectionState.NON_AFFECTS)
                            && creditAffectedState.equals(AffectionState.NON_AFFECTS)) {
                        return AffectionState.NON_AFFECTS;
                    } else {
                        return AffectionState.PART_AFFECTS;
                    }
                } else if ((valueProviderValueHolder instanceof FinancialPosition)
                        && saldoSwitchHandler.isSaldoSwitchPosition((FinancialPosition) valueProviderValueHolder)) {
                    FinancialPosition valueProvider = (FinancialPosition) valueProviderValueHolder;
                    FinancialPosition oppositePosition = saldoSwitchHandler
                            .getOppositePositionOrNull(valueProvider);
                    // The position itself is marked too, so the first recursive call on this same
                    // position no longer splits and instead matches or climbs its own branch.
                    valueProviderParentHolders.add(valueProvider);
                    valueProviderParentHolders.add(oppositePosition);

                    AffectionState firstAffectedState = getAffectionState(calculationBaseValueHolders,
                            valueProvider, valueProviderParentHolders);
                    AffectionState secondAffectedState = getAffectionState(calculationBaseValueHolders,
                            oppositePosition, valueProviderParentHolders);

                    // If both paths merge again into the final position affected state is valid for both
                    if (firstAffectedState.equals(AffectionState.AFFECTS)
                            && secondAffectedState.equals(AffectionState.AFFECTS)) {
                        return AffectionState.AFFECTS;
                    } else if (firstAffectedState.equals(AffectionState.NON_AFFECTS)
                            && secondAffectedState.equals(AffectionState.NON_AFFECTS)) {
                        return AffectionState.NON_AFFECTS;
                    } else {
                        return AffectionState.PART_AFFECTS;
                    }
                }
            }

            // Equality with any base holder means the provider's value is fully included; the loop
            // stops at the first match.
            if (valueHolder.equals(valueProviderValueHolder)) {
                return AffectionState.AFFECTS;
            }
        }

        // No match at this level, so the question is passed to the enclosing position, which is
        // included if any ancestor is.
        ValueHolder parentValueHolder = findParentPosition(valueProviderValueHolder);
        if (parentValueHolder == null) {
            return AffectionState.NON_AFFECTS;
        } else {
            // Continue the search with the parent position
            return getAffectionState(calculationBaseValueHolders, parentValueHolder, valueProviderParentHolders);
        }
    }

    /**
     * Accounts climb to their parent position; every other holder is cast to FinancialPosition, so
     * any other ValueHolder kind throws a ClassCastException.
     */
    private static FinancialPosition findParentPosition(ValueHolder valueHolder) {
        if (valueHolder instanceof Account) {
            return valueHolder.getParentPosition();
        } else {
            return ((FinancialPosition) valueHolder).getParent();
        }
    }

}
