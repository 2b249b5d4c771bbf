/*
 * Lets the user pick one of four Excel input formats with radio buttons, and shows read-only help
 * text for the chosen format below them. readFromContext selects the button for the parser type
 * code stored in SEPContext. writeToContext stores the code of the selected button, which
 * getSelectedType works out: simple 2, advanced 3, customizable 1, reporting package 4. Each newly
 * selected button triggers a deferred updateHelpId, which refreshes the owner's tabs and then
 * points the help source at the help ID for that format.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.doc.editor.HTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.HelpIDMediaDocumentSource;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.SwingUtilities;

import ln.base_data.i18n.UIText;

class ExcelFormatPanel extends FormPanel implements ItemListener {

    /**
     * Asked to refresh its tabs each time the format selection changes.
     */
    private SEPTabbedConfigPanel owner;
    
    private LNRadioButton accountingTypeSimpleRadioButton =
            new LNRadioButton(UIText.DE("Excel-Datei enthält Schlüsselwörter (einfach)"));
    private LNRadioButton accountingTypeAdvancedRadioButton =
            new LNRadioButton(UIText.DE("Excel-Datei enthält Schlüsselwörter (erweitert)"));
    private LNRadioButton reportingPackageRadioButton =
            new LNRadioButton(UIText.DE("Reporting-Package-Dateien"));
    private LNRadioButton customizableRadioButton =
            new LNRadioButton(UIText.DE("Frei definierbarer Aufbau der Excel-Datei"));
    
    /**
     * Backs the help editor; updateHelpId is the only place here that sets its help ID, which
     * switches the text shown.
     */
    private HelpIDMediaDocumentSource helpSource;
    private UIContext uiContext;
    
    /**
     * Constructs the format panel.
     */
    ExcelFormatPanel(UIContext uiContext, SEPTabbedConfigPanel owner) {
        super(true);
        this.uiContext = uiContext;
        this.owner = owner;
        // Runs after uiContext is assigned, because initLayout builds the help editor with it.
        initLayout();
    }
    
    @Override
    public void itemStateChanged(ItemEvent event) {
        // Only the SELECTED event is handled, so switching buttons in the group updates the help
        // once, and the previously selected button's DESELECTED event is ignored.
        if (event.getStateChange() == ItemEvent.SELECTED) {
            // Runs after the current event has been processed.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Deferred, so the group has finished switching buttons before getSelectedType
                    // reads the selection.
                    updateHelpId();
                }
            });
        }
    }

    /** Writes the panel's contents to the given SEPContext.
     */
    void writeToContext(SEPContext context) {
        // Throws IllegalStateException if no button is selected yet, e.g. before readFromContext
        // has run and before any click.
        context.setParserType(getSelectedType());
    }

    /** Reads the panel's contents from the given SEPContext.
     */
    void readFromContext(SEPContext context) {
        // The group deselects the other buttons. A real change of selection also fires
        // itemStateChanged, so the help text follows. An unknown code throws
        // IllegalStateException.
        switch (context.getParserType()) {
        case 1:
            customizableRadioButton.setSelected(true);
            break;
        case 3:
            accountingTypeAdvancedRadioButton.setSelected(true);
            break;
        case 2:
            accountingTypeSimpleRadioButton.setSelected(true);
            break;
        case 4:
            reportingPackageRadioButton.setSelected(true);
            break;
        default:
            throw new IllegalStateException("snh: "+context.getParserType());
        }
    }
    
    /**
     * The group allows at most one selected button, so the order of checks does not change the
     * result. initLayout selects none, so this throws until readFromContext or a click selects
     * one.
     */
    byte getSelectedType() {
        if (accountingTypeSimpleRadioButton.isSelected()) return 2;
        if (accountingTypeAdvancedRadioButton.isSelected()) return 3;
        if (customizableRadioButton.isSelected()) return 1;
        if (reportingPackageRadioButton.isSelected()) return 4;
        throw new IllegalStateException("snh: no button selected!");
    }

    // ///////////////////////////////////////////////////////////////////////////
    // ---- Private methods --------------------------------------------------- //
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Initialises the panel's layout.
     */
    private void initLayout() {
        // Makes the four format buttons mutually exclusive.
        ButtonGroup group = new ButtonGroup();
        group.add(accountingTypeSimpleRadioButton);
        group.add(accountingTypeAdvancedRadioButton);
        group.add(reportingPackageRadioButton);
        group.add(customizableRadioButton);
        
        // The same listener serves all four buttons; it tells them apart through getSelectedType,
        // not through the event source.
        accountingTypeSimpleRadioButton.addItemListener(this);
        accountingTypeAdvancedRadioButton.addItemListener(this);
        reportingPackageRadioButton.addItemListener(this);
        customizableRadioButton.addItemListener(this);
        
        helpSource = new HelpIDMediaDocumentSource();
        HTMLEditor helpEditor = new HTMLEditor(uiContext, helpSource,
                new ReadOnlyHTMLEditorConfig());
        
        FormLayout formatLayout = FormLayout.createDefault(this);
        formatLayout.add(0, 0, accountingTypeSimpleRadioButton);
        formatLayout.add(0, 1, accountingTypeAdvancedRadioButton);
        formatLayout.add(0, 2, reportingPackageRadioButton);
        formatLayout.add(0, 3, customizableRadioButton);
        // The help editor sits in a scroll pane under the buttons and fills its cell. The next two
        // calls give extra width to column 0 and extra height to row 4, so the help area grows
        // with the panel.
        formatLayout.add(0, 4, LNScrollPane.create(helpEditor), FormAlignment.BOTH_FILL);
        formatLayout.addColumnToFillIfSpaceAvailable(0);
        formatLayout.addRowToFillIfSpaceAvailable(4);
    }
    
    /**
     * Updates the displayed help content depending on the button currently selected.
     */
    private void updateHelpId() {
    	// The owner's tabs are refreshed before the help ID changes.
    	owner.updateTabs();
    	
        HelpID id;
        // Uses the same code mapping as getSelectedType. That method returns only 1 to 4 or
        // throws, so the default branch is not reached through it.
        switch (getSelectedType()) {
        case 2:
            id = HelpID.create("SummaExcelParserBuilder.TYPE_SIMPLE_TOKENS");
            break;
        case 3:
            id = HelpID.create("SummaExcelParserBuilder.TYPE_ADVANCED_TOKENS");
            break;
        case 4:
            id = HelpID.create("SummaExcelParserBuilder.TYPE_REPORTING_PACKAGE");
            break;
        case 1:
            id = HelpID.create("SummaExcelParserBuilder.TYPE_CUSTOMIZABLE");
            break;
        default:
            throw new IllegalStateException("snh: "+getSelectedType());
        }
        helpSource.setHelpID(id);
    }
}// ExcelFormatPanel
