/*
 * Supplies the accounts tab of the account consolidation detail section, handing a fixed title and
 * the owning section to the shared consolidation account tab base.
 */
package com.calnolio.summa.client.sections.legalconsolidation.accountconsolidation;

import com.calnolio.summa.client.sections.legalconsolidation.AbstractConsolidationConfigAccountTab;
import com.calnolio.summa.client.sections.legalconsolidation.ConsolidationConfigDPSectionExplorerPanel;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;

final class AccountConsolidationAccountTab extends AbstractConsolidationConfigAccountTab<AccountConsolidationConfigDPSection> {
    public AccountConsolidationAccountTab(AccountConsolidationConfigDPSection dpSection) {
        super((Data) UIName.DE("Konten"), dpSection);
    }

    /**
     * Builds the account list explorer on the tab's own model and detail panel context.
     */
    protected ConsolidationConfigDPSectionExplorerPanel createExplorerPanel() {
        return new AccountConsolidationExplorerPanel(this.getModel(), this.getContext());
    }
}
