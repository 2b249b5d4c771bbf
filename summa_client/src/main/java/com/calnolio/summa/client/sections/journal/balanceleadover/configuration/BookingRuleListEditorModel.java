/*
 * Backs a five-column table editor of booking rule rows, one row per account or position. The rows
 * live in the section model under the property name passed in, and every access goes through
 * getList, so the table always shows the model's current list. setValue, insertRow and removeRows
 * each change the list or a row container, then ask the balance lead-over section model to refresh
 * its container, then fire a change that also marks the section as modified. Column cell editors
 * are built from the section's financial area and rebuilt when the financial area or time level
 * changes. The payment column opens a dialog and gets an editable format only once the row has a
 * base period mode.
 */
package com.calnolio.summa.client.sections.journal.balanceleadover.configuration;

import static ln.base_data.i18n.UIText.DE;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.lisa.widgets.table.LNCellEditorListener;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNCellInfo;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.balanceleadover.BalanceLeadOverBEDPSectionModel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.SalesTaxSelectionField;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.automaticbooking.PaymentRuleContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BookingRuleRowContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.FocusManager;
import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

final class BookingRuleListEditorModel extends AbstractListEditorModel<BookingRuleRowContainer> {

    /**
     * Not final, because initAccountEditors replaces it with a fresh clone on every rebuild;
     * getCellFormat always hands out the current instance.
     */
    private LNCellFormat masterColumnFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    // the format for base column must be based on a different instance than the payment column one!
    private final LNCellFormat baseColumnFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    private final LNCellFormat paymentColumnFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    /**
     * Non-traversable, and no cell editor is attached to it in this class, so payment cells of
     * rows without a base period mode cannot be edited.
     */
    private final LNCellFormat emptyPaymentColumnFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
    private final LNCellFormat salesTaxColumnFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    /**
     * Like masterColumnFormat, this is reassigned to a new clone whenever the account editors are
     * rebuilt.
     */
    private LNCellFormat cashAccountColumnFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

    /**
     * Shared by all instances; column 0 reports this type both here and through the super
     * constructor.
     */
    private static final LNTableCellType positionAccountCellType = new LNTableCellType("positionAccount");
    private static final LNTableCellType baseCellType = new LNTableCellType("base");
    private static final LNTableCellType paymentCellType = new LNTableCellType("payment");
    private static final LNTableCellType salesTaxCellType = new LNTableCellType("salesTax");
    private static final LNTableCellType cashAccountCellType = new LNTableCellType("cashAccount");

    private final DetailPanelContext detailPanelContext;
    private final DPSectionModel sectionModel;

    private final String listPropertyName;

