/*
 * Shows and edits a credit's master data on one tab of a detail panel: partner or lender,
 * amortization type, credit amount, remaining debt, start day, term in months, month of the last
 * rate, interest method and four option checkboxes. Each field is bound by key to the shared
 * section model from getDpSectionModel. initDPSection wires the bindings and listeners, initUI
 * builds the layout, and activate/deactivate switch the combo models and the flag that gates the
 * change listener. The term and the last-rate month are two views of one value: editing either one
 * writes a month count, and model changes to the start day, month count or credit amount run
 * refreshFields. refreshFields recomputes captions, visibility and field ranges from the model.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelDayField;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.MonthField;
import com.calnolio.lisa.widgets.field.NaturalFormattedNumberField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.summa.shared.JournalNavigationPoint;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;

/**
 * Every widget reads and writes the section model through string keys, so a key renamed in the
 * model breaks the binding with no compile error.
 */
final class CreditMasterDataSection extends CreditSectionTab {

    private final LNLabel lenderLabel = LNLabel.createCaption(UIText.DE("Kreditgeber:"));
    /**
     * Created with no text because refreshFields sets the caption from creditType: lender caption
     * for creditType 0, borrower caption otherwise.
     */
    private final LNLabel partnerLabel = LNLabel.createCaption(Text.NIL);
    /**
     * The amortization type caption that goes with the combo field whose items are the bytes 0 and
     * 1.
     */
    private final LNLabel amortizationTypeLabel  = LNLabel.createCaption(UIText.DE("Tilgungstyp:"));
    private final LNLabel creditAmountLabel  = LNLabel.createCaption(UIText.DE("Kreditbetrag:"));
    private final LNLabel remainderDebtLabel = LNLabel.createCaption(UIText.DE("Restschuld am Ende der Kreditlaufzeit:"));
    private final LNLabel startDayLabel= LNLabel.createCaption(UIText.DE("Datum der Kreditaufnahme:"));
    private final LNLabel monthCountLabel = LNLabel.createCaption(UIText.DE("Kreditlaufzeit in Monaten:"));
    private final LNLabel lastRateMonthLabel = LNLabel.createCaption(UIText.DE("Monat der letzten Rate:"));
    private final LNLabel interestMethodLabel = LNLabel.createCaption(UIText.DE("Zinsberechnungsmethode:"));
    private final LNLabel optionsLabel = LNLabel.createCaption(UIText.DE("Weitere Optionen:"));
    /**
     * Shown to the right of the credit amount field in the same flow panel, as a hint that the
     * amount is the initial nominal one.
     */
    private final LNLabel nominalAmountLabel = LNLabel.createCaption(UIText.DE("(anfänglicher Nominalbetrag)"));
    /**
     * Holds the single intercompany row: financial area, separator, consolidation unit, then the
     * link in parentheses; it is shown instead of the partner name field for intercompany credits.
     */
    private final InnerFormPanel interCompanyPanel = new InnerFormPanel();
    /**
     * Its text is overwritten in refreshFields with the intercompany financial area's name
     * whenever the credit is an intercompany one.
     */
    private final LNLabel financialAreaLabel = new LNLabel(Text.valueOf("default"));
    /**
     * Its text becomes the name of interCompanyCreditBE; clicking it navigates to that entity's
     * journal.
     */
    private final LNHyperlink creditBELink = new LNHyperlink(Text.valueOf("default"));
    private final LNLabel openParenLabel = new LNLabel(Text.valueOf(" ("));
    private final LNLabel closeParenLabel = new LNLabel(Text.valueOf(")"));
    private final LNLabel separatorLabel = new LNLabel(Text.valueOf(" - "));
    /**
     * Shown only in a consolidation area workspace, together with separatorLabel, and then filled
     * with the intercompany consolidation unit's name.
     */
    private final LNLabel consolidationUnitLabel = new LNLabel(Text.valueOf("default"));

