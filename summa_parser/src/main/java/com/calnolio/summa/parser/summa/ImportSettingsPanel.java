/*
 * Swing form that edits the sheet-import settings held in an SEPContext: loadFrom copies the
 * context into the widgets, the user changes them, isInputValid checks them and saveTo writes them
 * back. Three radio groups (booking date, valuation level, transaction currency) each pick where a
 * value comes from. Each group's ImportSourceChooser is usable only while that group's cell radio
 * is selected, and the panel re-runs updateUsability on each item change of those cell radios. The
 * byte codes stored for the date and valuation groups are ordered differently, so loadFrom and
 * saveTo must be changed together.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.summa.parser.util.ImportProfitCenterPanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

/**
 * Main importer setup panel.
 *
 */
class ImportSettingsPanel extends FormPanel implements ItemListener {

    // UI
    private FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein:"), false);
    /**
     * Sub-panels, one per setting group; buildLayout stacks them in the order general, profit
     * center, booking date, valuation level, currency, zero values.
     */
    private FormPanel bookingDatePanel = new FormPanel(UIText.DE("Buchungsdatum:"), false);
    private FormPanel valuationLevelPanel = new FormPanel(UIText.DE("Bewertungsebene:"), false);
    private FormPanel currencyPanel = new FormPanel(UIText.DE("Transaktionswährung:"), false);
    private FormPanel zeroValuesPanel = new FormPanel(UIText.DE("Nullwerte:"), false);

    /**
     * Only this panel's flag for using the default profit center on balance accounts is loaded and
     * saved here.
     */
    private ImportProfitCenterPanel profitCenterPanel = new ImportProfitCenterPanel(true);

    // general config
    private LNLabel sheetLabel = LNLabel.createCaption(UIText.DE("Arbeitsblatt:")); //$NON-NLS-1$
    private StringField sheetNameField = new StringField();
    private LNLabel bookingCircleLabel = LNLabel.createCaption(UIText.DE("Buchungskreis:")); //$NON-NLS-1$
    /**
     * Chooser for the cell holding the booking circle; like the other choosers it is created in
     * the constructor because it needs the wizard.
     */
    private ImportSourceChooser profitCenterChooser;

    // booking circle source chooser
    private LNLabel cellLabel = new LNLabel(UIText.DE("Zelle")); //$NON-NLS-1$

    private LNLabel importTypeLabel = LNLabel.createCaption(UIText.DE("Importtyp:")); //$NON-NLS-1$
    private LNLabel cellLabelAlt = new LNLabel(UIText.DE("Zelle")); //$NON-NLS-1$
    private ImportSourceChooser importTypeChooser;

    // booking date type
    private LNRadioButton importSelectRadio = new LNRadioButton(UIText.DE("Auswahl beim Import")); //$NON-NLS-1$

    /**
     * Selecting this radio makes dateChooser usable; it is the only date radio with a listener.
     */
    private LNRadioButton cellDateRadio = new LNRadioButton(UIText.DE("Zelle")); //$NON-NLS-1$

    private LNRadioButton keywordDateRadio = new LNRadioButton(UIText.DE(
            "Verwendung des Schlüsselworts 'Buchungsdatum'")); //$NON-NLSF-1$
    private ImportSourceChooser dateChooser;

    // valuation level type
    private LNRadioButton importSelectValuationRadio = new LNRadioButton(UIText.DE("Auswahl beim Import")); //$NON-NLS-1$

    /**
     * Selecting this radio makes valuationChooser usable; it is the only valuation radio with a
     * listener.
     */
    private LNRadioButton cellValuationRadio = new LNRadioButton(UIText.DE("Zelle")); //$NON-NLS-1$

    private LNRadioButton keywordValuationRadio = new LNRadioButton(UIText.DE(
            "Verwendung des Schlüsselworts 'Bewertungsebene'")); //$NON-NLSF-1$
    private ImportSourceChooser valuationChooser;

    // transaction currency type
    private LNRadioButton importSelectCurrencyRadio = new LNRadioButton(UIText.DE("Auswahl beim Import")); //$NON-NLS-1$

    private LNRadioButton accountingAreaCurrencyRadio = new LNRadioButton(UIText.DE(
            "Standardwährung des Buchungskreises")); //$NON-NLS-1$

