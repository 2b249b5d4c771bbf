/*
 * Immutable wizard result that adds one tree node, either an account or a position, to the
 * profit-center result. The constructor hands all shared values up to ProfitCenterWizardItem and
 * keeps only this node itself, and toString appends the node to the parent's text.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * Result item for Switch between Account wizard and Position wizard.
 */
final class AccountOrPositionWizardItem extends ProfitCenterWizardItem {
    /**
     * Typed only as TreeDataNode so that either an account node or a position node fits; it is
     * stored as given, with no null check.
     */
    private final TreeDataNode accountOrPosition;

    AccountOrPositionWizardItem(
            final @NotNull Name name,
            final ValuationLevelTreeDataNode valuationLevel,
            final ValuationLevelTreeDataNode baseValuationLevel,
            final IdentifiableView profitCenter,
            final TransactionCurrencyTreeDataNode transactionCurrency,
            final TreeDataNode accountOrPosition) {
        super(name, valuationLevel, baseValuationLevel, profitCenter, transactionCurrency);
        this.accountOrPosition = accountOrPosition;
    }

    /**
     * @return the accountOrPosition
     */
    public TreeDataNode getAccountOrPosition() {
        return accountOrPosition;
    }

    @Override
    public String toString() {
        return super.toString() + String.format(" |account or position: %s", accountOrPosition);
    }

}