    private final PanelStringField creditPartnerNameField = new PanelStringField();
    private final ListSelectionField amortizationTypeField = new ListSelectionField();
    private final PanelComboBoxModel amortizationTypeModel = new PanelComboBoxModel();
    private final ListSelectionField interestMethodField = new ListSelectionField();
    private final PanelComboBoxModel interestMethodModel = new PanelComboBoxModel();
    /**
     * Allows at least one month with no practical upper bound; it is kept in step with
     * endMonthField through modelChangeListener and refreshFields.
     */
    private final NaturalFormattedNumberField monthCountField = new NaturalFormattedNumberField(NaturalFormattedNumberField.WIDTH_SMALL_NUMBER_FIELD, new NaturalFormattedNumber(1L, true), 1.0, Double.MAX_VALUE);
    /**
     * The lower bound of 0.01 keeps a credit amount of zero out of the field.
     */
    private final PanelFormattedNumberField creditAmountField = new PanelFormattedNumberField(0.01, Double.MAX_VALUE);
    /**
     * The upper bound is replaced in refreshFields by the current credit amount and reset to
     * Double.MAX_VALUE in deactivate.
     */
    private final PanelFormattedNumberField remainderDebtField = new PanelFormattedNumberField(0.0, Double.MAX_VALUE);
    private final PanelDayField startDayField = new PanelDayField(Date.valueOf(1950, 1, 1), Date.valueOf(1910, 1, 1), Date.valueOf(2099, 12, 12), false);
    /**
     * refreshFields narrows the lower end of this range to the month of the credit's start day, so
     * the last rate cannot fall before the month of borrowing.
     */
    private final MonthField endMonthField = new MonthField(Month.create(1950, 1), Month.create(1900, 1), Month.create(2099, 12), false);
    private final PanelCheckBox commitmentInterestCheckBox = new PanelCheckBox();
    private final PanelCheckBox feesCheckBox = new PanelCheckBox();
    private final PanelCheckBox unscheduledRepaymentCheckBox = new PanelCheckBox();
    private final PanelCheckBox subsequentBorrowingCheckBox = new PanelCheckBox();

    /**
     * Taken from the DPSection in initDPSection and used only by the link's navigation, so it is
     * null before that call.
     */
    private DetailPanelContext detailPanelContext;
    /**
     * Set by activate and cleared by deactivate; while false, modelChangeListener ignores every
     * event, so field and model changes do not update the month count.
     */
    private boolean active;

    public CreditMasterDataSection() {
        super(UIName.DE("Stammdaten"));
    }

    /**
     * The link stays usable even when the section is not, so a user can still navigate to the
     * counterpart journal from a read-only section.
     */
    @Override
    public boolean shouldSetUsable(Usable component, boolean sectionUsable) {
        if (component == creditBELink) {
            return true;
        }
        return super.shouldSetUsable(component, sectionUsable);
    }

    /**
     * active is set before refreshFields, so value changes made while refreshing the month fields
     * already reach modelChangeListener.
     */
    protected void activate() {
        active = true;
        amortizationTypeModel.activate();
        interestMethodModel.activate();
        refreshFields();
    }

    /**
     * Lifting the remaining-debt cap here means a later bind or refresh does not hit the limit
     * taken from the previous credit amount.
     */
    protected void deactivate() {
        active = false;
        amortizationTypeModel.deactivate();
        interestMethodModel.deactivate();
        remainderDebtField.setMaxValue(Double.MAX_VALUE);
    }

