/*
 * Base panel that lists accounts stored under a model key chosen by the subclass and publishes the
 * focused account as the model's selected account. Subclasses supply the list key, the column
 * label and the account field config. init registers the focus and main-type listeners and builds
 * the list model, and activate then picks a valid row. Because the cell editor's validator depends
 * on the consolidation main type, the list model is rebuilt whenever that type changes. Adding,
 * replacing or removing accounts also updates the shared account-to-container map and fires its
 * change event.
 */
package com.calnolio.summa.client.sections.legalconsolidation;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorFocusedRowListener;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.wizard.ConsolidationUnitTypeContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * super-class for explorer-panels of legal consolidation config section.
 */
public abstract class ConsolidationConfigDPSectionExplorerPanel extends
        FormPanel {

    private final ListEditor accountListEditor = new ListEditor();
    private AccountListModel accountListModel;
    private final PanelModel model;
    private final DetailPanelContext context;

    /**
     * Registered only for the main-type property; any other property name throws.
     */
    private final PropertyChangeListener mainTypeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            if (Util.equals(evt.getPropertyName(),
                    "consolidationMainType")) {
                rebuildListModel();
            } else {
                throw new IllegalStateException("snh: unknown property "
                        + evt.getPropertyName());
            }
        }
    };

    private final ListEditorFocusedRowListener focusedRowListener = new ListEditorFocusedRowListener() {
        @Override
        public void focusedRowChanged(final int newFocusedRowIndex) {
            selectRow(newFocusedRowIndex);
        }
    };

    public ConsolidationConfigDPSectionExplorerPanel(final PanelModel model,
            final DetailPanelContext context) {
        super(true);

        this.model = model;
        this.context = context;
    }

    /**
     * Must run before activate, since refreshSelection reaches accountListModel through selectRow.
     * The rebuild at the end calls the abstract getters, so subclasses must already be able to
     * answer them.
     */
    public void init() {
        accountListEditor
                .addListEditorFocusedRowEditorListener(focusedRowListener);
        accountListEditor.setButtonOrientation(ListEditor.ButtonOrientation.NORTH);

        model.getPropertyChangeFacade().addPropertyChangeListener(
                "consolidationMainType",
                mainTypeListener);

        rebuildListModel();
    }

    public void activate() {
        refreshSelection();
    }

    public void deactivate() {
    }

    void setPanelUsable(final boolean explorerUsable) {
        setUsable(explorerUsable);
    }

    protected abstract String getListKey();

    @NotNull
    protected abstract Data getColumnLabel();

    protected abstract AccountSelectionFieldConfig getAccountSelectionFieldConfig();

    protected ListEditor getAccountListEditor() {
        return accountListEditor;
    }

    protected PanelModel getModel() {
        return model;
    }

    protected DetailPanelContext getContext() {
        return context;
    }

    /**
     * Chooses the row to publish: -1 for an empty list, 0 when no row is focused, otherwise the
     * focused row clamped to the list. Example: with row 4 focused and a list now 3 long, min(4,
     * 2) gives row 2.
     */
    private void refreshSelection() {
        final List<AccountTreeDataNode> selectedAccounts = (List<AccountTreeDataNode>) model
                .get(getListKey());

        final int selectedIndex;
        if (selectedAccounts.isEmpty()) {
            selectedIndex = -1;
        } else if (accountListEditor.getFocusedRowIndex() == -1) {
            // make selection if no valid selection exists
            selectedIndex = 0;
        } else {
            // ensure selected index is in valid range
            selectedIndex = Math.min(accountListEditor.getFocusedRowIndex(),
                    selectedAccounts.size() - 1);
        }
        selectRow(selectedIndex);
    }

    /**
     * -1 sets selectedAccount to null; any other index publishes the account in column 0 of that
     * row.
     */
    private void selectRow(final int newIndex) {
        if (newIndex == -1) {
            model.set("selectedAccount", null);
        } else {
            model.set("selectedAccount",
                    accountListModel.getValue(newIndex, 0));
        }
    }

    /**
     * Builds a new list model and cell editor each time, so the validator matches the main type in
     * force at the rebuild. Liabilities consolidation selects the periodic-update validator; every
     * other type selects the other validator.
     */
    private void rebuildListModel() {
        accountListModel = new AccountListModel(model, (ClarkAppFrameViewConfig) getContext()
                .getAppFrameViewConfig(), getListKey(), getColumnLabel(),
                getAccountSelectionFieldConfig());

        accountListEditor.setModel(accountListModel);
    }

    /**
     * List model over the accounts under the subclass's key; each edit updates the shared map and
     * fires its event before the list itself changes.
     */
    private static final class AccountListModel extends
            SimplePanelModelListEditorModel<AccountTreeDataNode> {

        private final PanelModel model;

        private static LNCellFormat createCellFormat(
                final ClarkAppFrameViewConfig viewConfig,
                final PanelModel model,
                final AccountSelectionFieldConfig accountSelectionFieldConfig) {
            final AccountSelectionField accountSelectionField = new AccountSelectionField();

            // The main type is read only once, when the format is built, which is why a main-type
            // change needs a full rebuild.
            final boolean isLiability = model
                    .get("consolidationMainType") == ConsolidationMainType.LIABILITIES_CONSOLIDATION;

            accountSelectionField.initSelectionField(viewConfig,
                    accountSelectionFieldConfig, isLiability ? AccountSelectionFieldValidatorFactory
                            .createCurrencyBookableAccountsPeriodicUpdateValidator()
                            : AccountSelectionFieldValidatorFactory
                                    .createCurrencyBookableAccountsVZValidator());

            final LNCellFormat valueCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT
                    .cloneFormat();
            valueCellFormat.setCellEditor(accountSelectionField);

            return valueCellFormat;
        }

        private AccountListModel(
                final PanelModel model,
                final ClarkAppFrameViewConfig viewConfig,
                final String key,
                final @NotNull Data columnLabel,
                final AccountSelectionFieldConfig accountSelectionFieldConfig) {
            super(model, key, columnLabel, createCellFormat(viewConfig, model,
                    accountSelectionFieldConfig), new LNTableCellType(
                    "accountListConsolidation"));

            this.model = model;
        }

        /**
         * All accounts are collected before any removal, so the row indices still refer to the
         * unchanged list. Each account then leaves the map, the map event fires, and only then are
         * the rows removed.
         */
        @Override
        public void removeRows(final List<Integer> rowIndices) {

            final List<AccountTreeDataNode> accountsToRemove = new ArrayList<AccountTreeDataNode>();
            for (int i : rowIndices) {
                accountsToRemove.add(getList().get(i));
            }
            for (AccountTreeDataNode account : accountsToRemove) {
                getUnitMap().remove(account);
            }

            notifyUnitMapChanged();
            super.removeRows(rowIndices);
        }

        /**
         * The new account gets a fresh ALL_DIRECT container, so no individual unit list carries
         * over from the replaced account. The map event fires before the row itself changes.
         */
        @Override
        public void setValue(int row, int col, Object value) {
            // The account previously in the row leaves the shared map.
            getUnitMap().remove(getList().get(row));
            getUnitMap().put(
                    (AccountTreeDataNode) value,
                    new ConsolidationUnitTypeContainer(
                            ConsolidationUnitTypeContainer.ConsolidationUnitsType.ALL_DIRECT));

            notifyUnitMapChanged();
            super.setValue(row, col, value);
        }

        /**
         * A newly inserted account starts as ALL_DIRECT; if the account is already a key in the
         * map, its container is overwritten.
         */
        @Override
        public void insertRow(final int row, final Object value) {
            getUnitMap().put(
                    (AccountTreeDataNode) value,
                    new ConsolidationUnitTypeContainer(
                            ConsolidationUnitTypeContainer.ConsolidationUnitsType.ALL_DIRECT));
            notifyUnitMapChanged();
            super.insertRow(row, value);
        }

        private void notifyUnitMapChanged() {
            model.firePropertyChange(
                    "accountConsolidationUnitMap");
        }

        private Map<AccountTreeDataNode, ConsolidationUnitTypeContainer> getUnitMap() {
            return (Map<AccountTreeDataNode, ConsolidationUnitTypeContainer>) model
                    .get("accountConsolidationUnitMap");
        }
    }
}
