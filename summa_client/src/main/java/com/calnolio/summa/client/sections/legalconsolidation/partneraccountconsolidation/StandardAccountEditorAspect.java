/*
 * Adds a debit and a credit account editor row, each bound directly to its own model key rather
 * than to a selected combination. The credit row is hidden for profit and loss consolidation. The
 * debit row switches to a sub-ledger account type in that case and otherwise uses the general or
 * sub-ledger debit type. The model comes from initDPSection and is read each time a controller is
 * asked, so the rows follow the current consolidation type.
 */
package com.calnolio.summa.client.sections.legalconsolidation.partneraccountconsolidation;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.summa.client.misc.configurablepanel.AbstractConfigurableAspect;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorEntry;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.RowVisibilityController;
import com.calnolio.summa.shared.ConsolidationMainType;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

final class StandardAccountEditorAspect extends AbstractConfigurableAspect {
    private final String debitAccountKey;
    private final String creditAccountKey;
    private final String consolidationTypeKey;
    private PanelModel model;
    private final RowVisibilityController rowVisibility = new RowVisibilityController() {
        @Override
        public boolean isRowVisible() {
            // Hides the credit row exactly when the consolidation is profit and loss.
            return !isProfitLossConsolidation();
        }
    };

    static StandardAccountEditorAspect create(String debitAccountKey, String creditAccountKey, String consolidationTypeKey) {
        return new StandardAccountEditorAspect(debitAccountKey, creditAccountKey, consolidationTypeKey);
    }

    private StandardAccountEditorAspect(String debitAccountKey, String creditAccountKey, String consolidationTypeKey) {
        this.debitAccountKey = debitAccountKey;
        this.creditAccountKey = creditAccountKey;
        this.consolidationTypeKey = consolidationTypeKey;
        assert debitAccountKey != null;
        assert creditAccountKey != null;
        assert consolidationTypeKey != null;
    }

    @Override
    protected void initDPSection(PanelModel m) {
        this.model = m;
    }

    @Override
    protected void initGUI() {
        // The debit row carries the category caption and has no visibility controller, so it is
        // always shown.
        addAccountEditorEntry(new AccountEditorEntry.Builder()
                .setCategory((NameData) UIName.DE("Standard-Differenzkonto"))
                .setModelKey(debitAccountKey)
                .setRowAccountTypeController(this::debitAccountType)
                .getAccountEditorEntry());
        // The credit row draws a delimiter instead of a category and is hidden for profit and loss
        // consolidation.
        addAccountEditorEntry(new AccountEditorEntry.Builder()
                .setModelKey(creditAccountKey)
                .enablePaintDelimiter()
                .setRowAccountTypeController(this::creditAccountType)
                .setRowVisibilityController(rowVisibility)
                .getAccountEditorEntry());
    }

    private boolean isProfitLossConsolidation() {
        ConsolidationMainType type = (ConsolidationMainType) model.get(consolidationTypeKey);
        assert type != null : "snh: consolidationMainType is null!";
        // Every type other than profit and loss, including a liabilities consolidation, counts as
        // false here.
        return type == ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION;
    }

    private AccountEditorModel.AccountType debitAccountType() {
        // Read on each call, so a change of consolidation type switches the debit row's account
        // type.
        return isProfitLossConsolidation() ?
                AccountEditorModel.AccountType.SUB_LEDGER_VZ_ACCOUNT :
                AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_DEBIT;
    }

    private AccountEditorModel.AccountType creditAccountType() {
        // The credit row always uses the general or sub-ledger credit type.
        return AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_CREDIT;
    }
}
