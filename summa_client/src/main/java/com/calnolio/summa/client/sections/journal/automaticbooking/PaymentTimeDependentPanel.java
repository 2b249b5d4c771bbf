package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.lisa.time.RelativeDate;
import com.calnolio.lisa.time.RelativeMonth;
import com.calnolio.lisa.util.Colors;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.field.RelativeDateField;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorViewModelListener;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.widgets.timedependenttabbedpane.TimeDependentPanel;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;
import com.calnolio.summa.shared.container.automaticbooking.PaymentRuleContainer;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * A panel for the payment definition of a {@link PaymentRuleContainer}. Shows a list editor with the partial
 * payment items of the payment rule.
 */
public class PaymentTimeDependentPanel implements TimeDependentPanel {
    /**
     * Specifies which month-label has to be shown in the payable-field of the list-table
     */
    public enum MonthDisplayMode {
        RELATIVE,
        PLAN
    }

    /**
     * Cell types are shared by every panel instance. getCellType hands out one per column, and the
     * model's super constructor is given the percentage type.
     */
    private static final LNTableCellType percentageCellType = new LNTableCellType("percentage");
    private static final LNTableCellType relativeDateCellType = new LNTableCellType("relativeDate");

    private final PaymentRuleContainer paymentRule;
    private final BasePeriodMode basePeriodMode;
    private final MonthDisplayMode monthDisplayMode;
    private final TimeLevelTreeDataNode timeLevelNode;
    /**
     * A single editor per panel: createFormPanel places this same instance into every form panel
     * it builds, so both layouts show and edit one list.
     */
    private final ListEditor listEditor = new ListEditor();

    /**
     * Creates a new {@link PaymentTimeDependentPanel}.
     * @param paymentRule the payment rule, which is to be defined by this panel
     */
    public PaymentTimeDependentPanel(PaymentRuleContainer paymentRule, BasePeriodMode basePeriodMode,
                                     MonthDisplayMode monthDisplayMode, TimeLevelTreeDataNode timeLevelNode) {
        this.paymentRule = paymentRule;
        this.basePeriodMode = basePeriodMode;
        this.monthDisplayMode = monthDisplayMode;
        this.timeLevelNode = timeLevelNode;

        // The model keeps the list returned by getPaymentItemList and inserts into and edits it in
        // place. isConfigurationValid reads the list again through the rule, so both must refer to
        // the same items.
        PaymentItemListModel itemModel = new PaymentItemListModel(this.paymentRule.getPaymentItemList());
        listEditor.setModel(itemModel);
        listEditor.setPrintAvailable(false);
        listEditor.setAutoCalcPreferredColWidth(false);
        listEditor.setAutoCalcPreferredRowHeight(false);
    }

    @Override
    public InnerFormPanel getDefaultFormPanel() {
        return createFormPanel(false);
    }

    @Override
    public InnerFormPanel getFormPanelForSingleMonthRange() {
        return createFormPanel(true);
    }

    /**
     * Adds the given {@link ListEditorViewModelListener} for listening for any changes made in this panel.
     * @param listener the listener to be added
     */
    public void addListener(ListEditorViewModelListener listener) {
        listEditor.addListViewModelEditorListener(listener);
    }

    /**
     * Removes the given {@link ListEditorViewModelListener}.
     * @param listener the listener to be removed
     */
    public void removeListener(ListEditorViewModelListener listener) {
        listEditor.removeListEditorViewModelListener(listener);
    }

    // *****************************************************************************************************************
    // TIME DEPENDENT PANEL INTERFACE
    // *****************************************************************************************************************

    @Override
    public void activate() { }

    @Override
    public void deactivate() { }

    @Override
    public void setUsable(boolean usable) {
        listEditor.setUsable(usable);
    }

    @Override
    public boolean isUsable() {
        return listEditor.isUsable();
    }

    /**
     * Returns the payment rule, which is defined with this panel.
     * @return the {@link PaymentRuleContainer} being defined with this panel
     */
    public PaymentRuleContainer getPaymentConfig() {
        return paymentRule;
    }

