/*
 * Provides the tab for editing a credit's unscheduled repayments as rows of day, amount and
 * percent of the credit amount, stored as a list under "urUnscheduledAmortizationElements" in the
 * section model. A shared property listener is registered in initDPSection. While the tab is
 * active, it reacts to changes in the list, start day or month count by fitting the elements into
 * the credit's date range, and it refreshes the caption on every handled change. The inner list
 * model converts editor cells to and from the element containers and marks the section model
 * changed on every edit. activate replays a start-day event, so changes made while the tab was
 * inactive are fitted when it opens.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.field.DayField;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.container.businessevent.credit.DateAmountPercentElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.UnscheduledRepaymentDataContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Tab for editing the unscheduled repayments of a credit.
 */
final class UnscheduledRepaymentTab extends CreditSectionTab {
    private static final String creditAmountKey = "creditAmount";
    private static final String startDayKey = "startDay";

    private static final String monthCountKey = "monthCount";
    private static final String unscheduledRepaymentEnabledKey = "unscheduledRepaymentEnabled";

    /**
     * The caption is shown only while no value is stored under this key.
     */
    private static final String interCompanyCreditBeKey = "interCompanyCreditBE";

    /**
     * Holds if this tab is active.
     */
    private boolean active;

    private final InnerFormPanel formPanel;

    private final LNLabel captionLabel;

    private final ListEditor editor;

