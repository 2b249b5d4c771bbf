/*
 * Immutable result of a form-block selection wizard. The constructor hands name, valuation level
 * and transaction currency to DefaultBEDialogResult and keeps the form block, base valuation
 * level, profit center and four selection flags itself. Callers read the values back through
 * package-private final getters, and toString appends every stored value to the parent's text.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * Result item for a wizard showing selection fields for form block selection.
 */
class FormBlockWizardItem extends DefaultBEDialogResult {
    /**
     * Held beside the valuation level kept by the superclass; neither is checked for null here.
     */
    private final ValuationLevelTreeDataNode baseValuationLevel;
    private final FormBlockData formBlockData;
    private final IdentifiableView profitCenter;
    /**
     * The four flags are stored exactly as passed and are not checked against each other, so any
     * combination of true and false can reach the caller.
     */
    private final boolean globalSelected;
    private final boolean columnAccountSelected;
    private final boolean columnLegalEntityPartnerSelected;
    private final boolean columnProfitCenterSelected;

    FormBlockWizardItem(
        final @NotNull Name name,
        final ValuationLevelTreeDataNode valuationLevel,
        final ValuationLevelTreeDataNode baseValuationLevel,
        final TransactionCurrencyTreeDataNode transactionCurrency,
        final FormBlockData formBlockData,
        final IdentifiableView profitCenter,
        final boolean globalSelected,
        final boolean columnAccountSelected,
        final boolean columnLegalEntityPartnerSelected,
        final boolean columnProfitCenterSelected) {
            super(name, valuationLevel, transactionCurrency);
            this.baseValuationLevel = baseValuationLevel;
            this.formBlockData = formBlockData;
            this.profitCenter = profitCenter;
            this.globalSelected = globalSelected;
            this.columnAccountSelected = columnAccountSelected;
            this.columnLegalEntityPartnerSelected = columnLegalEntityPartnerSelected;
            this.columnProfitCenterSelected = columnProfitCenterSelected;
    }

    // ======================================== access ========================================

    /**
     * @return the baseValuationLevel
     */
    final ValuationLevelTreeDataNode getBaseValuationLevel() {
        return baseValuationLevel;
    }

    final FormBlockData getFormBlockData() {
        return formBlockData;
    }

    final boolean isGlobalSelected() {
        return globalSelected;
    }

    final boolean isColumnAccountSelected() {
        return columnAccountSelected;
    }

    final boolean isColumnLegalEntityPartnerSelected() {
        return columnLegalEntityPartnerSelected;
    }

    final boolean isColumnProfitCenterSelected() {
        return columnProfitCenterSelected;
    }

    final IdentifiableView getProfitCenter() {
        return profitCenter;
    }

    @Override
    public String toString() {
        // Uses %b for the four flags, so they print as true or false, in the order the fields are
        // declared; a new field needs both a placeholder and an argument here, because a
        // placeholder without an argument makes String.format throw and an argument without a
        // placeholder is silently dropped.
        return super.toString() + String
                .format(" |base valuation level: %s |formBlockData: %s |profit center: %s |is Global selelected: %b |"
                        + "is column Account selected: %b |is column LegalEntityPartner selected: %b "
                        + "|is column ProfitCenter selected: %b", baseValuationLevel,
                        formBlockData, profitCenter, globalSelected, columnAccountSelected,
                        columnLegalEntityPartnerSelected, columnProfitCenterSelected);
    }
}
