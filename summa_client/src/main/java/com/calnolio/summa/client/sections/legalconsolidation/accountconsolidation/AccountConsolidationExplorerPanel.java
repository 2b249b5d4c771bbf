/*
 * Shows the editable list of accounts to be netted for an account consolidation configuration. It
 * tells the shared explorer base which model key holds the list, how its column is labelled and
 * which ledgers its account picker may offer. The ledger choice repeats the rule of the detail
 * section: the surrounding ledgers of the financial position model, with the own ledger kept only
 * for liabilities consolidation.
 */
package com.calnolio.summa.client.sections.legalconsolidation.accountconsolidation;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.sections.legalconsolidation.ConsolidationConfigDPSectionExplorerPanel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.shared.ConsolidationMainType;

import java.awt.Dimension;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

class AccountConsolidationExplorerPanel extends ConsolidationConfigDPSectionExplorerPanel {
    AccountConsolidationExplorerPanel(PanelModel model, DetailPanelContext context) {
        super(model, context);
        this.buildUI();
    }

    protected String getListKey() {
        return "accountList";
    }

    protected AccountSelectionFieldConfig getAccountSelectionFieldConfig() {
        // Recomputed from the current model on every call, so a changed main type or ledger shows
        // up the next time the config is requested. Example: surrounding ledgers 10 and 11 with
        // own ledger 10 give only 11 for non-liabilities types.
        Long COOID = (Long)this.getModel().get("financialPositionModelOID");
        boolean isLiabilities = this.isLiabilitiesConsolidation();
        Set<Long> possibleLedgerOIDs = CollectionUtil.buildLinkHashSet(StatisticsUtil.readSurroundingLedgerOIDs(COOID, this.getContext()));
        // the own ledger is only offered for liabilities consolidation
        if (!isLiabilities) {
            possibleLedgerOIDs.remove(COOID);
        }

        return AccountSelectionFieldConfig.create(possibleLedgerOIDs.stream().mapToLong(Long::longValue).toArray(), true, false);
    }

    @NotNull
    protected Data getColumnLabel() {
        return (Data) UIText.DE("Zu saldierende Konten");
    }

    private void buildUI() {
        this.setTitle((Data) UIName.DE("Konten"));
        // The list editor fills the whole panel and takes any spare width, and the small minimum
        // size lets the panel shrink far.
        this.add(0, 0, this.getAccountListEditor(), FormLayout.BOTH_FILL);
        this.addColToFillIfSpaceAvailable(this.getAccountListEditor());
        this.setMinimumSize(new Dimension(20, 20));
    }

    private boolean isLiabilitiesConsolidation() {
        return this.getModel().get("consolidationMainType") == ConsolidationMainType.LIABILITIES_CONSOLIDATION;
    }
}
