/*
 * Shows the account-level details of the historical-rate row selected in the presenter, as an
 * editable list with one amount per row in the transaction currency and one converted amount per
 * target display currency. The panel reads and writes everything through the presenter: the
 * selected container supplies the detail list, the transaction currency and one rate per display
 * currency. buildLayout must run first, because it creates the list model. refreshList then
 * rebuilds the columns and refreshDetails toggles between the list and a message label. Each
 * column is a ColumnDefinition that the list model indexes by position. Edits in a column write
 * into the container's Detail objects and mark the presenter model as changed.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.historicalrate;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNCellInfo;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionFieldConfig;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionFieldConfig;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.LegalEntityPartnerSelectionField;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.HistoricalRateBEDataContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Form panel with a list editor in the first row and a message panel in the second. Exactly one of
 * the two is visible at a time, as chosen by refreshDetails.
 */
final class HistoricalRateDetailPanel extends FormPanel {

    /**
     * Cell type shared by the list model's master column and AccountColumn2, so both report the
     * same type for the account cell.
     */
    private static final LNTableCellType accountCellType = new LNTableCellType("account");
    /**
     * Own clone of the factory format, used only for footer cells of debit/credit columns.
     */
    private final LNCellFormat debitCreditFooterFormat = LNCellFormatFactory.createCellFormat(false, (byte) 1, (byte) 7).cloneFormat();
    private final LNCellFormat totalSumFooterFormat = LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_RIGHT.cloneFormat();
    private final HistoricalRateDPSectionCallbacks presenter;
    private final ListEditor listEditor = new ListEditor();
    /**
     * Null until buildLayout runs; refreshList checks for this.
     */
    private DetailListModel listModel;
    /**
     * Holds only the message label, laid out vertically.
     */
    private final InnerFormPanel innerPanel = new InnerFormPanel();
    private final LNLabel messageLabel = LNLabel.createMessageLabel(UIText.NIL);

    HistoricalRateDetailPanel(@NotNull HistoricalRateDPSectionCallbacks presenter) {
        super(UIText.DE("Details zur selektierten Zeile"), true);

        this.presenter = presenter;
    }

    void onShow() {
    }

    void onHide() {
    }

    void refreshList() {
        // the list model exists only after the layout has been built
        if (listModel != null) {
            listModel.rebuildColumns();
        }
    }

    /**
     * Chooses one of three messages or a title, in order of what is missing: no selected
     * container, no transaction currency on it, or no target display currency reachable from that
     * currency. In the last case the text names the consolidation area or the accounting area,
     * depending on isConsolidationArea. Only when all three are present does the title name the
     * container and the list replace the message. The title stays empty whenever a message is
     * shown.
     */
    void refreshDetails() {
        HistoricalRateBEDataContainer currentContainer = presenter.getSelectedContainer();
        boolean bu = !(currentContainer == null);

        boolean showMessageLabel = true;
        UIText title = UIText.NIL;

        TransactionCurrencyTreeDataNode transactionCurrency = currentContainer != null ? currentContainer.getTransactionCurrency() : null;
        if (!bu) {
            messageLabel.setText(UIText.DE("Keine Details verf\u00fcgbar."));
        } else if (transactionCurrency == null) {
            messageLabel.setText(UIText.DE("Es sind keine Details verf\u00fcgbar, da keine Transaktionsw\u00e4hrung gew\u00e4hlt ist."));
        } else {
            Set<DisplayCurrencyTreeDataNode> targetCurrencies = presenter.getTargetDisplayCurrencies(transactionCurrency);
            if (targetCurrencies.isEmpty()) {
                messageLabel.setText(UIText.iif(isConsolidationArea())
                        .thenDE("Es sind keine Details verf\u00fcgbar, da dem Konsolidierungskreis '%1' keine Wechselkurstabelle mit der Transaktionsw\u00e4hrung '%2' zugeordnet ist.")
                        .otherwise("Es sind keine Details verf\u00fcgbar, da dem Buchungskreis '%1' keine Wechselkurstabelle mit der Transaktionsw\u00e4hrung '%2' zugeordnet ist.")
                        .param("%1", presenter.getFinancialArea().toData())
                        .param("%2", transactionCurrency.toData())
                        .build());
            } else {
                title = UIText.textDE("Details zu '%1'")
                        .param("%1", Text.safeValueOf(currentContainer.getName()))
                        .build();
                showMessageLabel = false;
            }
        }

        setTitle(title);
        listEditor.setVisible(!showMessageLabel);
        innerPanel.setVisible(showMessageLabel);
    }