    /**
     * One instance is registered for five keys in initDPSection, so it branches on the property
     * name.
     */
    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            // Events are dropped while the tab is inactive; activate() fits the elements again
            // and refreshes the caption.
            if (active) {
                if (event.getPropertyName().equals("urUnscheduledAmortizationElements")
                        || event.getPropertyName().equals(startDayKey)
                        || event.getPropertyName().equals(monthCountKey)) {
                    final Date creditStartDate = getCreditStartDay();
                    // The range ends on the last day of the credit's end month, so that whole
                    // month counts as inside the credit.
                    final Date creditEndDate = LisaTimeUtil.toDate(getCreditEndMonth().getLastDay());
                    final List<DateAmountPercentElementContainer> unscheduledRepaymentElements =
                            (List<DateAmountPercentElementContainer>) getDpSectionModel().get(
                                    "urUnscheduledAmortizationElements");
                    // Returns true only when it altered the list; the currency's decimal digits
                    // are passed so that any adjusted amounts keep the right scale.
                    final boolean wasChanged = UnscheduledRepaymentDataContainer.fitUnscheduledRepaymentElementsToRange(
                            creditStartDate, creditEndDate, unscheduledRepaymentElements,
                            getTransactionCurrency().getDecimalDigits());
                    if (wasChanged) {
                        // The section is marked changed and the list key is fired again. That
                        // event re-enters this listener, so the loop ends only once a fit reports
                        // no change.
                        getDpSectionModel().propHasChanged().set(true);
                        getDpSectionModel().firePropertyChange("urUnscheduledAmortizationElements");
                    }
                    updateCaptionVisibility();
                } else if (event.getPropertyName().equals(creditAmountKey)
                        || event.getPropertyName().equals(unscheduledRepaymentEnabledKey)) {
                    updateCaptionVisibility();
                }
            }
        }
    };

    public UnscheduledRepaymentTab() {
        super(Text.NIL);
        this.formPanel = new InnerFormPanel();

        this.captionLabel = LNLabel.createCaption(UIText.DE("Bitte tragen Sie hier alle Sondertilgungen ein:"));

        this.editor = new ListEditor();
    }

    @Override
    protected void activate() {
        this.active = true;
        // A synthetic start-day event takes the fitting branch above. It must follow setting
        // active to true, or the listener would drop it.
        this.propertyListener.propertyChange(new PropertyChangeEvent(this, startDayKey, null, null));
        updateCaptionVisibility();
    }

    @Override
    protected void deactivate() {
        // The listeners stay registered; their events are ignored until the next activate.
        this.active = false;
    }

    @Override
    protected void initDPSection(final DPSection section) {
        super.initDPSection(section);

        // Registered here, not in the constructor, because the section model is only reachable
        // once the section is attached.
        getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(
                "urUnscheduledAmortizationElements", this.propertyListener);
        getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(startDayKey, this.propertyListener);
        getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(monthCountKey, this.propertyListener);
        getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(creditAmountKey, this.propertyListener);
        getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(unscheduledRepaymentEnabledKey, this
                .propertyListener);

        // The list model is built only here, since its constructor binds to getDpSectionModel.
        initEditor();
        updateCaptionVisibility();
    }

    @Override
    protected void initUI() {
        this.captionLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        final HorizontalFormFlowLayout layout = HorizontalFormFlowLayout.createEmbeddedDefault(this.formPanel);
        layout.addFillableColumn(this.editor);
        layout.setCrunchableColumn(this.editor, 100);

        final FormLayout contentPanelLayout = getContentPanelLayout();
        contentPanelLayout.add(0, 0, this.captionLabel);
        contentPanelLayout.add(0, 1, this.formPanel, FormLayout.NORTHWEST);
        contentPanelLayout.setRowToCrunchIfNecessary(this.formPanel, 25);

        contentPanelLayout.addRowToFillIfSpaceAvailable(this.formPanel);
        contentPanelLayout.setColumnToCrunchIfNecessary(this.formPanel, 0);
        contentPanelLayout.addColumnToFillIfSpaceAvailable(this.formPanel);
    }

    @Override
    protected void transactionCurrencyDecimalDigitsChanged(final double oldScaleFactor,
            final TransactionCurrencyTreeDataNode newCurrency) {
        @SuppressWarnings("unchecked")
        final List<DateAmountPercentElementContainer> unscheduledAmortizationElements =
                (List<DateAmountPercentElementContainer>) getDpSectionModel().get(
                        "urUnscheduledAmortizationElements");
        // Each element rescales its own values from the old scale factor to the new currency.
        for (final DateAmountPercentElementContainer uae : unscheduledAmortizationElements) {
            uae.transactionCurrencyDecimalDigitsChanged(oldScaleFactor, newCurrency);
        }
        // Firing the list key lets the listener, when the tab is active, fit the rescaled elements
        // again and refresh the caption.
        getDpSectionModel().firePropertyChange("urUnscheduledAmortizationElements");
    }

    private void initEditor() {
        final UnscheduledRepaymentListModel model = new UnscheduledRepaymentListModel();
        // Rows cannot be reordered, and new rows come only from the add handler below, because
        // insertRow throws.
        this.editor.setMoveAvailable(false);
        this.editor.setModel(model);
        // The handler passes the index of the row after which to add; addDefaultRowAfter also
        // accepts a negative index.
        this.editor.setAddEmptyRowHandler(index -> model.addDefaultRowAfter(index));
    }

    private void updateCaptionVisibility() {
        // Uses the inter-company key: any non-null value hides the caption.
        this.captionLabel.setVisible(getDpSectionModel().get(interCompanyCreditBeKey) == null);
    }

    private final class UnscheduledRepaymentListModel extends
            AbstractPanelModelListEditorModel<DateAmountPercentElementContainer> {

        private final LNCellFormat amountFormat;

        private final LNCellFormat percentFormat;

        private final LNCellFormat dayFormat;

        private UnscheduledRepaymentListModel() {
            super(UnscheduledRepaymentTab.this.getDpSectionModel(), 0, 3, LNTableCellType.NO_COPY_PASTE_SUPPORTED,
                    "urUnscheduledAmortizationElements");
            // Each column gets its own format from cloneFormat because each receives a different
            // cell editor, and dayFormat's editor is replaced on every getCellFormat call.
            this.amountFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
            this.percentFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
            this.dayFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
            initCellEditors();
        }

        @Override
        public boolean isRowRemovable(final int row) {
            // The last remaining row cannot be removed; removeRows clears it instead when a
            // selection covers every row.
            return getList().size() > 1;
        }

        @Override
        public void insertRow(final int modelIndex, final Object data) {
            // Rows are added only through addDefaultRowAfter.
            throw new UnsupportedOperationException(
                    "snh: invalid method call, replaced by 'addUnscheduledRepaymentElement(int rowIndex)'");
        }

        @Override
        public void removeRows(final List<Integer> rows) {
            final List<DateAmountPercentElementContainer> unscheduledRepaymentElements = getList();
            // Example: with 3 elements and rows [0, 1, 2] selected, index 2 is dropped from the
            // selection, rows 0 and 1 are removed, and the element formerly at index 2 becomes
            // index 0 and is cleared. The rows list is modified in place, so the caller must pass
            // a modifiable list.
            if ((unscheduledRepaymentElements.size() == rows.size())) {
                // one element always remains; it is cleared instead of removed
                if (unscheduledRepaymentElements.size() > 1) {
                    rows.remove(rows.size() - 1);
                    super.removeRows(rows);
                }
                // After that removal exactly one element is left, so index 0 is the surviving one;
                // it is reset using the credit start day and the currency's decimal digits.
                final DateAmountPercentElementContainer lastElement = unscheduledRepaymentElements.get(0);
                lastElement.clear(getCreditStartDay(), getTransactionCurrency().getDecimalDigits());
                // This override also marks the section model changed.
                fireModelChanged();
            } else {
                super.removeRows(rows);
            }
        }

        @Override
        public Object getValue(final int modelIndex, final int columnIndex) {
            final DateAmountPercentElementContainer uae = getList().get(modelIndex);
            switch (columnIndex) {
            case 0:
                return uae.getDay();
            case 1:
                return uae.getAmount();
            case 2:
                final FormattedNumber creditAmount = (FormattedNumber) getDpSectionModel().get(creditAmountKey);
                // A missing or zero credit amount yields 0% instead of dividing by zero.
                if (creditAmount == null || creditAmount.doubleValue() == 0.0) {
                    return new PercentageNumber(0.0, 4, true);
                }
                // The percent is stored as a fraction: an amount of 5,000 on a credit of 100,000
                // gives 0.05, which is 5%.
                return new PercentageNumber(uae.getAmount().doubleValue() / creditAmount.doubleValue(), 4, true);
            default:
                throw new IllegalStateException("snh: invalid column-index!");
            }
        }

        @Override
        public void setValue(final int modelIndex, final int columnIndex, final Object data) {
            boolean changed = false;
            final DateAmountPercentElementContainer uae = getList().get(modelIndex);
            switch (columnIndex) {
            case 0:
                final Date tmpDay = (Date) data;
                final Date startDate = getCreditStartDay();
                final Date endDate = LisaTimeUtil.toDate(getCreditEndMonth().getLastDay());
                final DateInterval rangeOfCredit = DateInterval.valueOf(startDate, endDate);
                // A day outside the range from start day to end of the end month is ignored,
                // leaving the element unchanged and firing nothing.
                if (rangeOfCredit.contains(tmpDay)) {
                    changed = uae.setDay(tmpDay);
                }
                break;
            case 1:
                FormattedNumber tmpAmount = (FormattedNumber) data;
                // A cleared amount cell becomes zero at the transaction currency's decimal digits.
                tmpAmount = (data == null) ? new FormattedNumber(0L, getTransactionCurrency().getDecimalDigits(), true)
                        : tmpAmount;
                changed = uae.setAmount(tmpAmount);
                break;
            case 2:
                final PercentageNumber tmpPercentage = (PercentageNumber) data;
                final FormattedNumber creditAmount = (FormattedNumber) getDpSectionModel().get(creditAmountKey);
                FormattedNumber amount;
                if (data == null) {
                    amount = new FormattedNumber(0L, getTransactionCurrency().getDecimalDigits(), true);
                } else {
                    // The fraction is converted back to an amount at the credit amount's decimal
                    // count: 0.05 on a credit of 100,000 gives 5,000.
                    amount = new FormattedNumber(creditAmount.doubleValue() * tmpPercentage.doubleValue(), creditAmount
                            .getDecimals(), true);
                }
                changed = uae.setAmount(amount);
                break;
            default:
                throw new IllegalStateException("snh: invalid column-index!");
            }
            // The setters report whether the value actually differed, so an unchanged value fires
            // no event.
            if (changed) {
                fireModelChanged();
            }
        }

        @Override
        public LNCellFormat getCellFormat(final int modelIndex, final int columnIndex) {
            switch (columnIndex) {
            case 0:
                final Date start = getCreditStartDay();
                final Date end = LisaTimeUtil.toDate(getCreditEndMonth().getLastDay());
                // The day editor is rebuilt on every request so that its bounds follow the current
                // start day and end month.
                this.dayFormat.setCellEditor(new DayField(start, start, end));
                return this.dayFormat;
            case 1:
                return this.amountFormat;
            case 2:
                return this.percentFormat;
            default:
                throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        @Override
        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            // New rows come only through the add handler, not through editing an empty row.
            throw new UnsupportedOperationException("snh: no empty-row-editing supported!");
        }

        @Override
        public LNTableCellType getCellType(final int modelIndex, final int columnIndex) {
            switch (columnIndex) {
            case 0:
                return new LNTableCellType("dayCell");
            case 1:
                return new LNTableCellType("amountCell");
            case 2:
                return new LNTableCellType("percentCell");
            default:
                throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        @Override
        @NotNull
        public Data getColumnLabel(final int columnIndex, final int rowIndex) {
            switch (columnIndex) {
            case 0:
                return UIText.DE("Datum");
            case 1:
                return UIText.DE("Betrag");
            case 2:
                return UIText.DE("in % des Kreditbetrags");
            default:
                throw new IllegalStateException("snh");
            }
        }

        @Override
        protected void fireModelChanged() {
            // Every edit made through this model marks the section changed before the editor is
            // notified.
            getDpSectionModel().propHasChanged().set(true);
            super.fireModelChanged();
        }

        /**
         * Inserts a default element after the given row, dated like that row or, for a negative index, at the
         * credit start day.
         */
        private void addDefaultRowAfter(final int index) {
            Date day;
            // A row index of 0 or more copies that row's day; a negative index uses the credit
            // start day.
            if (index >= 0) {
                day = getList().get(index).getDay();
            } else {
                day = getCreditStartDay();
            }
            final DateAmountPercentElementContainer newRow = DateAmountPercentElementContainer.getDefaultContainer(day,
                    getTransactionCurrency().getDecimalDigits());
            // The row goes in at index + 1, so an index of -1 inserts at the front.
            getList().add(index + 1, newRow);
            fireModelChanged();
        }

        private void initCellEditors() {
            // The percent is limited to 0.0–1.0, that is 0% to 100% of the credit amount.
            this.percentFormat.setCellEditor(new PercentageNumberField(new PercentageNumber(0.0, 4, true), 0.0, 1.0));

            final FormattedNumberField amountField = new FormattedNumberField();
            // Amounts may not be negative.
            amountField.setMinValue(0.0);
            this.amountFormat.setCellEditor(amountField);
        }

    }

}
