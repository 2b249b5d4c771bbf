/*
 * Edits where an import takes three values from: the company (a cell or a selection at import),
 * the booking period (a cell or a selection at import) and the transaction currency (the company's
 * default currency, a selection at import, a cell or a column). Each value has its own group of
 * radio buttons, shown in its own sub-panel with the input fields that choice needs.
 * readFromContext loads the fields and selects the buttons from SEPContext, and writeToContext
 * writes them back as byte codes or TransactionCurrencySource values. isInputValid checks only the
 * fields the current choices use. Every radio button reports to itemStateChanged, which reruns
 * updateEnabledState so the dependent fields are shown, hidden, usable or not to match the
 * selection.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.summa.parser.util.assignmenttable.ParserCompanySelectionPanel;
import com.calnolio.summa.parser.util.datasource.Company;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

class TransactionSettingsPanel extends FormPanel implements ItemListener {

    /**
     * Passed to the choosers and to the company selection panel; also asked to focus the company
     * selection panel when validation fails.
     */
    private SEPTabbedConfigPanel owner;
    
    private FormPanel companyPanel = new FormPanel(UIText.DE("Buchungskreis:"), false);
    private LNRadioButton companyFromCellRadioButton =
            new LNRadioButton(UIText.DE("als Text in Zelle"));
    private LNRadioButton companyFromImportRadioButton =
            new LNRadioButton(UIText.DE("Auswahl beim Import"));
    /**
     * Cell chooser for the company, usable only while "from cell" is selected.
     */
    private ImportSourceChooser companyField;
    /**
     * List of companies offered at import, visible only while the import option is selected.
     */
    private ParserCompanySelectionPanel companySelectionPanel;

    private FormPanel bookingPeriodPanel = new FormPanel(UIText.DE("Buchungsperiode:"), false);
    private LNRadioButton periodFromCellRadioButton =
            new LNRadioButton(UIText.DE("als Datum in Zelle"));
    private LNRadioButton periodFromImportRadioButton =
            new LNRadioButton(UIText.DE("Auswahl beim Import"));
    private ImportSourceChooser bookingPeriodField;
    
    private FormPanel transactionCurrencyPanel = new FormPanel(UIText.DE("Transaktionswährung:"), false);
    private LNRadioButton currencyFromAccountingAreaRadioButton =
    		new LNRadioButton(UIText.DE("Standardwährung des Buchungskreises"));
    private LNRadioButton currencyFromImportRadioButton =
            new LNRadioButton(UIText.DE("Auswahl beim Import"));
    private LNRadioButton currencyFromCellRadioButton =
    		new LNRadioButton(UIText.DE("als Text in Zelle"));
    private LNRadioButton currencyFromColumnRadioButton =
            new LNRadioButton(UIText.DE("In einer Spalte"));
    private ImportSourceChooser transactionCurrencyField;
    /**
     * Column chooser for the transaction currency, usable only while the column option is
     * selected.
     */
    private ConfigFields.ColumnCurrencyField columnCurrencyField;

    /**
     * Constructs the transaction settings panel.
     */
    public TransactionSettingsPanel(SEPTabbedConfigPanel owner) {
        super(true);
        this.owner = owner;
        // All fields are created before initCompanyLayout, because that method adds them to the
        // layouts.
        companySelectionPanel = ParserCompanySelectionPanel.create(owner, true);
        companyField = new ImportSourceChooser(UIName.DE("Buchungskreis"), owner);
        bookingPeriodField = new ImportSourceChooser(UIName.DE("Buchungsperiode"), owner);
        transactionCurrencyField = new ImportSourceChooser(UIName.DE("Transaktionswährung"), owner);
        columnCurrencyField = new ConfigFields.ColumnCurrencyField(owner, UIName.DE("Spaltentransaktionswährung"));

        initCompanyLayout();
    }
    
    @Override
    public void itemStateChanged(ItemEvent event) {
        // Runs for every event of every radio button in all three groups, deselections included;
        // the full recompute keeps all dependent fields in step.
        updateEnabledState();
    }

    /**
     * Writes the panel's contents to the given SEPContext.
     *
     * @param context   The SEPContext to write the data to.
     */
    void writeToContext(SEPContext context) {
    	  // booking period
        context.setBookingPeriodCell(bookingPeriodField.getSelection());
        // The booking period cell is stored whichever button is selected, so a cell chosen earlier
        // is kept after switching to import. Codes: 1 for cell, 2 for import.
        if (periodFromCellRadioButton.isSelected()) {
            context.setBookingPeriodType((byte) 1);
        } else if (periodFromImportRadioButton.isSelected()) {
            context.setBookingPeriodType((byte) 2);
        } else {
            throw new IllegalStateException("snh: no bookingPeriodRadioButton selected!");
        }

        // company
        context.setCompanyCell(companyField.getSelection());
        // The company list is written whatever the company type, just as the company cell is.
        // Codes: 1 for cell, 2 for import.
        context.setCompanies(companySelectionPanel.getCompanies());
        if (companyFromCellRadioButton.isSelected()) {
            context.setCompanyType((byte) 1);
        } else if (companyFromImportRadioButton.isSelected()) {
            context.setCompanyType((byte) 2);
        } else {
            throw new IllegalStateException("snh: no companyRadioButton selected!");
        }
        
        // transaction currency
        writeTransactionCurrencySource(context);
    }

    /**
     * Reads the contents from the given SEPContext to the panel.
     *
     * @param context   The SEPContext to read the data from.
     */
    void readFromContext(SEPContext context) {
        // booking period
        bookingPeriodField.setSelection(context.getBookingPeriodCell());
        // Code 3 selects the cell button. Because writeToContext stores only 1 or 2, a stored 3
        // comes back as 1 after a read and a write.
        switch (context.getBookingPeriodType()) {
        case 1:
        case 3:  // handled like cell
            periodFromCellRadioButton.setSelected(true);
            break;
        case 2:
            periodFromImportRadioButton.setSelected(true);
            break;
        default:
            throw new IllegalStateException("snh: bookingPeriod: "+context.getBookingPeriodType());
        }

        // company
        companyField.setSelection(context.getCompanyCell());
        // The companies are loaded before the buttons, so the list is filled when it becomes
        // visible.
        companySelectionPanel.setCompanies(context.getCompanies());
        switch (context.getCompanyType()) {
        case 1:
            companyFromCellRadioButton.setSelected(true);
            break;
        case 2:
            companyFromImportRadioButton.setSelected(true);
            break;
        default:
            throw new IllegalStateException("snh: company: "+context.getCompanyType());
        }

        // transaction currency
        selectTransactionCurrencySource(context);

        // setSelected fires item events only when a button's state changes, so this explicit call
        // makes the fields match even when every button was already in the loaded state.
        updateEnabledState();
    }

    /**
     * Checks if values are valid.
     *
     * @return Returns whether the values are valid.
     */
    boolean isInputValid() {
        // With the company from a cell, the cell chooser must be valid. Otherwise the company
        // comes from the import selection, and at least one company must be parsed from the list.
        // If none is, focus moves to the list, an error is shown and false is returned.
        if (companyFromCellRadioButton.isSelected()) {  // company from cell
            if (!companyField.isInputValid(false)) {
                return false;
            }
        } else if (Company.fromString(companySelectionPanel.getCompanies()).isEmpty()) {
            owner.requestFocus(companySelectionPanel);
            LNOptionPane.showErrorMessage(
                    this, UIName.DE("Buchungskreis"),
                    UIText.DE("Bitte geben Sie mindestens einen Buchungskreis an!"));
            return false;
        }
        // Choosing the period at import needs no input here, so only the cell option is checked.
        if (periodFromCellRadioButton.isSelected() && // period from cell
            !bookingPeriodField.isInputValid(false)) {
            return false;
        }
        // The company default currency and the import option need no input, so only the column and
        // cell choices are checked.
        if (currencyFromColumnRadioButton.isSelected() && // currency from column
                !columnCurrencyField.isInputValid()) {
                return false;
            }
        if (currencyFromCellRadioButton.isSelected() && // currency from cell
                !transactionCurrencyField.isInputValid(false)) {
            return false;
        }
        return true;
    }
    
    // //////////////////////////////////////////////////////////////////////////
    // ---- Private Methods ------------------------------------------------- //
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Initialises the company panel's layout and embeds it in the main panel.
     */
    private void initCompanyLayout() {
        // Company Panel
        ButtonGroup group = new ButtonGroup();  // automates (de)selecting of radio buttons
        group.add(companyFromCellRadioButton);
        group.add(companyFromImportRadioButton);
        companyFromImportRadioButton.addItemListener(this);
        companyFromCellRadioButton.addItemListener(this);

        InnerFormPanel panel = new InnerFormPanel();
        FormLayout companyLayout = FormLayout.createEmbeddedDefault(panel);
        companyLayout.add(0, 0, companyFromCellRadioButton);
        companyLayout.add(1, 0, companyField);
        // The import button spans both columns because it has no field of its own.
        companyLayout.add(0, 1, 2, 1, companyFromImportRadioButton);
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(companyPanel);
        layout.addRow(panel);

        // The selection panel goes in a fillable row beneath the radio rows; updateEnabledState
        // hides or shows it.
        layout.addFillableRow(companySelectionPanel);

        companyPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);

        // Booking Period Panel
        ButtonGroup group2 = new ButtonGroup();  // automates (de)selecting of radio buttons
        group2.add(periodFromCellRadioButton);
        group2.add(periodFromImportRadioButton);
        periodFromCellRadioButton.addItemListener(this);
        periodFromImportRadioButton.addItemListener(this);

        // The booking period panel uses its own form layout directly. The company panel instead
        // stacks an inner panel and the selection list in a vertical flow.
        FormLayout bookingPeriodLayout = bookingPeriodPanel.getFormLayout();
        bookingPeriodLayout.add(0, 0, periodFromCellRadioButton);
        bookingPeriodLayout.add(1, 0, bookingPeriodField);
        bookingPeriodLayout.add(0, 1, 2, 1, periodFromImportRadioButton);
        bookingPeriodPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);

        // The currency sub-panel is laid out before the three sub-panels are stacked into the
        // content panel.
        this.initTransactionCurrencyLayout();
        InnerFormPanel contentPanel = new InnerFormPanel();
        VerticalFormFlowLayout mainLayout = VerticalFormFlowLayout.createEmbeddedGapBetweenRows(contentPanel);
        mainLayout.addRow(companyPanel);
        mainLayout.addRow(bookingPeriodPanel);
        mainLayout.addRow(transactionCurrencyPanel);

        // The stacked sub-panels sit in a scroll pane that fills this panel.
        VerticalFormFlowLayout.createDefault(this).addFillableRow(LNScrollPane.createForInnerFormPanel(contentPanel));
    }

    /**
     * Initializes the layout of the transaction currency panel.
     */
    private void initTransactionCurrencyLayout() {
        ButtonGroup group = new ButtonGroup();
        group.add(currencyFromAccountingAreaRadioButton);
        group.add(currencyFromImportRadioButton);
        group.add(currencyFromCellRadioButton);
        group.add(currencyFromColumnRadioButton);
       
        currencyFromAccountingAreaRadioButton.addItemListener(this);
        currencyFromImportRadioButton.addItemListener(this);
        currencyFromCellRadioButton.addItemListener(this);
        currencyFromColumnRadioButton.addItemListener(this);

        FormLayout transactionCurrencyLayout = transactionCurrencyPanel.getFormLayout();
        // These two options have no field, so each button spans both columns.
        transactionCurrencyLayout.add(0, 0, 2, 1, currencyFromAccountingAreaRadioButton);
        transactionCurrencyLayout.add(0, 1, 2, 1, currencyFromImportRadioButton);
        transactionCurrencyLayout.add(0, 2, currencyFromCellRadioButton);
        transactionCurrencyLayout.add(1, 2, transactionCurrencyField);
        transactionCurrencyLayout.add(0, 3, currencyFromColumnRadioButton);
        transactionCurrencyLayout.add(1, 3, columnCurrencyField);
        
        transactionCurrencyPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
    }
    
    /**
     * Both currency fields are loaded whatever the source, so switching buttons later shows the
     * stored cell and column.
     */
    private void selectTransactionCurrencySource(SEPContext context) {
    	transactionCurrencyField.setSelection(context.getTransactionCurrencyCell());
    	columnCurrencyField.setColumn(context.getTransactionCurrencyColumn());
        // KEYWORD, the sheet reader's (type 4) source, has no button here: it shows the default
        // button, so no earlier selection stays.
        switch (context.getTransactionCurrencySource()) {
            case ACCOUNTING_AREA:
                currencyFromAccountingAreaRadioButton.setSelected(true);
                break;
            case IMPORT:
                currencyFromImportRadioButton.setSelected(true);
                break;
            
            case CELL: 
                currencyFromCellRadioButton.setSelected(true);
                break;
                
            case COLUMN:
                currencyFromColumnRadioButton.setSelected(true);
                break;
                
            // Writing back then stores ACCOUNTING_AREA, so KEYWORD does not survive a read
            // followed by a write.
            case KEYWORD:
                currencyFromAccountingAreaRadioButton.setSelected(true);
                break;

            default:
                throw new IllegalStateException("snh: unexpected transactionCurrency import type: "+context.getTransactionCurrencySource());
        }
    }

    /**
     * Cell and column are both saved whatever the source, mirroring
     * selectTransactionCurrencySource.
     */
    private void writeTransactionCurrencySource(SEPContext context) {
        context.setTransactionCurrencyCell(transactionCurrencyField.getSelection());
        context.setTransactionCurrencyColumn(columnCurrencyField.getColumn());

        // Only four sources can be written. None selected throws IllegalStateException, which can
        // happen if readFromContext has not run, since initialisation selects no currency button.
        if (currencyFromAccountingAreaRadioButton.isSelected()) {
        	context.setTransactionCurrencySource(SEPContext.TransactionCurrencySource.ACCOUNTING_AREA);
        } else if (currencyFromImportRadioButton.isSelected()) {
        	context.setTransactionCurrencySource(SEPContext.TransactionCurrencySource.IMPORT);
        } else if (currencyFromCellRadioButton.isSelected()) {
        	context.setTransactionCurrencySource(SEPContext.TransactionCurrencySource.CELL);
        } else if (currencyFromColumnRadioButton.isSelected()) {
        	context.setTransactionCurrencySource(SEPContext.TransactionCurrencySource.COLUMN);
        } else {
            throw new IllegalStateException("snh: no transactionCurrencyRadioButton selected!");
        }
    }
    
    /**
     * Recomputes all dependent fields from the buttons alone, so calling it repeatedly is
     * harmless.
     */
    private void updateEnabledState() {
        // if "Selected at import" is selected, company is chosen at import (=disabled)
        boolean companyFromImport = companyFromImportRadioButton.isSelected();
        // The company list is hidden rather than disabled when the company comes from a cell.
        companySelectionPanel.setVisible(companyFromImport);
        companyField.setUsable(!companyFromImport);

        // if "Selected at import" is selected, booking period is chosen at import (=disabled)
        boolean bookingPeriodFromImport = periodFromImportRadioButton.isSelected();
        bookingPeriodField.setUsable(!bookingPeriodFromImport);
        
        // Each currency field is usable only with its own button. With the company default
        // currency or the import option selected, both fields are unusable.
        boolean transactionCurrencyFromCell = currencyFromCellRadioButton.isSelected();
        transactionCurrencyField.setUsable(transactionCurrencyFromCell);
        boolean transactionCurrencyFromColumn = currencyFromColumnRadioButton.isSelected();
        columnCurrencyField.setUsable(transactionCurrencyFromColumn);
    }
}// TransactionSettingsPanel
