/*
 * Immutable wizard result that adds a base valuation level and a profit center to the name,
 * valuation level and transaction currency held by DefaultBEDialogResult;
 * AccountOrPositionWizardItem builds on it by adding one more node. The getters are final, so
 * subclasses cannot change what these values return.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * Result item for wizards operating on profit centers.
 */
class ProfitCenterWizardItem extends DefaultBEDialogResult {
    private final ValuationLevelTreeDataNode baseValuationLevel;
    private final IdentifiableView profitCenter;

    // ======================================== constructor ========================================

    ProfitCenterWizardItem(
            final @NotNull Name name,
            final ValuationLevelTreeDataNode valuationLevel,
            final ValuationLevelTreeDataNode baseValuationLevel,
            final IdentifiableView profitCenter,
            final TransactionCurrencyTreeDataNode transactionCurrency) {
        super(name, valuationLevel, transactionCurrency);
        this.baseValuationLevel = baseValuationLevel;
        this.profitCenter = profitCenter;
    }

    // ======================================== access ========================================

    /**
     * @return the profitCenter
     */
    final IdentifiableView getProfitCenter() {
        return profitCenter;
    }

    /**
     * @return the baseValuationLevel
     */
    final ValuationLevelTreeDataNode getBaseValuationLevel() {
        return baseValuationLevel;
    }

    @Override
    public String toString() {
        // The parent's text comes first with these two values appended, and the trailing space
        // stays at the end, ahead of anything a subclass appends.
        return super.toString() + String.format(" |base valuation level: %s |profit center: %s ", baseValuationLevel, profitCenter);
    }
}
