package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateMap;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.Tuple;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Base for enhancers that decide, for each period index, whether a saldo switch position's balance
 * belongs on the debit or the credit side, and pass that decision to a period scanner.
 */
abstract class AbstractSaldoSwitchEnhancer implements AVUpdateEnhancer {
    private final AVUpdateEnhancer.Context context;

    AbstractSaldoSwitchEnhancer(AVUpdateEnhancer.Context context) {
        this.context = context;
    }

    protected AVUpdateEnhancer.Context getContext() {
        return context;
    }

    /**
     * With allCombos, one scanner runs per valuation level, currency and partner. Without it, one
     * scanner per valuation level and currency covers every tuple at once, and the partner sets
     * are not read.
     */
    void applyToAll(final SaldoSwitchProcessor processor, final ValueSource valueSourceCalculation, final AVUpdateMap updateMap, final boolean allCombos) {
        Map<ValuationLevel, Map<DisplayCurrency, Set<LegalEntityPartnerItem>>> updateCombinations = processor.getUpdateCombinations();
        if (allCombos) {
            updateCombinations.forEach((vl, currencies) ->
                    currencies.forEach((dc, ep) ->
                            ep.forEach(partner -> applyToItem(processor, vl, partner, dc, valueSourceCalculation, updateMap))));
        } else {
            // Fetched once and shared by every combination, so all scanners in this mode see the
            // same tuple collection.
            Collection<Tuple<LegalEntityPartnerItem, FinancialValueHolder>> allTuples = processor.getTuplesFor(null);
            updateCombinations.forEach((vl, currencies) ->
                    currencies.forEach((dc, ep) ->
                            applyToCollection(processor, vl, allTuples, dc, valueSourceCalculation, updateMap)));
            // ep sets can still be ignored.
        }
    }

    void applyToItem(final SaldoSwitchProcessor processor, final ValuationLevel vl, final LegalEntityPartnerItem partner,
                     final DisplayCurrency dc, final ValueSource valueSourceCalculation, final AVUpdateMap updateMap) {
        SaldoSwitchPeriodScanner periodScanner = new SaldoSwitchPeriodScanner(processor, dc, vl, partner);
        applyToPeriods(periodScanner, valueSourceCalculation, updateMap);
    }

    void applyToCollection(final SaldoSwitchProcessor processor, final ValuationLevel vl, final Collection<Tuple<LegalEntityPartnerItem, FinancialValueHolder>> tuples,
                           final DisplayCurrency dc, final ValueSource valueSourceCalculation, final AVUpdateMap updateMap) {
        SaldoSwitchPeriodScanner periodScanner = new SaldoSwitchPeriodScanner(processor, dc, vl, tuples);
        applyToPeriods(periodScanner, valueSourceCalculation, updateMap);
    }

    /**
     * The currency-wide check with a null partner gates everything. The per-partner check runs
     * only when allCombos is set. tpls stays null when allCombos is set and is read only in the
     * other branch.
     */
    void applyToCurrencies(SaldoSwitchProcessor processor, ValuationLevel fv, Set<DisplayCurrency> dcs, boolean allCombos,
                           ValueSource valueSourceCalculation, AVUpdateMap updateMap) {
        FinancialPosition debitPos = processor.getAccountByType(SaldoSwitchInformationProviderCapable.DebitCreditType.DEBIT).getParentPosition();
        FinancialPosition creditPos = processor.getAccountByType(SaldoSwitchInformationProviderCapable.DebitCreditType.CREDIT).getParentPosition();
        TimeLevel tl = processor.getTimeLevel();
        FinancialValueHolder fvh = processor.getFinancialValueHolder();
        Collection<Tuple<LegalEntityPartnerItem, FinancialValueHolder>>  tpls = null;
        if (!allCombos) {
            tpls = processor.getTuplesFor(null);
        }
        for (DisplayCurrency dc : dcs) {
            if (processor.isSwitchable(debitPos, creditPos, fv, dc, null, tl, fvh)) {
                if (allCombos) {
                    Set<LegalEntityPartnerItem> partners = processor.getCachedBookedPartners().stream().map(Tuple::getA).collect(Collectors.toSet());
                    for (LegalEntityPartnerItem partner : partners) {
                        if (processor.isSwitchable(debitPos, creditPos, fv, dc, partner, tl, fvh)) {
                            applyToItem(processor, fv, partner, dc, valueSourceCalculation, updateMap);
                        }
                    }
                } else {
                    applyToCollection(processor, fv, tpls, dc, valueSourceCalculation, updateMap);
                }
            }
        }
    }

    /**
     * Get the length of the time interval in which calculation will take place.
     *
     * @param endIndex The index at which the calculation would end by default (exclusive).
     * @return The index at which the calculation will end (exclusive).
     */
    protected int getCalculationLength(final int endIndex) {
        // Hook that lets subclasses shorten the loop; the default keeps endIndex. The result stays
        // exclusive.
        return endIndex;
    }

    /**
     * Applies the value updates to all affected balance positions.
     * The calculation for the vector iteration starts at the index the period scanner was initialized with
     * and ends with the day of calculation.
     *
     * @param periodScanner          The scanner that will cycle through all the interdependent values at different slices in time.
     * @param valueSourceCalculation The source of the calculation.
     * @param updateMap              The map to add the updates to.
     */
    private void applyToPeriods(SaldoSwitchPeriodScanner periodScanner, ValueSource valueSourceCalculation, AVUpdateMap updateMap) {
        // saldoType starts at CREDIT and carries over between indices. When neither branch
        // matches, the previous index's side is applied again, e.g. both balances 0, or credit 3
        // with debit -3.
        SaldoSwitchInformationProviderCapable.DebitCreditType saldoType = SaldoSwitchInformationProviderCapable.DebitCreditType.CREDIT;
        // The bound is evaluated on every pass, so an override of getCalculationLength must return
        // a stable value.
        for (int i = periodScanner.getIntervalMin(); i < getCalculationLength(periodScanner.getIntervalMax()); i++) {
            // Set index & trigger information
            periodScanner.processPeriod(i, valueSourceCalculation, updateMap);

            // Calculate information for this index
            long creditPosition = periodScanner.getCreditTotal();
            // Examples: credit 5, debit -3 gives CREDIT; credit -5, debit 3 gives DEBIT; equal
            // positive balances give CREDIT; equal negative balances give DEBIT.
            long debitPosition = periodScanner.getDebitTotal();

            // Switch logic
            if ((Math.abs(creditPosition) > Math.abs(debitPosition) && creditPosition > 0) ||
                    (debitPosition > 0 && (Math.abs(creditPosition) < Math.abs(debitPosition) || creditPosition == debitPosition))) {
                // Periods (balances) desire to switch to credit. Must be switched if this is not already the case.
                saldoType = SaldoSwitchInformationProviderCapable.DebitCreditType.CREDIT;
            } else if ((Math.abs(creditPosition) < Math.abs(debitPosition) && debitPosition < 0) ||
                    (creditPosition < 0 && (Math.abs(creditPosition) > Math.abs(debitPosition) || creditPosition == debitPosition))) {
                // Periods (balances) desire to switch to debit. Must be switched if this is not already the case.
                saldoType = SaldoSwitchInformationProviderCapable.DebitCreditType.DEBIT;
            }

            // Applied at every index, even when the side is unchanged from the previous one.
            periodScanner.processTupleDifferences(i, saldoType, valueSourceCalculation, updateMap);
        }
    }
}