    /**
     * refreshFields at the end reads creditType, financialArea and creditAmount from the model, so
     * the model must already hold them when this runs.
     */
    @Override
    protected void initDPSection(DPSection section) {
        super.initDPSection(section);
        detailPanelContext = section.getDetailPanelContext();

        // One listener serves both model properties and the two fields' "value" properties; it
        // tells them apart by event source first and by property name second.
        getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener("monthCount", modelChangeListener);
        getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener("startDay", modelChangeListener);
        getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener("creditAmount", modelChangeListener);

        // Repeats the minimum of one month given in the field's constructor.
        monthCountField.setMinValue(1.0);
        monthCountField.addPropertyChangeListener("value", modelChangeListener);
        endMonthField.addPropertyChangeListener("value", modelChangeListener);

        creditPartnerNameField.setModelAndKey(getDpSectionModel(), "creditPartnerName");
        creditAmountField.setModelAndKey(getDpSectionModel(), "creditAmount");
        remainderDebtField.setModelAndKey(getDpSectionModel(), "remainderDebtAmount");
        startDayField.setModelAndKey(getDpSectionModel(), "startDay");

        // 0 = annuity credit, 1 = installment credit
        amortizationTypeModel.setModelAndKey(getDpSectionModel(), "amortizationType");
        amortizationTypeModel.setItemList(new Object[] { Byte.valueOf((byte) 0), Byte.valueOf((byte) 1) });
        amortizationTypeField.setModel(amortizationTypeModel);
        amortizationTypeField.setRenderer(amortizationTypeRenderer);

        // 0 = 30/360, 1 = act/360, 2 = act/365, 3 = act/act
        interestMethodModel.setModelAndKey(getDpSectionModel(), "interestCalculationMethod");
        interestMethodModel.setItemList(new Object[] { Byte.valueOf((byte) 0), Byte.valueOf((byte) 1), Byte.valueOf((byte) 2), Byte.valueOf((byte) 3) });
        interestMethodField.setModel(interestMethodModel);
        interestMethodField.setRenderer(interestMethodRenderer);

        creditBELink.addActionListener(creditBEActionListener);

        // Each option checkbox is bound to its own boolean-style key in the section model.
        commitmentInterestCheckBox.setModelAndKey(getDpSectionModel(), "commitmentInterestEnabled");
        commitmentInterestCheckBox.setText(UIText.DE("Bereitstellungszinsen"));

        feesCheckBox.setModelAndKey(getDpSectionModel(), "feesEnabled");
        feesCheckBox.setText(UIText.DE("Gebühren"));

        unscheduledRepaymentCheckBox.setModelAndKey(getDpSectionModel(), "unscheduledRepaymentEnabled");
        unscheduledRepaymentCheckBox.setText(UIText.DE("Sondertilgungen"));

        subsequentBorrowingCheckBox.setModelAndKey(getDpSectionModel(), "subsequentBorrowingEnabled");
        subsequentBorrowingCheckBox.setText(UIText.DE("nachträgliche Kreditaufnahme"));

        // Brings the captions, visibility and field ranges in line with the freshly bound model
        // before the section is first shown.
        refreshFields();
    }