    /**
     * Builds the panel once: the list fills row 0, the message panel sits centered in row 1, and
     * both the row and column may shrink to 20 when space is short. The list model is created
     * here, after the presenter is available. Adding, removing and moving rows are offered only
     * with the create/modify/delete booking permission. The delete action receives replaceDetails,
     * so it can swap in a new detail list.
     */
    void buildLayout() {
        FormLayout formLayout = FormLayout.createDefault(this);
        formLayout.add(0, 0, listEditor, FormLayout.BOTH_FILL);
        formLayout.add(0, 1, innerPanel, FormLayout.CENTER);

        formLayout.setRowToCrunchIfNecessary(1, 20);
        formLayout.addRowToFillIfSpaceAvailable(1);
        formLayout.setColumnToCrunchIfNecessary(0, 20);
        formLayout.addColumnToFillIfSpaceAvailable(0);
        VerticalFormFlowLayout inner = VerticalFormFlowLayout.createEmbeddedDefault(innerPanel);
        inner.addCrunchableAndFillableRow(messageLabel, 20);

        listModel = new DetailListModel();

        boolean canCreateDelete = com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES);

        listEditor.setModel(listModel);
        listEditor.setAddAndRemoveAvailable(canCreateDelete);
        listEditor.setMoveAvailable(canCreateDelete);
        listEditor.addListEditorUserAction(new DeleteElementsUserAction(
                listEditor,
                this::replaceDetails,
                this::isUsable,
                presenter));
    }

    /**
     * Decides by the delegate class name of the presenter's financial area. It selects the message
     * wording, the profit-center editor and the profit-center column label.
     */
    private boolean isConsolidationArea() {
        return Util.equals(presenter.getFinancialArea().getDelegateClass(),
                "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea");
    }

    /**
     * Replaces the contents in place, in the list the model reads from. With a selected container
     * that is the container's own detail list, so the container itself changes. Without one,
     * getList returns a fresh list and the call has no lasting effect.
     */
    private void replaceDetails(@NotNull List<HistoricalRateBEDataContainer.Detail> details) {
        listModel.getList().clear();
        listModel.getList().addAll(details);
    }

    /**
     * One column of the detail table. The model forwards each cell request to the definition at
     * the column's index, passing the row's Detail.
     */
    private interface ColumnDefinition {
        Object getValue(HistoricalRateBEDataContainer.Detail detail);

        void setValue(HistoricalRateBEDataContainer.Detail detail, Object value);

        LNCellFormat getCellFormat(HistoricalRateBEDataContainer.Detail detail);

        LNTableCellType getCellType(HistoricalRateBEDataContainer.Detail detail);

        /**
         * Number of columns the header label spans. Amount and rate columns return 2, so their
         * label also covers the following debit/credit column, whose own label is empty.
         */
        int getColumnLabelSpanning();

        @NotNull
        UIName getColumnLabel();
    }

    /**
     * Table model over the selected container's detail list. Its column list is rebuilt whenever
     * the selection or the currency setup changes.
     */
    private final class DetailListModel extends AbstractListEditorModel<HistoricalRateBEDataContainer.Detail> {
        private final List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
        /**
         * Format for the master (account) column, with an account selection field as editor. The
         * field accepts only currency-bookable accounts within the presenter's financial area.
         */
        private final LNCellFormat masterCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        private DetailListModel() {
            // Column 0 is the master column, typed with the shared account cell type.
            super(0, accountCellType);

            AccountSelectionField accountSelectionField = new AccountSelectionField();
            accountSelectionField.initSelectionField(
                    (ClarkAppFrameViewConfig) presenter.getContext().getAppFrameViewConfig(),
                    createAccountSelectionConfig(),
                    AccountSelectionFieldValidatorFactory.createCurrencyBookableAccountsValidator());
            accountSelectionField.setConsolidatable(presenter.getFinancialArea());

            masterCellFormat.setCellEditor(accountSelectionField);

            buildColumns();
        }

        public int getColumnCount() {
            return columns.size();
        }

        /**
         * Only account nodes may start a new row from the master column.
         */
        public boolean isMasterColumnValueInsertable(Object value) {
            return value instanceof AccountTreeDataNode;
        }

        /**
         * Adds a detail for the chosen account with amount zero in the transaction currency's
         * decimal digits; the remaining detail fields start as null. Without a selected container
         * or transaction currency nothing is added. The model change event still fires and marks
         * the presenter model changed.
         */
        public void insertRow(int index, Object value) {
            HistoricalRateBEDataContainer currentContainer = presenter.getSelectedContainer();
            if (currentContainer != null) {
                TransactionCurrencyTreeDataNode transactionCurrency = currentContainer.getTransactionCurrency();

                if (transactionCurrency != null) {
                    FormattedNumber value0D = new FormattedNumber(0L, transactionCurrency.getDecimalDigits(), true);
                    currentContainer.addDetail(index, (AccountTreeDataNode) value, value0D, null, null, null);
                }
            }
            fireModelChanged();
        }

        @Override
        public Object getValue(int rowIndex, int colIndex) {
            return columns.get(colIndex).getValue(getList().get(rowIndex));
        }

        @Override
        public void setValue(int rowIndex, int colIndex, Object value) {
            // After a cell write, the overview panel is refreshed, because amounts and rates there
            // derive from the same container.
            columns.get(colIndex).setValue(getList().get(rowIndex), value);
            presenter.refreshOverviewPanel();
            fireModelChanged();
        }

        public boolean hasFooterRow() {
            return true;
        }

        /**
         * Debit/credit footers show the sign of the sum of the column to their left: debit for a
         * positive sum, credit for a negative one, empty for zero. Amount and rate footers show
         * the magnitude of their own column's sum. Example: amounts 100 and -40 give a footer of
         * 60 with the debit code. Other columns have no footer value.
         */
        public Object getFooterValue(int columnIndex) {
            ColumnDefinition column = columns.get(columnIndex);
            if (column instanceof DebitCreditColumn) {
                // a debit/credit column directly follows the amount column it belongs to
                FormattedNumber sumValue = computeFooterAmount(columnIndex - 1);
                return sumValue.longValue() == 0 ? null : sumValue.longValue() > 0 ? UILocaleManager.getUIDebitCreditCode().getDebitCode() : UILocaleManager.getUIDebitCreditCode().getCreditCode();
            } else if (column instanceof AmountColumn || column instanceof RateColumn) {
                FormattedNumber sumValue = computeFooterAmount(columnIndex);
                return sumValue.longValue() >= 0 ? sumValue : new FormattedNumber(-sumValue.doubleValue(), sumValue.getDecimals(), sumValue.isShowZero());
            }
            return null;
        }

        public LNCellFormat getFooterCellFormat(int columnIndex) {
            ColumnDefinition column = columns.get(columnIndex);
            if (column instanceof AmountColumn || column instanceof RateColumn) {
                return totalSumFooterFormat;
            } else if (column instanceof DebitCreditColumn) {
                return debitCreditFooterFormat;
            } else {
                return LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_RIGHT;
            }
        }

        public LNCellFormat getCellFormat(int rowIndex, int colIndex) {
            return columns.get(colIndex).getCellFormat(getList().get(rowIndex));
        }

        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            return masterCellFormat;
        }

        public LNTableCellType getCellType(int rowIndex, int colIndex) {
            return columns.get(colIndex).getCellType(getList().get(rowIndex));
        }

        @NotNull
        public Data getColumnLabel(int rowIndex, int colIndex) {
            return columns.get(rowIndex).getColumnLabel();
        }

        public int getColumnLabelCellSpanning(int rowIndex, int colIndex) {
            return columns.get(colIndex).getColumnLabelSpanning();
        }

        /**
         * Returns the container's live list, so edits through this list change the container.
         * Without a selection an empty throwaway list is returned, and the table shows no rows.
         */
        protected List<HistoricalRateBEDataContainer.Detail> getList() {
            HistoricalRateBEDataContainer currentContainer = presenter.getSelectedContainer();
            return currentContainer != null ? currentContainer.getDetailList() : new ArrayList<HistoricalRateBEDataContainer.Detail>();
        }

        /**
         * Every data change also sets the presenter model's has-changed property; rebuildColumns
         * goes straight to the superclass to avoid that.
         */
        @Override
        protected void fireModelChanged() {
            super.fireModelChanged();
            presenter.getModel().propHasChanged().set(true);
        }

        private AccountSelectionFieldConfig createAccountSelectionConfig() {
            // Accounts of every ledger financial position model type are offered.
            return AccountSelectionFieldConfig.create(StatisticsUtil.getAllPositionModelOIDs(EnumSet.allOf(StatisticsUtil.LedgerFinancialPositionModelType.class)), true, true);
        }

        /**
         * Column order is fixed: account, partner, transaction type, optional profit center (only
         * if the financial area has profit centers), then the amount with its debit/credit column.
         * After those comes one rate plus debit/credit pair per target currency. Pairs are added
         * by walking all active target display currencies and keeping those reachable from the
         * transaction currency, so their order follows the active list. Without a selection, the
         * accounting area's default transaction currency decides the columns.
         */
        private void buildColumns() {
            columns.clear();

            columns.add(new AccountColumn2(masterCellFormat));

            HistoricalRateBEDataContainer currentContainer = presenter.getSelectedContainer();

            columns.add(new LegalEntityPartnerColumn2());
            columns.add(new TransactionTypeColumn2());

            if (presenter.getFinancialArea().hasProfitCenters()) {
                columns.add(new ProfitCenterColumn2());
            }

            TransactionCurrencyTreeDataNode transactionCurrency = currentContainer == null ? presenter.getAccountingAreaDefaultTransactionCurrency() : currentContainer.getTransactionCurrency();
            columns.add(new AmountColumn(transactionCurrency));
            columns.add(new DebitCreditColumn(transactionCurrency));

            Set<DisplayCurrencyTreeDataNode> targetCurrencies = presenter.getTargetDisplayCurrencies(transactionCurrency);
            for (DisplayCurrencyTreeDataNode targetCurrency : presenter.getAllActiveTargetDisplayCurrencies()) {
                if (targetCurrencies.contains(targetCurrency)) {
                    columns.add(new RateColumn(targetCurrency));
                    columns.add(new DebitCreditColumn(targetCurrency));
                }
            }
        }

        /**
         * Column rebuild is not a data change, so the has-changed flag is left untouched.
         */
        private void rebuildColumns() {
            buildColumns();
            super.fireModelChanged();
        }

        /**
         * Sums the amount column (no conversion, rate 1) or a rate column (converted at that
         * column's display currency rate). The result uses the column currency's decimal digits,
         * or 0 digits when the amount column has no currency. Any column other than AmountColumn
         * is cast to RateColumn, so callers pass only those two kinds.
         */
        private FormattedNumber computeFooterAmount(int columnIndex) {
            ColumnDefinition column = columns.get(columnIndex);

            // pseudo target display currency: null denotes transaction amount, which is not converted
            DisplayCurrencyTreeDataNode targetCurrency = null;

            int digits;
            if (column instanceof AmountColumn) {
                TransactionCurrencyTreeDataNode currency = ((AmountColumn) column).currency;
                digits = currency != null ? currency.getDecimalDigits() : 0;
            } else {
                targetCurrency = ((RateColumn) column).displayCurrency;
                digits = targetCurrency.getDecimalDigits();
            }
            double sum = computeFooterAmountForRow(targetCurrency);
            return new FormattedNumber(sum, digits, false);
        }

        /**
         * Every detail is multiplied by the same container rate. The result therefore equals rate
         * times the plain sum. Example: amounts 100 and -40 at rate 1.1 give 66.0. A detail without
         * a value counts as 0, as the amount column shows it.
         */
        private double computeFooterAmountForRow(DisplayCurrencyTreeDataNode targetCurrency) {
            double sum = 0.0;
            for (HistoricalRateBEDataContainer.Detail detail : getList()) {
                double value = detail.getValue() == null ? 0.0 : detail.getValue().doubleValue();
                HistoricalRateBEDataContainer currentContainer = presenter.getSelectedContainer();
                double rate = targetCurrency != null && currentContainer != null ? currentContainer.getRate(targetCurrency) : 1.0;
                sum += value * rate;
            }
            return sum;
        }
    }

    /**
     * Shows each detail's amount converted into one display currency. Entering a converted amount
     * changes the container's rate for that currency, not the detail.
     */
    private final class RateColumn implements ColumnDefinition {
        private final LNCellFormat rateFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
        private final DisplayCurrencyTreeDataNode displayCurrency;

        private RateColumn(DisplayCurrencyTreeDataNode displayCurrency) {
            this.displayCurrency = displayCurrency;
            rateFormat.setCellEditor(new FormattedNumberField());
        }

        /**
         * Accepts null as zero, passes FormattedNumber through, converts other numbers, and parses
         * anything else from its string form. A string that is not a number makes parseDouble
         * throw NumberFormatException.
         */
        private FormattedNumber toFormattedNumber(Object value)
        {
            if (value == null) {
                return new FormattedNumber(0L, displayCurrency.getDecimalDigits(), true);
            } else if (value instanceof FormattedNumber) {
                return (FormattedNumber) value;
            } else if (value instanceof Number) {
                return new FormattedNumber(((Number) value).doubleValue(), displayCurrency.getDecimalDigits(), false);
            } else {
                return new FormattedNumber(Double.parseDouble(value.toString()), displayCurrency.getDecimalDigits(), false);
            }
        }

        @Override
        public Object getValue(HistoricalRateBEDataContainer.Detail detail) {
            // Shows the magnitude of amount times the container rate; the sign appears in the
            // debit/credit column next to it. Example: -200 at rate 1.1 shows 220. A missing
            // amount or container shows zero.
            HistoricalRateBEDataContainer currentContainer = presenter.getSelectedContainer();
            if (detail.getValue() == null || currentContainer == null) {
                return new FormattedNumber(0L, displayCurrency.getDecimalDigits(), true);
            } else {
                FormattedNumber transactionCurrency = detail.getValue();
                double rate = currentContainer.getRate(displayCurrency);
                double doubleValue = transactionCurrency.doubleValue() * rate;
                return new FormattedNumber(Math.abs(doubleValue), displayCurrency.getDecimalDigits(), transactionCurrency.isShowZero());
            }
        }

        @Override
        public void setValue(HistoricalRateBEDataContainer.Detail detail, Object enteredValue) {
            FormattedNumber amount = toFormattedNumber(enteredValue);

            FormattedNumber currentValue = detail.getValue() == null ? new FormattedNumber(0L, displayCurrency.getDecimalDigits(), false) : detail.getValue();

            if (amount.longValue() != 0 && currentValue.longValue() < 0) {
                amount = new FormattedNumber(-amount.longValue(), displayCurrency.getDecimalDigits(), false);
            }

            if (Double.compare(currentValue.doubleValue(), 0.0) == 0) {
                return;
            }
            double rate = amount.doubleValue() / currentValue.doubleValue();


            HistoricalRateBEDataContainer currentContainer = presenter.getSelectedContainer();
            if (currentContainer != null) {

                double currentRateValue = currentContainer.getRate(displayCurrency);
                if (Double.compare(rate, currentRateValue) == 0) {
                    return;
                } else {
                    if (Double.compare(rate, Double.POSITIVE_INFINITY) == 0) return;
                    if (Double.compare(rate, Double.POSITIVE_INFINITY) == 0) return;
                    currentContainer.setRate(displayCurrency, rate);
                }
            }
        }

        @Override
        public LNCellFormat getCellFormat(HistoricalRateBEDataContainer.Detail detail) {
            return rateFormat;
        }

        @Override
        public LNTableCellType getCellType(HistoricalRateBEDataContainer.Detail detail) {
            return HistoricalRateDPSectionCallbacks.VALUE_CELL_TYPE;
        }

        @Override
        public int getColumnLabelSpanning() {
            return 2;
        }

        @Override
        @NotNull
        public UIName getColumnLabel() {
            return UIName.GLOBAL(displayCurrency.toString());
        }
    }

    /**
     * Shows and toggles the sign of a detail's amount for the column to its left. In a
     * transaction-currency column it reads the amount; in a display-currency column it reads the
     * amount times that currency's rate.
     */
    private final class DebitCreditColumn implements ColumnDefinition {
        private final LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
        private final TreeDataNode currency;

        private DebitCreditColumn(TreeDataNode currency) {
            this.currency = currency;
            cellFormat.setCellEditor(new StringField());
        }

        @Override
        public Object getValue(HistoricalRateBEDataContainer.Detail detail) {
            long neutrool = detail.getValue() == null ? 0L : detail.getValue().longValue();
            if (currency instanceof TransactionCurrencyTreeDataNode) {
                if (detail.getValue() == null) {
                    return null;
                } else {
                    return neutrool >= 0 ? UILocaleManager.getUIDebitCreditCode().getDebitCode() : UILocaleManager.getUIDebitCreditCode().getCreditCode();
                }
            } else {
                HistoricalRateBEDataContainer currentContainer = presenter.getSelectedContainer();
                double converted = neutrool * (currentContainer == null ? 0.0 : currentContainer.getRate((DisplayCurrencyTreeDataNode) currency));
                return converted >= 0 ? UILocaleManager.getUIDebitCreditCode().getDebitCode() : UILocaleManager.getUIDebitCreditCode().getCreditCode();
            }
        }

        @Override
        public void setValue(HistoricalRateBEDataContainer.Detail detail, Object value) {
            if (detail.getValue() == null) {
                return;
            }

            if (!(value instanceof String)) {
                return;
            }

            String strVal = (String) value;
            if (!UILocaleManager.getUIDebitCreditCode().getCreditCode().equalsIgnoreCase(strVal) &&
                    !UILocaleManager.getUIDebitCreditCode().getDebitCode().equalsIgnoreCase(strVal)) {
                return;
            }

            // get current value
            long currentValue = detail.getValue().longValue();
            long value2Set = currentValue * -1;

            // set value to -1 * currentValue
            detail.setValue(new FormattedNumber(value2Set, detail.getValue().getDecimals(), detail.getValue().isShowZero()));
        }

        @Override
        public LNCellFormat getCellFormat(HistoricalRateBEDataContainer.Detail detail) {
            return cellFormat;
        }

        @Override
        public LNTableCellType getCellType(HistoricalRateBEDataContainer.Detail elem) {
            return SummaKeys.CellTypes.SOLL_HABEN_CELL_TYPE;
        }

        @Override
        public int getColumnLabelSpanning() {
            return 1;
        }

        @Override
        @NotNull
        public UIName getColumnLabel() {
            return UIName.NIL;
        }
    }

    /**
     * Profit center of a detail. The editor and the label depend on whether the financial area is
     * a consolidation area (consolidation unit) or an accounting area (business unit).
     */
    private final class ProfitCenterColumn2 implements ColumnDefinition {
        private final LNCellFormat cellFormat;
        private final AccountingAreaSelectionField accountingAreaField;
        private final FinancialAreaSelectionField financialAreaField;

        private ProfitCenterColumn2() {
            cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
            accountingAreaField = new AccountingAreaSelectionField();
            // Business units under the presenter's financial area, null allowed.
            accountingAreaField.initSelectionField(AccountingAreaSelectionFieldConfig.BUSINESS_UNIT_OR_NULL);
            accountingAreaField.setRootConsolidatable(presenter.getFinancialArea());

            financialAreaField = FinancialAreaSelectionField.createForConsolidationArea();
            // Consolidation units under the financial area as root; the configuration denies null.
            financialAreaField.init(FinancialAreaSelectionFieldConfig.createWithConsolidationAreaRoot(
                    FinancialAreaSelectionFieldConfig.ConsolidationAreaSelectionFieldType.CONSOLIDATION_UNIT,
                    presenter.getFinancialArea(),
                    UIText.NIL,
                    FinancialAreaSelectionFieldConfig.NullableType.IS_DENIED));
        }

        @Override
        public Object getValue(HistoricalRateBEDataContainer.Detail detail) {
            // A detail without its own profit center shows the financial area's default profit
            // center.
            ConsolidatableElementTreeDataNode profitCenter = (ConsolidatableElementTreeDataNode) detail.getProfitCenter();
            return profitCenter == null ? getDefaultProfitCenter() : profitCenter;
        }

        @Override
        public void setValue(HistoricalRateBEDataContainer.Detail detail, Object value) {
            ConsolidatableElementTreeDataNode newPC = (ConsolidatableElementTreeDataNode) value;
            if (Util.equals(detail.getProfitCenter(), newPC)) {
                return;
            }

            // the default profit center and profit centers outside the financial area are stored as null
            ConsolidatableElementTreeDataNode defaultPC = getDefaultProfitCenter();
            boolean storeAsNull = newPC == null
                    || newPC.getObjectID() == defaultPC.getObjectID()
                    || !Arrays.asList(newPC.getPathToRoot()).contains(presenter.getFinancialArea());
            detail.setProfitCenter(storeAsNull ? null : newPC);
        }

        @Override
        public LNCellFormat getCellFormat(HistoricalRateBEDataContainer.Detail detail) {
            if (isConsolidationArea()) {
                if (cellFormat.getCellEditor() != financialAreaField) {
                    cellFormat.setCellEditor(financialAreaField);
                }
            } else {
                if (cellFormat.getCellEditor() != accountingAreaField) {
                    cellFormat.setCellEditor(accountingAreaField);
                }
            }
            return cellFormat;
        }

        @Override
        public LNTableCellType getCellType(HistoricalRateBEDataContainer.Detail detail) {
            return SummaKeys.CellTypes.PROFIT_CENTER_CELL_TYPE;
        }

        @Override
        public int getColumnLabelSpanning() {
            return 1;
        }

        @Override
        @NotNull
        public UIName getColumnLabel() {
            return isConsolidationArea() ? ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT.getLabelName() : AccountingAreaElementMetaData.BUSINESS_UNIT.getLabelName();
        }

        private ConsolidatableElementTreeDataNode getDefaultProfitCenter() {
            return ConsolidatableElementClientUtil.getConsolidatableElement(presenter.getFinancialArea().getDefaultProfitCenterOID());
        }
    }

    /**
     * Transaction type of a detail. It is editable only on rows that already have an account,
     * since the choice is limited to that account's transaction category.
     */
    private final class TransactionTypeColumn2 implements ColumnDefinition {
        private final LNCellFormat editFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private final LNCellFormat emptyFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        private TransactionTypeColumn2() {
            TransactionTypeSelectionField transactionTypeField = new TransactionTypeEditField();
            transactionTypeField.initSelectionField(TransactionTypeSelectionFieldConfig.BOOKABLE_TRANSACTION_TYPES_NULL_ALLOWED);
            editFormat.setCellEditor(transactionTypeField);
        }

        @Override
        public void setValue(HistoricalRateBEDataContainer.Detail detail, Object value) {
            // Null input is turned into the default transaction type before comparison, and the
            // detail is written only on a real change.
            TransactionTypeTreeDataNode newValue = TransactionTypeUtil.getTransactionTypeOrDefault((TransactionTypeTreeDataNode) value);
            TransactionTypeTreeDataNode oldValue = detail.getTransactionType();
            if (!Util.equals(oldValue, newValue)) {
                detail.setTransactionType(newValue);
            }
        }

        @Override
        public Object getValue(HistoricalRateBEDataContainer.Detail detail) {
            return TransactionTypeUtil.getTransactionTypeOrDefault(detail.getTransactionType());
        }

        @Override
        public LNCellFormat getCellFormat(HistoricalRateBEDataContainer.Detail detail) {
            // Rows without an account get a format without an editor and a null cell type.
            return hasAccount(detail) ? editFormat : emptyFormat;
        }

        @Override
        public LNTableCellType getCellType(HistoricalRateBEDataContainer.Detail detail) {
            return hasAccount(detail) ? SummaKeys.CellTypes.TRANSACTION_TYPE_CELL_TYPE : null;
        }

        @Override
        public int getColumnLabelSpanning() {
            return 1;
        }

        @Override
        @NotNull
        public UIName getColumnLabel() {
            return UIName.DE("Bewegungsart");
        }

        private boolean hasAccount(HistoricalRateBEDataContainer.Detail detail) {
            return detail.getAccount() != null;
        }

        /**
         * Editor that limits the offered transaction types to the row's account. Editing is
         * aborted when no container is selected or the row has no account.
         */
        private final class TransactionTypeEditField extends TransactionTypeSelectionField {
            @Override
            public void startEditing(LNCellInfo cellInfo) {
                int rowIndex = cellInfo.getCurrentRow();
                HistoricalRateBEDataContainer currentContainer = presenter.getSelectedContainer();
                if (currentContainer == null) {
                    abortEditing();
                    return;
                }
                // The row index from the cell info is used directly on the container's detail
                // list, which is the same list the model displays.
                HistoricalRateBEDataContainer.Detail detail = currentContainer.getDetailList().get(rowIndex);
                AccountTreeDataNode account = detail.getAccount();
                if (account == null) {
                    abortEditing();
                } else {
                    setRoot(account.getTransactionCategory());
                    super.startEditing(cellInfo);
                }
            }
        }
    }

    /**
     * Master column with the detail's account; its format is a clone of the model's master format.
     */
    private static final class AccountColumn2 implements ColumnDefinition {
        private final LNCellFormat cellFormat;

        private AccountColumn2(LNCellFormat masterCellFormat) {
            cellFormat = masterCellFormat.cloneFormat();
        }

        @Override
        public Object getValue(HistoricalRateBEDataContainer.Detail detail) {
            return detail.getAccount();
        }

        @Override
        public void setValue(HistoricalRateBEDataContainer.Detail detail, Object value) {
            AccountTreeDataNode newVal = (AccountTreeDataNode) value;
            AccountTreeDataNode oldVal = detail.getAccount();
            if (Util.equals(oldVal, newVal)) {
                return;
            }

            detail.setAccount(newVal);

            if (TransactionTypeUtil.hasTransactionTypeToBeReset(oldVal, newVal)) {
                DimensionAccess dimAccess = DimensionAccess.getInstance();
                detail.setTransactionType(dimAccess.getDefaultTransactionType());
            }

            detail.setLegalEntityPartnerItem(newVal != null ? DimensionAccess.getInstance().findDefaultLegalEntityPartner() : null);
        }

        @Override
        public LNCellFormat getCellFormat(HistoricalRateBEDataContainer.Detail detail) {
            return cellFormat;
        }

        @Override
        public LNTableCellType getCellType(HistoricalRateBEDataContainer.Detail detail) {
            return accountCellType;
        }

        @Override
        public int getColumnLabelSpanning() {
            return 1;
        }

        @Override
        @NotNull
        public UIName getColumnLabel() {
            return UIName.DE("Konto");
        }
    }

    /**
     * Legal entity partner of a detail. Reads map a stored value through
     * getLegalEntityPartnerOrDefault; writes map the chosen partner through
     * getLegalEntityPartnerOrNull before storing.
     */
    private static final class LegalEntityPartnerColumn2 implements ColumnDefinition {
        private final LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        private LegalEntityPartnerColumn2() {
            LegalEntityPartnerSelectionField partnerSelectionField = new LegalEntityPartnerSelectionField(LegalEntityPartnerSelectionField.Config.LEGAL_ENTITY_PARTNER_OR_DEFAULT_OR_NULL);
            partnerSelectionField.initSelectionField(new DefaultSelectionModel());
            cellFormat.setCellEditor(partnerSelectionField);
        }

        @Override
        public Object getValue(HistoricalRateBEDataContainer.Detail detail) {
            return LegalEntityPartnerUtil.getLegalEntityPartnerOrDefault(detail.getLegalEntityPartnerItem());
        }

        @Override
        public void setValue(HistoricalRateBEDataContainer.Detail detail, Object value) {
            detail.setLegalEntityPartnerItem(LegalEntityPartnerUtil.getLegalEntityPartnerOrNull((LegalEntityPartnerItemTreeDataNode) value));
        }

        @Override
        public LNCellFormat getCellFormat(HistoricalRateBEDataContainer.Detail detail) {
            return cellFormat;
        }

        @Override
        public LNTableCellType getCellType(HistoricalRateBEDataContainer.Detail detail) {
            return SummaKeys.CellTypes.LEGAL_ENTITY_PARTNER_TYPE;
        }

        @Override
        public int getColumnLabelSpanning() {
            return 1;
        }

        @Override
        @NotNull
        public UIName getColumnLabel() {
            return UIName.DE("Partner");
        }
    }

    /**
     * Transaction-currency amount of a detail, shown as a magnitude; the debit/credit column to
     * its right carries the sign.
     */
    private static final class AmountColumn implements ColumnDefinition {
        private final LNCellFormat valueFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
        private final TransactionCurrencyTreeDataNode currency;

        private AmountColumn(TransactionCurrencyTreeDataNode currency) {
            this.currency = currency;
            valueFormat.setCellEditor(new FormattedNumberField());
        }

        @Override
        public Object getValue(HistoricalRateBEDataContainer.Detail detail) {
            if (detail.getValue() == null) {
                return new FormattedNumber(0L, currency.getDecimalDigits(), true);
            } else {
                return new FormattedNumber(Math.abs(detail.getValue().doubleValue()), currency.getDecimalDigits(), detail.getValue().isShowZero());
            }
        }

        @Override
        public void setValue(HistoricalRateBEDataContainer.Detail detail, Object value) {
            FormattedNumber enteredVal;
            if (value == null) {
                enteredVal = new FormattedNumber(0L, currency.getDecimalDigits(), true);
            } else if (value instanceof FormattedNumber) {
                enteredVal = (FormattedNumber) value;
            } else if (value instanceof Number) {
                enteredVal = new FormattedNumber(((Number) value).doubleValue(), currency.getDecimalDigits(), false);
            } else {
                enteredVal = new FormattedNumber(Double.parseDouble(value.toString()), currency.getDecimalDigits(), false);
            }

            FormattedNumber currentValue = detail.getValue() == null ? new FormattedNumber(0L, currency.getDecimalDigits(), false) : detail.getValue();
            if (enteredVal.longValue() != 0 && currentValue.longValue() < 0) {
                enteredVal = new FormattedNumber(-enteredVal.longValue(), currency.getDecimalDigits(), false);
            }

            if (Util.equals(currentValue, enteredVal)) {
                return;
            }

            detail.setValue(enteredVal);
        }

        @Override
        public LNCellFormat getCellFormat(HistoricalRateBEDataContainer.Detail detail) {
            return valueFormat;
        }

        @Override
        public LNTableCellType getCellType(HistoricalRateBEDataContainer.Detail detail) {
            return HistoricalRateDPSectionCallbacks.VALUE_CELL_TYPE;
        }

        @Override
        public int getColumnLabelSpanning() {
            return 2;
        }

        @Override
        @NotNull
        public UIName getColumnLabel() {
            return UIName.DE("TW");
        }
    }
}
