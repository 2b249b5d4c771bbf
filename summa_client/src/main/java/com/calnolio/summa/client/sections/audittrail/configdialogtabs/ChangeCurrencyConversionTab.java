/*
 * Lets the user choose either all exchange rates or an explicit list of currency conversions. Two
 * grouped radio buttons select the mode. In individual mode a list editor is shown whose cells are
 * edited with a currency conversion selection field. Switching to all rates replaces the list
 * model with an empty one, so earlier rows are dropped. Each toggle and list edit repacks the
 * enclosing dialog so it fits the content.
 */
package com.calnolio.summa.client.sections.audittrail.configdialogtabs;

import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.CurrencyConversionSelectionField;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.XDialog;

public class ChangeCurrencyConversionTab extends FormPanel {

    /**
     * Replaced on each setupListEditor call; getCurrencyConversions reads whatever model is
     * current.
     */
    private ListEditorModel model;
    private final ListEditor listEditor = new ListEditor();
    private final CurrencyConversionSelectionField currencySelectionField = new CurrencyConversionSelectionField();
    private final LNRadioButton allRatesButton = new LNRadioButton(UIText.DE("alle Wechselkurse"));
    private final  LNRadioButton individualButton = new LNRadioButton(UIText.DE("individuelle Auswahl"));


    public ChangeCurrencyConversionTab(List<CurrencyConversionTreeDataNode> initialSelection, boolean initialAllRates) {
        super(UIText.DE("Wechselkurse"), true);
        initSelection(initialSelection, initialAllRates);
    }


    /**
     * Returns an empty list both when all rates are selected and when individual mode has no rows;
     * callers tell them apart with areAllCurrencyConversions.
     */
    public List<CurrencyConversionTreeDataNode> getCurrencyConversions() {
        List<CurrencyConversionTreeDataNode> currencies = new ArrayList<>();
        if (!areAllCurrencyConversions()) {
            for (int i = 0; i < model.getRowCount(); i++) {
                currencies.add((CurrencyConversionTreeDataNode) model.getValue(i, 0));
            }
        }

        return currencies;
    }


    public boolean areAllCurrencyConversions() {
        return allRatesButton.isSelected();
    }


    private void initSelection(List<CurrencyConversionTreeDataNode> initialSelection, boolean initialAllRates) {
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(allRatesButton);
        buttonGroup.add(individualButton);

        // Both buttons are set explicitly so the initial state matches initialAllRates even before
        // the group takes effect.
        allRatesButton.setSelected(initialAllRates);
        individualButton.setSelected(!initialAllRates);

        // The selection field is initialised before setupListEditor installs it as the cell
        // editor.
        currencySelectionField.initSelectionField();

        // In all-rates mode any passed initial selection is ignored and the editor starts empty.
        setupListEditor(initialAllRates ? new ArrayList<>() : initialSelection);

        listEditor.setVisible(individualButton.isSelected());

        getFormLayout().add(0, 0, allRatesButton);
        getFormLayout().add(0, 1, individualButton);
        getFormLayout().add(0, 2, listEditor);

        // Registered on both buttons, so one toggle can fire it twice. Switching back to
        // individual mode shows an empty list because the rows were discarded.
        PropertyChangeListener changeListener = e -> {
            if (areAllCurrencyConversions()) {
                setupListEditor(new ArrayList<>());
            }
            listEditor.setVisible(!areAllCurrencyConversions());
            packDialog();
        };
        allRatesButton.getPropertyChangeFacade().addPropertyChangeListener("property/selection", changeListener);
        individualButton.getPropertyChangeFacade().addPropertyChangeListener("property/selection", changeListener);
    }


    private void setupListEditor(List<CurrencyConversionTreeDataNode> currencies) {
        LNCellFormat cellFormat = LNCellFormatFactory.createCellFormat(true, (byte) 2, (byte) 1);
        cellFormat.setCellEditor(currencySelectionField);
        LNTableCellType cellType = new LNTableCellType("currencyConversionsies");
        model = new SimpleListEditorModel(currencies, UIText.DE("Wechselkurse"), cellFormat, cellType);
        listEditor.setModel(model);
        listEditor.addListViewModelEditorListener(this::packDialog);
    }


    /**
     * Does nothing while the tab is not inside a dialog, for example during construction.
     */
    private void packDialog() {
        XDialog dialog = LNSwingUtilities.getXDialogAncestorOrNull(this);
        if (dialog != null) {
            dialog.pack();
        }
    }
}