    /**
     * Column 0 holds the captions and columns 1–2 the fields; rows are laid out in a fixed order
     * through the row counter.
     */
    protected void initUI() {
        openParenLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        closeParenLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        financialAreaLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        separatorLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        consolidationUnitLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        // No gap between columns, so the intercompany row reads as one line of text such as "Area
        // - Unit (Entity)".
        HorizontalFormFlowLayout interCompanyLayout = HorizontalFormFlowLayout.createNoGap(interCompanyPanel);
        interCompanyLayout.addColumn(financialAreaLabel);
        interCompanyLayout.addColumn(separatorLabel);
        interCompanyLayout.addColumn(consolidationUnitLabel);
        interCompanyLayout.addColumn(openParenLabel);
        interCompanyLayout.addColumn(creditBELink);
        interCompanyLayout.addColumn(closeParenLabel);

        InnerFormPanel fieldPanel = new InnerFormPanel();
        FormLayout formLayout = FormLayout.createEmbeddedDefault(fieldPanel);
        int row = 0;
        // The partner row and the lender row below it both stay in the layout; refreshFields shows
        // exactly one of the two.
        formLayout.add(0, row, partnerLabel, FormLayout.LABEL_WEST);
        formLayout.add(1, row, 2, 1, creditPartnerNameField, FormLayout.HORIZONTAL_FILL);
        row++;
        formLayout.add(0, row, lenderLabel, FormLayout.LABEL_WEST);
        formLayout.add(1, row, 2, 1, interCompanyPanel, FormLayout.HORIZONTAL_FILL);
        row++;
        formLayout.add(0, row, amortizationTypeLabel, FormLayout.LABEL_WEST);
        formLayout.add(1, row, 2, 1, amortizationTypeField, FormLayout.WEST);
        row++;

        InnerFormPanel creditAmountFieldPanel = new InnerFormPanel();
        HorizontalFormFlowLayout horizontalLayout2 = HorizontalFormFlowLayout.createEmbeddedDefault(creditAmountFieldPanel);
        horizontalLayout2.addColumn(creditAmountField);
        horizontalLayout2.addColumn(nominalAmountLabel);

        formLayout.add(0, row, creditAmountLabel, FormLayout.LABEL_WEST);
        formLayout.add(1, row, 2, 1, creditAmountFieldPanel, FormLayout.WEST);
        row++;
        formLayout.add(0, row, remainderDebtLabel, FormLayout.LABEL_WEST);
        formLayout.add(1, row, 2, 1, remainderDebtField);
        row++;
        formLayout.add(0, row, startDayLabel, FormLayout.LABEL_WEST);
        formLayout.add(1, row, 2, 1, startDayField, FormLayout.WEST);
        row++;
        formLayout.add(0, row, monthCountLabel, FormLayout.LABEL_WEST);
        // Unlike the other fields, the month count spans only column 1, so it stays narrow.
        formLayout.add(1, row, monthCountField, FormLayout.WEST);
        row++;
        formLayout.add(0, row, lastRateMonthLabel, FormLayout.LABEL_WEST);
        formLayout.add(1, row, 2, 1, endMonthField, FormLayout.WEST);
        row++;
        formLayout.add(0, row, interestMethodLabel, FormLayout.LABEL_WEST);
        formLayout.add(1, row, 2, 1, interestMethodField, FormLayout.WEST);
        row++;

        // The option checkboxes are stacked vertically in their own panel, which is placed as a
        // single row of the form.
        InnerFormPanel checkboxFieldPanel = new InnerFormPanel();
        VerticalFormFlowLayout verticalLayout = VerticalFormFlowLayout.createForRadioButtons(checkboxFieldPanel);
        verticalLayout.addRow(commitmentInterestCheckBox);
        verticalLayout.addRow(feesCheckBox);
        verticalLayout.addRow(unscheduledRepaymentCheckBox);
        verticalLayout.addRow(subsequentBorrowingCheckBox);

        formLayout.add(0, row, optionsLabel, FormLayout.LABEL_WEST);
        formLayout.add(1, row, 2, 1, checkboxFieldPanel, FormLayout.VERTICAL_FILL);

        // Column 1 takes extra width and may shrink first; the checkbox row takes extra height and
        // may shrink when space runs short.
        formLayout.setLastColumnToFillIfSpaceAvailable(1.0);
        formLayout.setColumnToCrunchIfNecessary(1, 0);
        formLayout.addRowToFillIfSpaceAvailable(checkboxFieldPanel);
        formLayout.setRowToCrunchIfNecessary(checkboxFieldPanel, 0);

        FormLayout mainLayout = getContentPanelLayout();
        // The whole form sits in a scroll pane that fills the section's content panel in both
        // directions.
        mainLayout.add(0, 0, LNScrollPane.createForInnerFormPanel(fieldPanel), FormAlignment.BOTH_FILL);
        mainLayout.addRowToFillIfSpaceAvailable(0);
        mainLayout.addColumnToFillIfSpaceAvailable(0);
    }

    @Override
    protected void transactionCurrencyDecimalDigitsChanged(double newCurrencyID, TransactionCurrencyTreeDataNode treeDataNode) {
        FormattedNumber creditAmount = (FormattedNumber) getDpSectionModel().get("creditAmount");
        getDpSectionModel().set("creditAmount", new FormattedNumber(creditAmount.longValue(), treeDataNode.getDecimalDigits(), creditAmount.isShowZero()));
        FormattedNumber remainderDebtAmount = (FormattedNumber) getDpSectionModel().get("remainderDebtAmount");
        getDpSectionModel().set("remainderDebtAmount", new FormattedNumber(remainderDebtAmount.longValue(), treeDataNode.getDecimalDigits(), remainderDebtAmount.isShowZero()));
    }