    /**
     * Registered in the constructor for exactly three properties: "timeLevel", "financialArea" and
     * the list property. The checks run in that order, so a list property named like one of the
     * first two would be handled as that property.
     */
    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (Util.equals(evt.getPropertyName(), "timeLevel")) {
                // reinitialize the salesTax editor
                initSalesTaxEditor();
            } else if (Util.equals(evt.getPropertyName(), "financialArea")) {
                // reinitialize base, account and salesTax cell editor
                initBaseCellEditor();
                initSalesTaxEditor();
                initAccountEditors();
            } else if (Util.equals(evt.getPropertyName(), listPropertyName)) {
                // A replaced or changed list only refreshes the table; it deliberately skips the
                // override that would flag the section as modified.
                superFireModelChanged();
            } else {
                // Unreachable for the three registered properties; guards against the listener
                // being attached to anything else.
                throw new IllegalArgumentException("snh: unknown property " + evt.getPropertyName());
            }
        }
    };

    /**
     *
     * @param detailPanelContext      the context
     * @param model                   the data model
     * @param listPropertyName        the property name of the list of container objects to work on
     */
    public BookingRuleListEditorModel(DetailPanelContext detailPanelContext, DPSectionModel model, String listPropertyName) {
        // The 5 matches the five column indexes 0 to 4 handled by the switches below.
        super(0, 5, positionAccountCellType);

        this.detailPanelContext = detailPanelContext;
        this.sectionModel = model;
        this.listPropertyName = listPropertyName;

        // Must run before the listeners are added, and needs "financialArea" already set in the
        // model, because initBaseCellEditor and initAccountEditors dereference it.
        initCellEditors();

        model.getPropertyChangeFacade().addPropertyChangeListener("timeLevel", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("financialArea", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener(listPropertyName, propertyListener);
    }

    @Override
    public boolean isMasterColumnValueInsertable(Object modelValue) {
        // Only accounts and positions can go in the master column; any other value, including
        // null, is refused.
        if (modelValue instanceof AccountTreeDataNode || modelValue instanceof PositionTreeDataNode) {
            // Rejects duplicates: if a row already holds the same account, e.g. a second entry of
            // an account already in row 2, this returns false and the value is not inserted.
            for (BookingRuleRowContainer row : getList()) {
                if (Util.equals(row.getAccountOrPosition(), modelValue)) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void removeRows(List<Integer> rowIDsToRemove) {
        super.removeRows(rowIDsToRemove);
        // The section container is refreshed only after the superclass has removed the rows, so it
        // sees the shortened list.
        refreshContainer2();

        fireModelChanged();
    }

    @Override
    public void insertRow(int rowID, Object accountOrPosition) {
        // Each new row starts with only its account or position set; base mode, sales tax, payment
        // rule and cash account stay at the container's defaults.
        BookingRuleRowContainer container = new BookingRuleRowContainer();
        // A value that is not a TreeDataNode fails here with a ClassCastException before the list
        // is touched.
        container.setAccountOrPosition((TreeDataNode) accountOrPosition);
        // rowID is used directly as the list index, so it must lie between 0 and the current size.
        getList().add(rowID, container);

        refreshContainer2();
        fireModelChanged();
    }

    @Override
    public Object getValue(int rowIndex, int columnIndex) {
        // Column order here must match setValue, getCellFormat, getCellType and getColumnLabel; an
        // index outside 0 to 4 throws.
        BookingRuleRowContainer row = getList().get(rowIndex);

        switch (columnIndex) {
        case 0:
            return row.getAccountOrPosition();
        case 1:
            return row.getBasePeriodMode();
        case 2:
            return row.getSalesTax();
        case 3:
            return row.getPaymentRuleContainer();
        case 4:
            return row.getCashAccount();
        default:
            throw new IllegalArgumentException("snh: columnIndex: " + columnIndex);
        }
    }

    @Override
    public void setValue(int rowIndex, int columnIndex, Object value) {
        BookingRuleRowContainer row = getList().get(rowIndex);

        switch (columnIndex) {
        case 0:
            row.setAccountOrPosition((TreeDataNode) value);
            break;
        case 1:
            row.setBasePeriodMode((BasePeriodMode) value);
            // reset the payment rule container at this point since the payment options
            // depend on the base period mode
            row.setPaymentRuleContainer(new PaymentRuleContainer((BasePeriodMode) value));
            break;
        case 2:
            row.setSalesTax((SalesTaxTreeDataNode) value);
            break;
        case 3:
            row.setPaymentRuleContainer((PaymentRuleContainer) value);
            break;
        case 4:
            row.setCashAccount((AccountTreeDataNode) value);
            break;
        default:
            throw new IllegalArgumentException("snh: columnIndex: " + columnIndex);
        }

        // Every column edit refreshes the section container and marks the section modified,
        // whichever column changed.
        refreshContainer2();
        fireModelChanged();
    }

    @Override
    public LNCellFormat getCellFormat(int rowIndex, int columnIndex) {

        switch (columnIndex) {
        // master column
        case 0:
            return masterColumnFormat;
        case 1:
            return baseColumnFormat;
        case 2:
            return salesTaxColumnFormat;
        case 3:
            // Decided per row on each call, so the payment cell becomes editable as soon as
            // setValue stores a base mode for that row.
            BasePeriodMode basePeriodMode = getList().get(rowIndex).getBasePeriodMode();
            // return the payment column format only if a base period was selected before
            if (basePeriodMode == null) {
                return emptyPaymentColumnFormat;
            } else {
                return paymentColumnFormat;
            }
        case 4:
            return cashAccountColumnFormat;
        default:
            throw new IllegalArgumentException("snh: columnIndex: " + columnIndex);
        }
    }

    @Override
    public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
        // Same instance as column 0, so an empty row's master cell uses the same account editor as
        // filled rows.
        return masterColumnFormat;
    }

    @Override
    public LNTableCellType getCellType(int rowIndex, int columnIndex) {

        switch (columnIndex) {
        case 0:
            return positionAccountCellType;
        case 1:
            return baseCellType;
        case 2:
            return salesTaxCellType;
        case 3:
            return paymentCellType;
        case 4:
            return cashAccountCellType;
        default:
            throw new IllegalArgumentException("snh: columnIndex: " + columnIndex);
        }
    }

    @Override
    public @NotNull Data getColumnLabel(int columnIndex, int rowIndex) {

        switch (columnIndex) {
        case 0:
            // Labels are the same for every row; rowIndex is ignored.
            return DE("Position/Konto");
        case 1:
            return DE("Basis");
        case 2:
            return DE("Umsatz-/Vorsteuerkonfiguration");
        case 3:
            return DE("Zahlungswirksamkeit");
        case 4:
            return DE("Bankkonto");
        default:
            throw new IllegalArgumentException("snh: columnIndex: " + columnIndex);
        }
    }

    /**
     * Unchecked cast: the section model must store a List of BookingRuleRowContainer under
     * listPropertyName. The returned list is modified in place by insertRow.
     */
    @SuppressWarnings("unchecked")
    protected List<BookingRuleRowContainer> getList() {
        return (List<BookingRuleRowContainer>) sectionModel.get(listPropertyName);
    }

    /**
     * Every edit made through this table also sets the section's changed flag, unlike
     * superFireModelChanged.
     */
    @Override
    protected void fireModelChanged() {
        super.fireModelChanged();
        sectionModel.propHasChanged().set(true);
    }

    // notifies listeners without marking the section model as changed, used by the property listener
    private void superFireModelChanged() {
        super.fireModelChanged();
    }

    /**
     * Requires the section model to be a BalanceLeadOverBEDPSectionModel; any other model type
     * fails here with a ClassCastException on the first edit.
     */
    private void refreshContainer2() {
        ((BalanceLeadOverBEDPSectionModel) sectionModel).refreshContainer(detailPanelContext, false);
    }

    private void initCellEditors() {
        initAccountEditors();
        // The payment editor depends on nothing in the model, so it is set once and is not rebuilt
        // by the property listener.
        paymentColumnFormat.setCellEditor(new PaymentRuleCellEditor());
        initSalesTaxEditor();
        initBaseCellEditor();
    }

    /**
     * Builds a new selection field on every call, replacing the previous editor on the same format
     * instance.
     */
    private void initBaseCellEditor() {
        FinancialAreaTreeDataNode financialArea = (FinancialAreaTreeDataNode) sectionModel.get("financialArea");
        final ListSelectionField selectionField = new ListSelectionField(
                BasePeriodMode.createAvailablePeriodBaseModeList(financialArea.getFirstMonthOfFinancialYear() != 1));
        baseColumnFormat.setCellEditor(selectionField);
    }

    private void initSalesTaxEditor() {
        // A new combo box is created each time so that a time level or financial area change is
        // reflected in the available sales tax entries.
        final SalesTaxSelectionField salesTaxComboBox = new SalesTaxSelectionField();
        salesTaxComboBox.initSelectionFieldAndIncludeHyperLink(detailPanelContext, detailPanelContext.getAppFrameViewConfig());
        salesTaxColumnFormat.setCellEditor(salesTaxComboBox);
    }

    private void initAccountEditors() {
        FinancialAreaTreeDataNode financialArea = (FinancialAreaTreeDataNode) sectionModel.get("financialArea");
        long generalLedgerOID = financialArea.getGeneralLedgerOID();
        // Builds a set from the surrounding ledgers, which also removes duplicate OIDs before the
        // general ledger is taken out below.
        @SuppressWarnings("unchecked")
        final Set<Long> subLedgerOids = CollectionUtil.buildLinkHashSet(
                StatisticsUtil.readSurroundingLedgerOIDs(generalLedgerOID, detailPanelContext));

        // the general ledger is excluded, only real sub ledgers allowed
        subLedgerOids.remove(generalLedgerOID);

        final long[] subLedgerOidArray = CollectionUtil.tolongArrayBySet(subLedgerOids);
        final SelectionField masterField;
        // With only the general ledger around, the set is empty after the removal and the master
        // column offers an empty list, so no account can be picked.
        if (subLedgerOidArray.length == 0) {
            // no subledgers - use empty list selection field
            masterField = new ListSelectionField(new DefaultLNComboBoxModel(new ArrayList()));
        } else {
            final AccountSelectionField accountField = new AccountSelectionField();
            // Restricts the master column to accounts and bookable positions of the sub ledgers
            // only.
            accountField.initSelectionField((ClarkAppFrameViewConfig) detailPanelContext.getAppFrameViewConfig(),
                    AccountSelectionFieldConfig.create(subLedgerOidArray, true, false),
                    AccountSelectionFieldValidatorFactory.createAccountsAndBookablePositionsValidator());
            masterField = accountField;
        }
        // A fresh format is cloned instead of setting the editor on the old one, so formats
        // already handed out keep their previous editor.
        masterColumnFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        masterColumnFormat.setCellEditor(masterField);

        final AccountSelectionField cashAccountField = new AccountSelectionField();
        // The cash account, unlike the master column, may come from the general ledger as well as
        // its sub ledgers, and must be bookable or a balance-switch account.
        cashAccountField.initSelectionField((ClarkAppFrameViewConfig) detailPanelContext.getAppFrameViewConfig(),
                AccountSelectionFieldConfig.createGeneralWithSubLedgers(generalLedgerOID, detailPanelContext),
                AccountSelectionFieldValidatorFactory.createBookableAndSaldoSwitchAccountsValidator());
        cashAccountColumnFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        cashAccountColumnFormat.setCellEditor(cashAccountField);

    }

    /**
     * Editing runs entirely inside startEditing: it opens the payment rule dialog, waits for its
     * result and reports commit or abort to the listener. The table component shows editorLabel
     * and offers no inline editing.
     */
    private class PaymentRuleCellEditor implements LNCellEditor {

        private LNCellEditorListener editorListener;

        /**
         * Holds the cell content while a dialog is open; cleared after a commit, which makes
         * editorLabel show no text.
         */
        private Object editedContent;

        private PaymentRuleContainer paymentRuleContainer;

        private final PaymentRuleLabel editorLabel = new PaymentRuleLabel();

        @Override
        public void setCellEditorListener(LNCellEditorListener cellEditorListener) {
            this.editorListener = cellEditorListener;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void startEditing(LNCellInfo cellInfo) {
            this.editedContent = cellInfo.getCellContent();
            this.paymentRuleContainer = (PaymentRuleContainer) editedContent;
            // Reads the row's base mode directly from the list; getCellFormat only gives this
            // column an editor when the mode is non-null, so the check below should not fail.
            BasePeriodMode basePeriodLabel = getList().get(cellInfo.getCurrentRow()).getBasePeriodMode();

            if (basePeriodLabel == null) {
                throw new IllegalStateException("snh: basePeriod is null");
            }

            // A container without configs is replaced by a fresh one for the row's base mode, so
            // the dialog always starts from settings matching the mode.
            PaymentRuleContainer configsToEdit = paymentRuleContainer.hasConfigs() ? paymentRuleContainer
                    : new PaymentRuleContainer(basePeriodLabel);
            final PaymentRuleDialog.PaymentRuleResult dialogResult = PaymentRuleDialog.showForPeriodMode(
                    (ln.ui_x.XComponent) detailPanelContext::getXWindow, detailPanelContext, configsToEdit, basePeriodLabel);
            // Taken after the dialog has closed and restored at the end, so focus returns to this
            // component after the listener and the container refresh have run.
            Component component = FocusManager.getCurrentManager().getFocusOwner();

            if (dialogResult.wasDialogCanceled()) {
                editorListener.editingAborted();
            } else {
                // Must be set before editingCommited, because the listener is expected to read the
                // new value through getCellEditorValue.
                paymentRuleContainer = dialogResult.getPaymentConfig();
                editorListener.editingCommited();
                editedContent = null;
                // Refreshed only on commit; a cancelled dialog leaves the row and the section
                // container unchanged.
                refreshContainer2();
            }
            if (component != null) {
                component.requestFocus();
            }
        }

        @Override
        public void setUsable(boolean usable) {
            // empty implementation
        }

        @Override
        public boolean isUsable() {
            // Returning false keeps the cell from being used as an inline editor; all changes come
            // through the dialog.
            return false;
        }

        @Override
        public JComponent getEditorComponent(Object cellContent) {
            return editorLabel;
        }

        @Override
        public void commitEditing() {
            // empty implementation
        }

        @Override
        public void abortEditing() {
            // empty implementation
        }

        @Override
        public Object getCellEditorValue() {
            return paymentRuleContainer;
        }

        @Override
        public boolean isStartCellEditingOnCellSelecting(Object cellContent) {
            return false;
        }

        @Override
        public EditOnKeyInput isStartEditingOnKeyInput(char input) {
            // Any viewable character starts editing, which here means opening the dialog; other
            // keys do nothing.
            if (StringUtil.isViewableChar(input)) {
                return EditOnKeyInput.START_EDITING_WITH_SAME_CHAR;
            } else {
                return EditOnKeyInput.NO_EDITING;
            }
        }

        @Override
        public LNKeyStroke[] getReservedKeys() {
            // Reserves the caret-movement and selection keys for the editor.
            return new LNKeyStroke[] { LNKeyStroke.TRAVERSE_LEFT, LNKeyStroke.TRAVERSE_RIGHT, LNKeyStroke.TRAVERSE_HOME,
                    LNKeyStroke.TRAVERSE_END, LNKeyStroke.SELECT_ALL, LNKeyStroke.SELECT_LEFT, LNKeyStroke.SELECT_RIGHT,
                    LNKeyStroke.SELECT_HOME, LNKeyStroke.SELECT_END };
        }

        /**
         * Reads the time level fresh from the section model on each call, so it reflects the
         * latest "timeLevel" change.
         */
        public TimeLevelTreeDataNode getTimeLevel() {
            return (TimeLevelTreeDataNode) sectionModel.get("timeLevel");
        }

        private class PaymentRuleLabel extends LNLabel {
            @Override
            public String getText() {
                // Shows the edited container's text only while a dialog edit is in progress; at
                // other times the text is null.
                return editedContent == null ? null : editedContent.toString();
            }

            @Override
            public @NotNull Data getTextAsData() {
                // Wraps the possibly null text from getText for the Data-based label API.
                return Text.safeValueOf(getText());
            }
        }
    }

}