    /**
     * Returns whether this panel provides a valid payment configuration. Checks whether the sum of the percentages
     * amounts to 100%.
     * @return true, iff the payment configuration of this panel is valid, i.e. the percentages are summing up to 100%
     */
    public boolean isConfigurationValid() {
        // Valid only at exactly 100. An empty list sums to 0 and is invalid. Stored percentages 40
        // and 60 give 100 (valid); 40 and 50 give 90 (invalid).
        int percentageSum = 0;
        for (PartialPaymentItemContainer paymentItem : getPaymentConfig().getPaymentItemList()) {
            percentageSum += paymentItem.getPercentage();
        }
        return percentageSum == 100;
    }

    // *****************************************************************************************************************
    // HELPERS
    // *****************************************************************************************************************

    // Creates a form panel containing the list editor for the definition of partial payment items.
    // For a single month range the embedded layout is used.
    private InnerFormPanel createFormPanel(boolean singleMonthBeenSelected) {
        InnerFormPanel innerFormPanel = new InnerFormPanel();

        // The embedded layout is used only for a single month range; every other range gets the
        // default layout.
        VerticalFormFlowLayout layout = singleMonthBeenSelected ?
                VerticalFormFlowLayout.createEmbeddedDefault(innerFormPanel) :
                VerticalFormFlowLayout.createDefault(innerFormPanel);
        layout
                .addCrunchableAndFillableRow(listEditor, 10)
                ;
        return innerFormPanel;
    }

    // *****************************************************************************************************************
    // INNER CLASS: PAYMENT ITEM LIST MODEL
    // *****************************************************************************************************************

    /**
     * An internal implementation of a {@link com.calnolio.lisa.widgets.listeditor.ListEditorViewModel} based on the
     * given list of {@link PartialPaymentItemContainer}. Intended to be used by a {@link ListEditor}.
     */
    private final class PaymentItemListModel extends AbstractListEditorModel<PartialPaymentItemContainer> {
        private final List<PartialPaymentItemContainer> paymentItems;
        private final LNCellFormat centerFormat;
        private final LNCellFormat leftFormat;
        private final LNCellFormat footerFormat;

        /**
         * Creates a new payment item list model.
         * @param paymentItems the list of {@link PartialPaymentItemContainer}s that this model is based upon
         */
        private PaymentItemListModel(List<PartialPaymentItemContainer> paymentItems) {
            super(0, 2, percentageCellType);
            // The factory formats are cloned because this model sets cell editors, background and
            // foreground on them, and the shared factory formats must not change.
            this.centerFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
            this.leftFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
            this.footerFormat = LNCellFormatFactory.FORMAT_ROW_SUM_CENTER.cloneFormat();
            setHasFooterRow(true);
            this.paymentItems = paymentItems;
            // Must run after the three formats are assigned, because it installs editors on them.
            initCellEditors();
        }

        @Override
        protected List<PartialPaymentItemContainer> getList() {
            return this.paymentItems;
        }

        @Override
        public boolean isRowRemovable(int childIndex) {
            // The last remaining item can never be removed, so the list keeps at least one row.
            return getList().size() > 1;
        }

        @Override
        public void insertRow(int childIndex, Object value) {
            // A new item takes the panel's base period mode. The value must be a PercentageNumber,
            // or the cast throws.
            PartialPaymentItemContainer container = new PartialPaymentItemContainer(basePeriodMode);
            container.setPercentage(((PercentageNumber)value).longValue());
            paymentItems.add(childIndex, container);
            fireModelChanged();
        }