    /**
     * True only when the model's financialArea node belongs to a consolidation area workspace;
     * this decides whether the consolidation unit appears.
     */
    private boolean isConsolidationArea() {
          return ((FinancialAreaTreeDataNode) (getDpSectionModel().get("financialArea"))).getConsolidatableWorkspaceType() == ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE;
    }

    private void refreshFields() {
        // The separator is hidden together with the unit, so a non-consolidation row shows just
        // the area name and the link.
        consolidationUnitLabel.setVisible(isConsolidationArea());
        separatorLabel.setVisible(isConsolidationArea());

        // Intercompany means creditType 0 with an intercompany entity set; for example, creditType
        // 1 with an entity set still counts as not intercompany and shows the partner name field.
        boolean isInterCompanyCredit = ((Byte)getDpSectionModel().get("creditType")).byteValue() == 0 &&
                                       getDpSectionModel().get("interCompanyCreditBE") != null;

        // The free-text partner row and the intercompany lender row swap visibility on the same
        // flag.
        partnerLabel.setVisible(!isInterCompanyCredit);
        creditPartnerNameField.setVisible(!isInterCompanyCredit);

        lenderLabel.setVisible(isInterCompanyCredit);
        interCompanyPanel.setVisible(isInterCompanyCredit);

        // creditType 0 uses the date-of-borrowing caption; any other type uses the
        // date-of-granting caption.
        if (((Byte)getDpSectionModel().get("creditType")).byteValue() == 0) {
            startDayLabel.setText(UIText.DE("Datum der Kreditaufnahme:"));
        } else {
            startDayLabel.setText(UIText.DE("Datum der Kreditgewährung:"));
        }

        if (isInterCompanyCredit) {
            // These three model values are read only on the intercompany path, where
            // interCompanyCreditBE is known to be non-null.
            final IdentifiableView creditBETreeNodeData = (IdentifiableView) getDpSectionModel().get("interCompanyCreditBE");
            final IdentifiableView interCompanyFinancialArea = (IdentifiableView) getDpSectionModel().get("interCompanyFinancialArea");
            final IdentifiableView interCompanyConsolidationUnit = (IdentifiableView) getDpSectionModel().get("interCompanyConsolidationUnit");

            financialAreaLabel.setText(interCompanyFinancialArea.getNameData());
            creditBELink.setText(creditBETreeNodeData.getNameData());
            // The unit name is set only in a consolidation area, matching the visibility set at
            // the top of this method.
            if (isConsolidationArea()) {
                consolidationUnitLabel.setText(interCompanyConsolidationUnit.getNameData());
            }
        }
        if (((Byte)getDpSectionModel().get("creditType")).byteValue() == 0) {
            partnerLabel.setText(UIText.DE("Kreditgeber:"));
        } else {
            partnerLabel.setText(UIText.DE("Kreditnehmer:"));
        }


        // The start day, end month and month count come from the base class helpers, so the two
        // month fields here only mirror them.
        Date startDay = getCreditStartDay();
        Month endMonth = getCreditEndMonth();
        int monthCount = getCreditMonthCount();

        // With no start day the month range cannot be anchored, so both month fields keep their
        // current values and bounds.
        if (startDay != null) {
            endMonthField.setMaxMonthRange(Month.create(startDay.getYear(), startDay.getMonth()), Month.create(2099, 12));

            // Setting a value only when it differs avoids firing a value change that would feed
            // back into modelChangeListener with the same data.
            if (endMonthField.getValue() == null || !endMonthField.getValue().equals(endMonth)) {
                endMonthField.setValue(endMonth);
            }
            // The same guard for the month count field, compared as an int against the model's
            // count.
            if (((FormattedNumber)monthCountField.getValue()).intValue() != monthCount) {
                monthCountField.setValue(new NaturalFormattedNumber(monthCount, true));
            }
        }

        // Remaining debt is limited to the range from 0 up to the credit amount; for a credit
        // amount of 10,000 the field accepts at most 10,000.
        remainderDebtField.setMinValue(0.0);
        remainderDebtField.setMaxValue(((FormattedNumber) getDpSectionModel().get("creditAmount")).doubleValue());
    }

