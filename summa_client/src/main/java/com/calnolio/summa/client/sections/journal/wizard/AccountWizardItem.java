package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * Wizard result item for wizards including an account.
 */
class AccountWizardItem extends DefaultBEDialogResult {
    /** <code>true</code> if a business event with global scope is created; <code>false</code> if it's in treemode. */
    final boolean global;

    /** Type of the current item selection. */
    final byte selectionType;

    /** Account the booking shall be carried out for */
    final AccountTreeDataNode account;

    /** Choosen partner item. Or <code>null</code> if none was selected. */
    final LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem;

    /** The profit center the booking shall be carried out for. */
    final IdentifiableView profitCenter;

    /** The cost center the booking shall be carried out for. */
    final IdentifiableView costCenter;

    /**
     * The project the booking shall be carried out for.
     */
    private final IdentifiableView projectView;

    // ======================================== constructor ========================================

    AccountWizardItem(
            final @NotNull Name name,
            final ValuationLevelTreeDataNode valuationLevel,
            final boolean global,
            final byte selectionType,
            final IdentifiableView profitCenter,
            final AccountTreeDataNode account,
            final LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem,
            final TransactionCurrencyTreeDataNode transactionCurrency,
            final IdentifiableView costCenter,
            final IdentifiableView projectView) {
        // Name, valuation level and transaction currency are kept by DefaultBEDialogResult, and
        // only the remaining values are stored here. No argument except name is checked, so any of
        // them may be null.
        super(name, valuationLevel, transactionCurrency);
        this.global = global;
        this.selectionType = selectionType;
        // In the parameter list the profit center comes before the account, which differs from the
        // field order. Profit center, cost center and project are all IdentifiableView, so the
        // compiler will not catch two of them passed in swapped positions.
        this.profitCenter = profitCenter;
        this.account = account;
        this.legalEntityPartnerItem = legalEntityPartnerItem;
        this.costCenter = costCenter;
        // projectView is the only private field here. All other fields are also read directly
        // within the package, not just through the getters.
        this.projectView = projectView;
    }

    // ======================================== access ========================================

    /**
     * @return <code>true</code> if a business event with global scope is created; <code>false</code> if it's in treemode.
     */
    final boolean isGlobal() {
        return global;
    }

    /**
     * @return Type of the current item selection.
     */
    final byte getSelectionType() {
        return selectionType;
    }

    /**
     * @return the account the booking shall be carried out for
     */
    public final AccountTreeDataNode getAccount() {
        return account;
    }

    /**
     * @return The choosen partner item. Or <code>null</code> if none was selected.
     */
    public LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem() {
        // Unlike the other getters, this one is not final and may be overridden. Callers must
        // handle null when no partner item was selected.
        return legalEntityPartnerItem;
    }

    /**
     * @return the profit center the booking shall be carried out for
     */
    final IdentifiableView getProfitCenter() {
        return profitCenter;
    }

    /**
     * @return the cost center the booking shall be carried out for
     */
    final IdentifiableView getCostCenter() {
        return costCenter;
    }

    /**
     * @return the project the booking shall be carried out for
     */
    final IdentifiableView getProjectView() {
        return projectView;
    }
}