        @Override
        public Object getValue(int row, int col) {
            PartialPaymentItemContainer paymentItem = this.paymentItems.get(row);
            switch (col) {
                case 0:
                    return new PercentageNumber(paymentItem.getPercentage(), 2, true);
                case 1:
                    // In PLAN mode the offset is wrapped with the time level's month range, so
                    // timeLevelNode must be non-null there. RELATIVE mode returns the stored date
                    // unchanged.
                    if (monthDisplayMode == MonthDisplayMode.RELATIVE) return paymentItem.getRelativeDate();
                    else return new TimeLevelRelativeMonth(paymentItem.getRelativeDate().getOffsetMonthes(), timeLevelNode.getTimeLevelMonthRange());
                default:
                    throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        @Override
        public void setValue(int row, int col, Object value) {
            PartialPaymentItemContainer paymentItem = this.paymentItems.get(row);
            switch (col) {
                case 0:
                    paymentItem.setPercentage(((PercentageNumber)value).longValue());
                    break;
                case 1:
                    // A cleared cell is stored as offset 0, never as null.
                    if (value == null) {
                        paymentItem.setRelativeDate(new RelativeMonth(0));
                        break;
                    }
                    // Only the month offset of the PLAN-mode display wrapper is kept. A stored
                    // RelativeMonth(3) reads back as the same offset in either display mode.
                    if (value instanceof TimeLevelRelativeMonth) {
                        // store a plain RelativeMonth instead of the TimeLevelRelativeMonth subclass
                        int offset = ((RelativeMonth)value).getOffsetMonthes();
                        paymentItem.setRelativeDate(new RelativeMonth(offset));
                    }
                    else paymentItem.setRelativeDate((RelativeDate) value);
                    break;
                default:
                    throw new IllegalArgumentException("snh: invalid column-index!");
            }
            // Fired after every accepted edit, so listeners added through addListener see each
            // change.
            fireModelChanged();
        }

        @Override
        public LNCellFormat getCellFormat(int row, int col) {
            switch (col) {
                case 0:
                    return this.centerFormat;
                case 1:
                    return this.leftFormat;
                default:
                    throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        @Override
        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            return this.centerFormat;
        }

        @Override
        public LNTableCellType getCellType(int row, int col) {
            switch (col) {
                case 0:
                    return percentageCellType;
                case 1:
                    return relativeDateCellType;
                default:
                    throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        @NotNull
        @Override
        public Data getColumnLabel(int row, int column) {
            switch (row) {
                case 0:
                    return UIText.DE("Anteil");
                case 1:
                    // The label of the date column depends on the base period mode.
                    if (basePeriodMode == BasePeriodMode.CURRENTMONTH) {
                        return UIText.DE("Zahlungsziel");
                    } else {
                        return UIText.DE("Zahlungszeitpunkt");
                    }
                default:
                    throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        @Override
        public Object getFooterValue(int column) {
            switch (column) {
                case 0:
                    return sumPercentages();
                case 1:
                    return null;
                default:
                    throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        @Override
        public LNCellFormat getFooterCellFormat(int index) {
            // The same format object is changed on each call. The foreground is set one way when
            // the sum is exactly 100 and the other way otherwise, so it always tracks the current
            // sum.
            if (sumPercentages().longValue() != 100L) {
                this.footerFormat.setForeground(Colors.get(20));
            } else {
                this.footerFormat.setForeground(Colors.get(30));
            }
            return this.footerFormat;
        }

        // Returns the sum of the installments in percent
        private PercentageNumber sumPercentages() {
            // The sum is taken as a long from the current list. An empty list yields 0.
            long sum = 0;
            for (PartialPaymentItemContainer paymentItem : paymentItems) {
                sum += paymentItem.getPercentage();
            }
            return new PercentageNumber(sum, 2, true);
        }

        // Initializes the cell editors depending on the base period mode etc.
        private void initCellEditors() {
            // With no base period mode, no editors are installed and the footer background stays
            // as cloned.
            if (basePeriodMode == null) return; // to avoid NPE mishaps
            
            PercentageNumberField percentageField = new PercentageNumberField();
            // The editor limits input to 0.00..1.00 while the stored sum is checked against 100.
            // Any change to these bounds must keep the two scales consistent.
            percentageField.setMinValue(0.00);
            percentageField.setMaxValue(1.00);
            this.centerFormat.setCellEditor(percentageField);

            this.footerFormat.setBackground(LNCellBackground.UNIQUE_WHITE);

            RelativeDateField relativeDateField = new RelativeDateField(basePeriodMode.getRelativeFormatter());
            this.leftFormat.setCellEditor(relativeDateField);
        }
    }

}
