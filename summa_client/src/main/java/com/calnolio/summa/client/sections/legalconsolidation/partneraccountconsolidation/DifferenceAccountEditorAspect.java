/*
 * Adds two account editor rows, a debit or difference row and a credit row, that edit the booking
 * templates of the combination selected in the panel model. The container delegates and visibility
 * controllers look up the selected combination on each call, so the rows follow the selection
 * without holding a reference to it. Both rows appear only for a combination with different values
 * set. The credit row is also hidden for profit and loss consolidation, and the debit row's
 * account type depends on the consolidation type read from the model.
 */
package com.calnolio.summa.client.sections.legalconsolidation.partneraccountconsolidation;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.summa.client.misc.configurablepanel.AbstractConfigurableAspect;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorEntry;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.ContainerDelegate;
import com.calnolio.summa.client.widgets.accounteditor.RowVisibilityController;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.ConsolidationConfigCombinationContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;

import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

final class DifferenceAccountEditorAspect extends AbstractConfigurableAspect {
    private final String listKey;
    private final String indexKey;
    private final String consolidationTypeKey;
    private PanelModel model;
    private final ContainerDelegate debitContainerDelegate = new ContainerDelegate() {
        @Override
        public ExtendedBookingDataDetailContainer getBookingDataDetailContainer() {
            ConsolidationConfigCombinationContainer container = selectedContainer();
            // Returns no template when nothing valid is selected, so the row has nothing to edit.
            return container == null ? null : container.getTemplateDifferenceOrDebit();
        }
    };
    private final ContainerDelegate creditContainerDelegate = new ContainerDelegate() {
        @Override
        public ExtendedBookingDataDetailContainer getBookingDataDetailContainer() {
            ConsolidationConfigCombinationContainer container = selectedContainer();
            return container == null ? null : container.getTemplateDifferenceCredit();
        }
    };
    private final RowVisibilityController debitRowVisibility = new RowVisibilityController() {
        @Override
        public boolean isRowVisible() {
            ConsolidationConfigCombinationContainer container = selectedContainer();
            // The debit row shows only for a selected combination with different values set.
            return container != null && container.isDifferentValuesSet();
        }
    };
    private final RowVisibilityController creditRowVisibility = new RowVisibilityController() {
        @Override
        public boolean isRowVisible() {
            ConsolidationConfigCombinationContainer container = selectedContainer();
            // The consolidation type is checked first, so it is read even when no combination is
            // selected.
            return !isProfitLossConsolidation() && container != null && container.isDifferentValuesSet();
        }
    };

    static DifferenceAccountEditorAspect create(String listKey, String indexKey, String consolidationTypeKey) {
        return new DifferenceAccountEditorAspect(listKey, indexKey, consolidationTypeKey);
    }

    private DifferenceAccountEditorAspect(String listKey, String indexKey, String consolidationTypeKey) {
        this.listKey = listKey;
        this.indexKey = indexKey;
        this.consolidationTypeKey = consolidationTypeKey;
        assert listKey != null;
        assert indexKey != null;
        assert consolidationTypeKey != null;
    }

    @Override
    protected void initGUI() {
        // Only the first row carries the category caption; the second row has a delimiter instead.
        // Both rows are bound to the list key, so changes to the combination list reach them.
        addAccountEditorEntry(new AccountEditorEntry.Builder()
                .setCategory((NameData) UIName.DE("Standard-Differenzkonto"))
                .setModelKey(listKey)
                .setContainerDelegate(debitContainerDelegate)
                .setRowVisibilityController(debitRowVisibility)
                .setRowAccountTypeController(this::debitAccountType)
                .getAccountEditorEntry());
        addAccountEditorEntry(new AccountEditorEntry.Builder()
                .setModelKey(listKey)
                .enablePaintDelimiter()
                .setContainerDelegate(creditContainerDelegate)
                .setRowVisibilityController(creditRowVisibility)
                .setRowAccountTypeController(this::creditAccountType)
                .getAccountEditorEntry());
    }

    @Override
    protected void initDPSection(PanelModel m) {
        this.model = m;
    }

    @Override
    protected String[] getAdditionalPanelModelKeys() {
        // Declares the selection index as a further model key the aspect depends on, besides the
        // list key its rows are bound to.
        return new String[] {indexKey};
    }

    private ConsolidationConfigCombinationContainer selectedContainer() {
        List<ConsolidationConfigCombinationContainer> combinationList = (List<ConsolidationConfigCombinationContainer>) model.get(listKey);
        Integer index = (Integer) model.get(indexKey);
        // Out-of-range indexes give null instead of throwing. With 3 combinations, -1 and 3 both
        // return null, while 2 returns the last one.
        return index < 0 || index >= combinationList.size() ? null : combinationList.get(index);
    }

    private boolean isProfitLossConsolidation() {
        ConsolidationMainType type = (ConsolidationMainType) model.get(consolidationTypeKey);
        assert type != null : "snh: consolidationMainType is null!";
        // Every other type, including a liabilities consolidation, counts as not profit and loss.
        return type == ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION;
    }

    private AccountEditorModel.AccountType debitAccountType() {
        // Chosen anew each time the controller is asked, so a change of consolidation type
        // switches the debit row's account type.
        return isProfitLossConsolidation() ?
                AccountEditorModel.AccountType.SUB_LEDGER_VZ_ACCOUNT :
                AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_DEBIT;
    }

    private AccountEditorModel.AccountType creditAccountType() {
        return AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_CREDIT;
    }
}
