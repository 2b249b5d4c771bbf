/*
 * Swing form for choosing which sheet to import, either the workbook's first sheet or one named in
 * a text field, plus the import type and the default-profit-center flag. loadFrom and saveTo move
 * these between an SEPContext and the widgets. The name field is usable only while the named-sheet
 * radio is selected, and both radios report to itemStateChanged, which updates that on each
 * selection. isInputValid requires a name only for the named-sheet choice.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.summa.parser.util.ImportProfitCenterPanel;
import com.calnolio.summa.parser.util.ImportTypeChooserPanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;

class SheetImportPanel extends FormPanel implements ItemListener {

    /**
     * Used only to move focus to the name field when validation fails.
     */
    private SEPTabbedConfigPanel wizard;

    // UI
    private FormPanel sheetPanel = new FormPanel(UIText.DE("Arbeitsblatt:"), false);
    private LNRadioButton firstSheetRadio = new LNRadioButton(
            UIText.DE("Das 1. Arbeitsblatt der Arbeitsmappe einlesen"));
    private LNRadioButton namedSheetRadio = new LNRadioButton(UIText.DE("Folgendes Arbeitsblatt einlesen:"));
    private StringField sheetNameField = new StringField();

    private ImportTypeChooserPanel importTypeChooser = new ImportTypeChooserPanel(true);
    /**
     * Only this panel's flag for using the default profit center on balance accounts is loaded and
     * saved.
     */
    private ImportProfitCenterPanel profitCenterChooser = new ImportProfitCenterPanel(true);


    public SheetImportPanel(final SEPTabbedConfigPanel wizard) {
        super(true);
        this.wizard = wizard;
        buildLayout();
    }

    @Override
    public void itemStateChanged(final ItemEvent e) {
        // Deselection events are ignored: in this two-radio group each switch also selects the
        // other radio, whose SELECTED event does the update.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            updateUsability();
        }
    }

    /**
     * Sheet selection codes: 2 first sheet, 1 named sheet. The name is written only for the named
     * choice, so a name stored earlier in toUpdate is kept when the first sheet is chosen.
     */
    void saveTo(final SEPContext toUpdate) {
        if (firstSheetRadio.isSelected()) {
            toUpdate.setSheetSelectionType((byte) 2);
        } else if (namedSheetRadio.isSelected()) {
            toUpdate.setSheetSelectionType((byte) 1);
            toUpdate.setSheetName(sheetNameField.getStringValue());
        } else {
            throw new IllegalStateException("snh; nothing selected!");
        }

        // set import type
        toUpdate.setImportType(importTypeChooser.getImportType());
        toUpdate.setUseDefaultProfitCenterForBalanceAccounts(profitCenterChooser.isUseDefaultProfitCenterForBalanceAccounts());

    }

    /**
     * setSelected fires item events through this panel's listeners, so a change of radio here also
     * updates the name field's usability.
     */
    void loadFrom(final SEPContext fromConfig) {
        switch (fromConfig.getSheetSelectionType()) {
            case 2:
                firstSheetRadio.setSelected(true);
                break;
            case 1:
                namedSheetRadio.setSelected(true);
                // The name is read only for code 1, matching saveTo.
                sheetNameField.setStringValue(fromConfig.getSheetName());
                break;
            default:
                // Any other code throws IllegalStateException before the import type and flag are
                // loaded.
                throw new IllegalStateException("snh: " + fromConfig.getSheetSelectionType());
        }

        // set import type
        importTypeChooser.setImportType(fromConfig.getImportType());

        // use default profit center for balance accounts as configured
        profitCenterChooser.setUseDefaultProfitCenterForBalanceAccounts(fromConfig.isUseDefaultProfitCenterForBalanceAccounts());
    }

    /**
     * Only the named-sheet choice needs checking; a null or empty name moves focus to the field,
     * shows an error and returns false.
     */
    boolean isInputValid() {
        if (namedSheetRadio.isSelected()) {
            final String selectedName = sheetNameField.getStringValue();
            if (selectedName == null || selectedName.length() == 0) {
                wizard.requestFocus(sheetNameField);
                LNOptionPane.showErrorMessage(this, UIText.DE("Arbeitsblatt-Name"), UIText
                        .DE("Bitte geben Sie den Namen des Arbeitsblatts an!")); //$NON-NLS-1$
                return false;
            }
        }
        return true;
    }


    private void buildLayout() {
        ButtonGroup group = new ButtonGroup();
        group.add(firstSheetRadio);
        group.add(namedSheetRadio);

        firstSheetRadio.addItemListener(this);
        namedSheetRadio.addItemListener(this);

        sheetNameField.setMinimumSize(150, 0);

        sheetPanel.add(0, 0, 2, 1, firstSheetRadio);
        sheetPanel.add(0, 1, namedSheetRadio);
        sheetPanel.add(1, 1, sheetNameField);

        sheetPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);

        // The sub-panels go into an inner panel wrapped in a scroll pane that fills this panel.
        final InnerFormPanel panel = new InnerFormPanel();
        final VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedGapBetweenRows(panel);

        layout.addRow(sheetPanel);
        layout.addRow(importTypeChooser);
        layout.addRow(profitCenterChooser);

        final VerticalFormFlowLayout layout2 = VerticalFormFlowLayout.createDefault(this);
        layout2.addFillableRow(LNScrollPane.createForInnerFormPanel(panel));

    }


    private void updateUsability() {
        sheetNameField.setUsable(namedSheetRadio.isSelected());
    }

}