    private LNRadioButton keywordCurrencyRadio = new LNRadioButton(UIText.DE(
            "Verwendung des Schlüsselworts 'Transaktionswährung'")); //$NON-NLSF-1$

    /**
     * Selecting this radio makes currencyChooser usable; it is the only currency radio with a
     * listener.
     */
    private LNRadioButton cellCurrencyRadio = new LNRadioButton(UIText.DE("Als Text in Zelle:"));//$NON-NLS-1$

    private ImportSourceChooser currencyChooser;

    // zero value skipping
    private LNCheckBox skipZeroCheck = new LNCheckBox(UIText.DE("Zeilen ohne Kontowert (=0) überlesen"), true); //$NON-NLS-1$

    /**
     * Passed to every chooser and used to move focus to a field that fails validation.
     */
    private SEPTabbedConfigPanel wizard;

    /**
     * Constructs the ImportSettingsPanel.
     *
     * @param wizard the wizard
     */
    ImportSettingsPanel(final SEPTabbedConfigPanel wizard) {
        super(true);
        this.wizard = wizard;

        // The choosers must exist before buildLayout runs, since it adds them to the layouts.
        this.profitCenterChooser = new ImportSourceChooser(UIName.DE("Buchungskreis"), wizard);
        this.dateChooser = new ImportSourceChooser(UIName.DE("Buchungsdatum"), wizard);
        this.importTypeChooser = new ImportSourceChooser(UIName.DE("Importart"), wizard);
        this.valuationChooser = new ImportSourceChooser(UIName.DE("Bewertungsebene"), wizard);
        this.currencyChooser = new ImportSourceChooser(UIName.DE("Transaktionswährung"), wizard);

        buildLayout();
    }

    @Override
    public void itemStateChanged(final ItemEvent e) {
        // A listened cell radio fires both when it is chosen and when another radio in its group
        // takes over, so its chooser follows either change.
        updateUsability();
    }