    /**
     * Field edits are turned into a month count written through setCreditMonthCount; model changes
     * to the start day, month count or credit amount trigger refreshFields.
     */
    private final PropertyChangeListener modelChangeListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Events that arrive while the section is inactive are dropped, including those caused
            // by binding or refreshing fields.
            if (!active) {
                return;
            }

            // A null value, such as a cleared field, writes nothing, so the model keeps its last
            // month count.
            if (evt.getSource() == monthCountField) {
                if (evt.getNewValue() != null) {
                    int monthCount = (int) ((NaturalFormattedNumber) evt.getNewValue()).intValue();
                    setCreditMonthCount(monthCount);
                }
            } else if (evt.getSource() == endMonthField) {
                // The count is the month range from the start day's month to the chosen end month,
                // as computed by PeriodFactory.
                if (evt.getNewValue() != null) {
                    Month endMonth = (Month) evt.getNewValue();
                    int monthCount = PeriodFactory.createMonthRange(Month.create(getCreditStartDay().getYear(), getCreditStartDay().getMonth()), endMonth).getMonthCount();
                    setCreditMonthCount(monthCount);
                }
            } else if (evt.getPropertyName().equals("startDay")) {
                refreshFields();
            } else if (evt.getPropertyName().equals("monthCount")) {
                refreshFields();
            } else if (evt.getPropertyName().equals("creditAmount")) {
                FormattedNumber debtAmountValue = ((FormattedNumber) getDpSectionModel().get("remainderDebtAmount"));
                FormattedNumber amountValue = ((FormattedNumber) getDpSectionModel().get("creditAmount"));

                if (debtAmountValue.compareTo(amountValue) > 0) {
                    getDpSectionModel().set("remainderDebtAmount", amountValue);
                }

                refreshFields();
            }
        }
    };

    /**
     * Opens the counterpart's journal, built from the intercompany financial area's ID, the
     * journal's time level ID and the intercompany credit entity.
     */
    private final ActionListener creditBEActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == creditBELink) {
                final IdentifiableView journalTimeLevel = (IdentifiableView) getDpSectionModel().get("timeLevel");
                final IdentifiableView creditBE = (IdentifiableView) getDpSectionModel().get("interCompanyCreditBE");
                final IdentifiableView context = (IdentifiableView) getDpSectionModel().get("interCompanyFinancialArea");

                detailPanelContext.navigateTo(new JournalNavigationPoint(context.getObjectID(), journalTimeLevel.getObjectID(), creditBE));
            }
        }
    };

    /**
     * Maps byte 0 to the annuity credit caption and byte 1 to the installment credit caption; any
     * other value keeps the text set by the default renderer.
     */
    private final ListCellRenderer amortizationTypeRenderer = new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            byte type = ((Byte)value).byteValue();

            if (type == 0) {
                setText(DisplayDataFormatContextManager.toDisplayString(UIText.DE("Annuitätenkredit")));
            } else if (type == 1) {
                setText(DisplayDataFormatContextManager.toDisplayString(UIText.DE("Ratenkredit")));
            }

            return this;
        }
    };

    /**
     * Maps bytes 0 to 3 to the four day-count conventions 30/360, act/360, act/365 and act/act;
     * other values keep the default renderer's text.
     */
    private final ListCellRenderer interestMethodRenderer = new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            byte type = ((Byte)value).byteValue();

            if (type == 0) {
                setText(DisplayDataFormatContextManager.toDisplayString(UIText.DE("30/360 (deutsche Methode)")));
            } else if (type == 1) {
                setText(DisplayDataFormatContextManager.toDisplayString(UIText.DE("act/360 (Euromethode)")));
            } else if (type == 2) {
                setText(DisplayDataFormatContextManager.toDisplayString(UIText.DE("act/365 (englische Methode)")));
            } else if (type == 3) {
                setText(DisplayDataFormatContextManager.toDisplayString(UIText.DE("act/act (tagesgenaue Methode)")));
            }

            return this;
        }
    };
}
