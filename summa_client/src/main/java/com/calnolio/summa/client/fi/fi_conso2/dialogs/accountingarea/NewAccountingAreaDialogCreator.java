/*
 * Collects the input for new accounting areas: one or more names, the month the financial year
 * starts, a default currency and, when several exist, a general ledger. showDialog runs the
 * constructor first, which fills the fiscal-year model and preselects values from the caller's
 * arguments. It then builds an OK/Cancel dialog whose onShow hook lays out the form and loads the
 * ledger list, and whose onCommit hook rejects an empty name list. After show returns, the current
 * widget state is read into a Result. The caller's names list is handed straight to the list
 * editor model, so the same list instance is returned in the Result and must not be null.
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.accountingarea;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.TransactionCurrencySelectionField;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.awt.Dimension;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NewAccountingAreaDialogCreator implements HelpIDHolder {

    /**
     * Auxiliary object for transporting the result of showing the dialog.
     */
    public static class Result extends DialogResult {

        private final List<String> inputNames;
        private final TransactionCurrencyTreeDataNode currency;
        private final WorkspaceElementTreeDataNode generalLedger;

        /**
         * Month of the calendar year in which the financial year starts, taken from the selected
         * DeviantYear.
         */
        private final int firstMonth;

        /**
         * generalLedger comes in as Object because the selection field returns Object; the cast
         * keeps null as null.
         */
        Result(boolean canceled, List<String> inputNames, TransactionCurrencyTreeDataNode currency,
                Object generalLedger, int deviantFinancialYearMonthNo) {
            super(canceled);
            this.inputNames = inputNames;
            this.currency = currency;
            this.generalLedger = (WorkspaceElementTreeDataNode) generalLedger;
            this.firstMonth = deviantFinancialYearMonthNo;
        }

        public List<String> getInputNames() {
            // Returns a read-only view of the same list the editor changed, not a copy.
            return Collections.unmodifiableList(this.inputNames);
        }

        public TransactionCurrencyTreeDataNode getCurrency() {
            return this.currency;
        }

        public WorkspaceElementTreeDataNode getGeneralLedger() {
            return this.generalLedger;
        }

        /**
         * @return the month of the calender year in which the financial year starts
         */
        public int getFirstMonthOfFinancialYear() {
            return this.firstMonth;
        }
    }

    private final FormPanel form = new FormPanel(true);
    private final ListEditor nameEditor = new ListEditor();

    private final TransactionCurrencySelectionField currencyField = TransactionCurrencySelectionField.create();

    private final ListSelectionField ledgerField = new ListSelectionField();
    private final DefaultLNComboBoxModel ledgerModel = new DefaultLNComboBoxModel();

    private final ListSelectionField fiscalYearField = new ListSelectionField();
    private final DefaultLNComboBoxModel fiscalYearModel = new DefaultLNComboBoxModel();

    private final UIContext context;
    private final Data elementType;
    private final List<String> names;
    private final WorkspaceElementTreeDataNode initialLedger;
    /**
     * True while no repack is queued; it folds many list edits in one event-queue pass into a
     * single pack.
     */
    private boolean packPending = true;

    /**
     * Creates a new {@code NewAccountingAreaDialogCreator} object and shows it.
     *
     *
     * @param context        the UI context to show the dialog in
     * @param elementType    the type of element to create
     * @return the names and currency input by the user
     */
    public static Result showDialog(@NotNull UIContext context, @NotNull Data elementType,
            ClarkAppFrameViewConfig viewConfig, List<String> names, Integer deviantFinancialYearMonthNo,
            TransactionCurrencyTreeDataNode currency, WorkspaceElementTreeDataNode generalledger) {
        final NewAccountingAreaDialogCreator creator;
        creator = new NewAccountingAreaDialogCreator(context, elementType, viewConfig, names, deviantFinancialYearMonthNo, currency, generalledger);
        final XOKCancelDialog dialog;
        dialog = DialogBuilder.forOKCancel(context).owner(context).title(UIText.DE("Element anlegen"))
                .content(creator.form)
                .onShow(creator::buildThen)
                .onCommit(creator::commitIfValid)
                .create();
        dialog.pack();
        dialog.setLocationRelativeTo(context.getUiContainer().getXWindow());
        dialog.show();

        // Reads state after the dialog closes, including when cancelled, and assumes the
        // fiscal-year model holds a selected DeviantYear.
        return new Result(dialog.isCanceled(), creator.names, creator.currencyField.getSelectedCurrency(),
                creator.ledgerField.getSelectedItem(), ((DeviantYear) creator.fiscalYearModel.getSelectedItem()).getFirstMonthOfCalenderYear());
    }

    private NewAccountingAreaDialogCreator(@NotNull UIContext context, @NotNull Data elementType,
            ClarkAppFrameViewConfig viewConfig, List<String> names, Integer deviantFinancialYearMonthNo,
            TransactionCurrencyTreeDataNode currency, WorkspaceElementTreeDataNode generalledger) {
        this.context = context;
        this.elementType = elementType;
        this.names = names;

        // Loads all possible financial-year start months, then selects the caller's month only
        // when one is given.
        fiscalYearModel.setItemList(DeviantYear.createDeviantYearList());
        this.fiscalYearField.setModel(fiscalYearModel);
        if (deviantFinancialYearMonthNo != null) {
            fiscalYearModel.setSelectedItem(DeviantYear.getDeviantYear(deviantFinancialYearMonthNo));
        }

        currencyField.initSelectionFieldAndIncludeHyperLink(context, viewConfig);
        // Defaults to the first transaction currency, or null if there is none; a currency from
        // the caller then overrides it.
        final Iterator<TransactionCurrencyTreeDataNode> it =
                CurrencyClientUtil.getTransactionCurrencyIterator(false, false);
        currencyField.setSelectedCurrency(it.hasNext() ? it.next() : null);
        if (currency != null) {
            currencyField.setSelectedCurrency(currency);
        }

        // The ledger model is still empty here; buildForm loads the list later and selects again,
        // preferring initialLedger.
        ledgerField.setModel(ledgerModel);
        this.initialLedger = generalledger;
        if (generalledger != null) {
            ledgerField.getOriginalModel().setSelectedItem(generalledger);
        }

        // Works on a clone so that setting the cell editor does not change the shared factory
        // format.
        final LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        format.setCellEditor(new StringField());
        final SimpleListEditorModel<String> model;
        model = new SimpleListEditorModel<String>(this.names, UIText.DE("Name"), format,
                LNTableCellType.STRING_CELL_TYPE) {
            @Override
            public boolean isMasterColumnValueInsertable(Object testValue) {
                // Rejects empty and whitespace-only entries, since trimToNull maps both to null.
                return StringUtil.trimToNull((String) testValue) != null;
            }
        };
        nameEditor.setModel(model);
        nameEditor.setMinimumSize(new Dimension(300, 0));
        // Every model edit triggers this, but the packPending check queues at most one pack; for
        // example, three edits in one event pass give one pack, and the flag resets after that
        // pack runs.
        nameEditor.addListViewModelEditorListener(() -> {
            assert LNSwingUtilities.isEventDispatchThread();
            if (packPending) {
                packPending = false;
                LNSwingUtilities.invokeLater(() -> {
                    LNSwingUtilities.getXDialogAncestor(form).pack();
                    packPending = true;
                });
            }
        });

    }


    /**
     * Hooked to onShow, so the form is built only when the dialog is shown; the continuation is
     * run afterwards.
     */
    private void buildThen(@NotNull Runnable then) {
        buildForm();
        then.run();
    }

    private void commitIfValid(@NotNull Runnable then) {
        // An empty names list shows an error and leaves the dialog open, because the commit
        // continuation is not run.
        if (names.isEmpty()) {
            LNOptionPane.showErrorMessage(form,
                    UIText.DE("Element anlegen"),
                    UIText.DE("Bitte geben Sie einen Namen ein!"));
        } else {
            then.run();
        }
    }

    @Nullable
    @Override
    public HelpID getHelpID() {
        // Picks the help page by comparing elementType with the label names; any other type gets
        // no help ID.
        if (elementType.equals(AccountingAreaElementMetaData.ACCOUNTING_AREA.getLabelName())) {
            return HelpID.create("NewAccountingArea");
        } else if (elementType.equals(AccountingAreaElementMetaData.CONSOLIDATION_ACCOUNTING_AREA.getLabelName())) {
            return HelpID.create("NewConsolidationAccountingArea");
        } else {
            return null;
        }
    }

    private void buildForm() {
        // Rows run Type 0, Name 1, hint 2, fiscal year 3, currency 4, and ledger 5; the row
        // counter goes up after each label and field pair.
        int row = 0;
        form.add(0, row, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
        final LNLabel label = new LNLabel(elementType);
        label.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        form.add(1, row++, label);
        // Places the help button in column 2 of the Type row, beside the type label.
        HelpManager.addNewElementHelpButton(this, context, form.getFormLayout(), form, 2, 0);

        final LNLabel helpLabel = LNLabel.createCaption(UIText.DE("Geben Sie mehrere Zeilen an, wenn Sie mehrere Elemente anlegen wollen."));

        form.add(0, row, LNLabel.createCaption(UIText.DE("Name:")), FormPanel.LABEL_WEST);
        form.add(1, row++, 2, 1, nameEditor, FormPanel.HORIZONTAL_FILL);
        form.add(1, row++, 2, 1, helpLabel);
        form.add(0, row, LNLabel.createCaption(UIText.DE("Beginn des Wirtschaftsjahres:")), FormPanel.LABEL_WEST);
        form.add(1, row++, 2, 1, fiscalYearField);
        form.add(0, row, LNLabel.createCaption(UIText.DE("Standardwährung:")), FormPanel.LABEL_WEST);
        form.add(1, row++, 2, 1, currencyField);
        final List<WorkspaceElementTreeDataNode> ledgerList = getLedgerList();
        // The ledger row appears only with two or more ledgers; with exactly one, it is still
        // selected below but the field is not shown.
        if (ledgerList.size() > 1) {
            form.add(0, row, LNLabel.createCaption(UIText.DE("Hauptbuch:")), FormPanel.LABEL_WEST);
            form.add(1, row, ledgerField);
        }

        form.setVerticalGapBefore(helpLabel, FormGap.NO_GAP);
        // Lets the name editor's row shrink, with 35 passed as its limit, when space is tight.
        form.setRowToCrunchIfNecessary(nameEditor, 35);

        currencyField.activate();
        ledgerField.activate();
        // The list is loaded only after both fields are activated, and a ledger is selected only
        // if the list is non-empty, so with no ledgers the Result's ledger comes from the model as
        // it stands.
        ledgerModel.setItemList(ledgerList);
        if (!ledgerList.isEmpty()) {
            // Selects the caller's ledger if it is in the list, otherwise the first ledger.
            ledgerField.getOriginalModel().setSelectedItem(
                    initialLedger != null && ledgerList.contains(initialLedger) ? initialLedger : ledgerList.get(0));
        }
    }

    private List<WorkspaceElementTreeDataNode> getLedgerList() {
        // Gets the ledgers from StatisticsUtil for the general-ledger model type.
        return StatisticsUtil.createLedgerList(StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER);
    }
}