    /**
     * Fills the widgets from data; an unknown booking period or valuation level code throws
     * IllegalArgumentException, leaving the widgets set so far already changed.
     */
    void loadFrom(SEPContext data) {
        try {
            sheetNameField.setStringValue(data.getSheetName());
            profitCenterChooser.setCell(data.getProfitCenterCell());
            importTypeChooser.setCell(data.getImportTypeCell());
            skipZeroCheck.setSelected(data.isSkipZeroValues());
            profitCenterPanel.setUseDefaultProfitCenterForBalanceAccounts(data.isUseDefaultProfitCenterForBalanceAccounts());
            // Booking period codes: 1 cell, 2 selection at import, 3 keyword; saveTo writes the
            // same codes.
            switch (data.getBookingPeriodType()) {
                case 1:
                    cellDateRadio.setSelected(true);
                    break;
                case 2:
                    importSelectRadio.setSelected(true);
                    break;
                case 3:
                    keywordDateRadio.setSelected(true);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown BookingPeriodType: " + data.getBookingPeriodType());
            }
            dateChooser.setCell(data.getBookingDateCell());
            // Valuation codes swap cell and import selection compared with the date codes: 2 cell,
            // 1 selection at import, 3 keyword.
            switch (data.getValuationLevelType()) {
                case 2:
                    cellValuationRadio.setSelected(true);
                    break;
                case 1:
                    importSelectValuationRadio.setSelected(true);
                    break;
                case 3:
                    keywordValuationRadio.setSelected(true);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown ValuationLevelType: " + data.getValuationLevelType());
            }
            valuationChooser.setCell(data.getValuationLevelCell());

            loadCurrencySource(data);

            // Called explicitly because setSelected on a radio that is already selected fires no
            // item event, so the listener alone could leave a chooser's usability stale.
            updateUsability();

        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Writes the widgets into data; each chooser's cell is saved whatever radio is chosen, so a
     * cell survives switching away from the cell option and back.
     */
    void saveTo(SEPContext data) {
        try {
            data.setSheetName(sheetNameField.getStringValue());
            data.setProfitCenterCell(profitCenterChooser.getCell());
            data.setImportTypeCell(importTypeChooser.getCell());
            data.setSkipZeroValues(skipZeroCheck.isSelected());
            data.setUseDefaultProfitCenterForBalanceAccounts(profitCenterPanel.isUseDefaultProfitCenterForBalanceAccounts());

            // If none of the three date radios is selected, the booking period type already in
            // data is left as it was; the same holds for the valuation type below.
            if (importSelectRadio.isSelected()) {
                data.setBookingPeriodType((byte) 2);
            } else if (cellDateRadio.isSelected()) {
                data.setBookingPeriodType((byte) 1);
            } else if (keywordDateRadio.isSelected()) {
                data.setBookingPeriodType((byte) 3);
            }
            data.setBookingDateCell(dateChooser.getCell());

            if (importSelectValuationRadio.isSelected()) {
                data.setValuationLevelType((byte) 1);
            } else if (cellValuationRadio.isSelected()) {
                data.setValuationLevelType((byte) 2);
            } else if (keywordValuationRadio.isSelected()) {
                data.setValuationLevelType((byte) 3);
            }
            data.setValuationLevelCell(valuationChooser.getCell());
            saveCurrencySource(data);

        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Checks run in form order and stop at the first failure; a null or empty sheet name moves
     * focus to its field and shows an error.
     */
    boolean isInputValid() {
        String val = sheetNameField.getStringValue();
        if (val == null || val.length() == 0) {
            wizard.requestFocus(sheetNameField);
            LNOptionPane.showErrorMessage(this, UIText.DE("Arbeitsblatt-Name"), UIText
                    .DE("Bitte geben Sie den Namen des Arbeitsblatts an!")); //$NON-NLS-1$
            return false;
        }
        if (!profitCenterChooser.isInputValid(false)) {
            return false;
        }
        if (!importTypeChooser.isInputValid(true)) {
            return false;
        }
        // A date, valuation or currency cell is checked only when its cell radio is selected,
        // since otherwise that chooser is not used.
        if (cellDateRadio.isSelected() && !dateChooser.isInputValid(false)) {
            return false;
        }
        if (cellValuationRadio.isSelected() && !valuationChooser.isInputValid(false)) {
            return false;
        }
        // True when the currency does not come from a cell, otherwise the currency chooser's
        // result.
        return !cellCurrencyRadio.isSelected() || currencyChooser.isInputValid(false);
    }

    /**
     * Unlike the byte codes above, the currency source is stored as a TransactionCurrencySource
     * value, and the cell is saved whatever the selection; with no currency radio selected it
     * throws IllegalStateException.
     */
    private void saveCurrencySource(final SEPContext data) {
        data.setTransactionCurrencyCell(currencyChooser.getCell());
        if (accountingAreaCurrencyRadio.isSelected()) {
            data.setTransactionCurrencySource(SEPContext.TransactionCurrencySource.ACCOUNTING_AREA);
        } else if (importSelectCurrencyRadio.isSelected()) {
            data.setTransactionCurrencySource(SEPContext.TransactionCurrencySource.IMPORT);
        } else if (cellCurrencyRadio.isSelected()) {
            data.setTransactionCurrencySource(SEPContext.TransactionCurrencySource.CELL);
        } else if (keywordCurrencyRadio.isSelected()) {
            data.setTransactionCurrencySource(SEPContext.TransactionCurrencySource.KEYWORD);
        } else {
            throw new IllegalStateException("snh: no transactionCurrencyRadioButton selected!");
        }
    }

    /**
     * Sets the cell first, then selects the radio for the stored source; an unlisted source throws
     * IllegalStateException.
     */
    private void loadCurrencySource(final SEPContext data) {
        currencyChooser.setCell(data.getTransactionCurrencyCell());
        switch (data.getTransactionCurrencySource()) {
            case ACCOUNTING_AREA:
                accountingAreaCurrencyRadio.setSelected(true);
                break;
            case IMPORT:
                importSelectCurrencyRadio.setSelected(true);
                break;
            case CELL:
                cellCurrencyRadio.setSelected(true);
                break;
            case KEYWORD:
                keywordCurrencyRadio.setSelected(true);
                break;
            // COLUMN, the source of the type 1 sheets, has no radio here: it shows the default
            // radio, so no earlier selection stays.
            case COLUMN:
                accountingAreaCurrencyRadio.setSelected(true);
                break;
            default:
                throw new IllegalStateException("snh: unexpected transactionCurrency import type: "
                        + data.getTransactionCurrencySource());
        }
    }

    /**
     * Groups the radios so at most one per setting is selected, registers this panel on the cell
     * radios only, and places each chooser beside its cell radio.
     */
    private void buildLayout() {
        generalPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
        bookingDatePanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
        valuationLevelPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
        zeroValuesPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);

        ButtonGroup group = new ButtonGroup();
        group.add(importSelectRadio);
        group.add(cellDateRadio);
        group.add(keywordDateRadio);

        // One listener per group suffices: the cell radio gets an item event both on selection and
        // when another radio in the group replaces it.
        cellDateRadio.addItemListener(this);

        ButtonGroup filterGroup2 = new ButtonGroup();
        filterGroup2.add(importSelectValuationRadio);
        filterGroup2.add(cellValuationRadio);
        filterGroup2.add(keywordValuationRadio);

        cellValuationRadio.addItemListener(this);

        // General rows: sheet name, booking circle cell, import type cell.
        FormLayout formLayout = generalPanel.getFormLayout();
        formLayout.add(0, 0, sheetLabel, FormAlignment.LABEL_WEST);
        formLayout.add(1, 0, 2, 1, sheetNameField, FormAlignment.HORIZONTAL_FILL);

        formLayout.add(0, 1, bookingCircleLabel, FormAlignment.LABEL_WEST);
        formLayout.add(1, 1, cellLabel, FormAlignment.LABEL_WEST);
        formLayout.add(2, 1, profitCenterChooser);

        formLayout.add(0, 2, importTypeLabel, FormAlignment.LABEL_WEST);
        formLayout.add(1, 2, cellLabelAlt, FormAlignment.LABEL_WEST);
        formLayout.add(2, 2, importTypeChooser);

        FormLayout formLayout2 = bookingDatePanel.getFormLayout();
        formLayout2.add(0, 0, 2, 1, importSelectRadio);
        formLayout2.add(0, 1, cellDateRadio);
        formLayout2.add(1, 1, dateChooser);
        formLayout2.add(0, 2, 2, 1, keywordDateRadio);

        FormLayout formLayout3 = valuationLevelPanel.getFormLayout();
        formLayout3.add(0, 0, 2, 1, importSelectValuationRadio);
        formLayout3.add(0, 1, cellValuationRadio);
        formLayout3.add(1, 1, valuationChooser);
        formLayout3.add(0, 2, 2, 1, keywordValuationRadio);

        buildCurrencyLayout();

        zeroValuesPanel.add(0, 0, skipZeroCheck);

        // The sub-panels go into an inner panel wrapped in a scroll pane that fills this panel, so
        // the form scrolls when space is short.
        final InnerFormPanel panel = new InnerFormPanel();
        final VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedGapBetweenRows(panel);

        layout.addRow(generalPanel);
        layout.addRow(profitCenterPanel);
        layout.addRow(bookingDatePanel);
        layout.addRow(valuationLevelPanel);
        layout.addRow(currencyPanel);
        layout.addRow(zeroValuesPanel);

        final VerticalFormFlowLayout layout2 = VerticalFormFlowLayout.createDefault(this);
        layout2.addFillableRow(LNScrollPane.createForInnerFormPanel(panel));
    }

    /**
     * Built like the date and valuation groups, with a fourth radio for the booking circle's
     * default currency listed first.
     */
    private void buildCurrencyLayout() {
        currencyPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
        ButtonGroup group = new ButtonGroup();
        group.add(accountingAreaCurrencyRadio);
        group.add(importSelectCurrencyRadio);
        group.add(cellCurrencyRadio);
        group.add(keywordCurrencyRadio);

        cellCurrencyRadio.addItemListener(this);

        final FormLayout layout = currencyPanel.getFormLayout();
        layout.add(0, 0, 2, 1, accountingAreaCurrencyRadio);
        layout.add(0, 1, 2, 1, importSelectCurrencyRadio);
        layout.add(0, 2, cellCurrencyRadio);
        layout.add(1, 2, currencyChooser);
        layout.add(0, 3, 2, 1, keywordCurrencyRadio);
    }

    /**
     * A chooser is usable only while its group's cell radio is selected.
     */
    private void updateUsability() {
        dateChooser.setUsable(cellDateRadio.isSelected());
        valuationChooser.setUsable(cellValuationRadio.isSelected());
        currencyChooser.setUsable(cellCurrencyRadio.isSelected());
    }

}
