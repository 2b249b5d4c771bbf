/*
 * Builds the valuation-level tab of the audit trail configuration dialog. Two grouped radio
 * buttons choose between all valuation levels and an individual list kept in a ListEditor. The
 * ListEditor's rows use a ValuationLevelSelectionField as cell editor. A selection listener on
 * both buttons replaces the list with an empty model when "all" is chosen and hides or shows the
 * editor. getValuationLevels reads the current editor model back, and every layout change repacks
 * the enclosing XDialog so it fits the changed content.
 */
package com.calnolio.summa.client.sections.audittrail.configdialogtabs;

import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.XDialog;

public class ChangeValuationLevelTab extends FormPanel {

  /**
   * Replaced on every createEditorModel call, so getValuationLevels always reads the model most
   * recently set on listEditor.
   */
  private ListEditorModel editorModel;
  private final ListEditor listEditor = new ListEditor();
  private final ValuationLevelSelectionField valuationLevelField = new ValuationLevelSelectionField();
  private final LNRadioButton allLevelsButton = new LNRadioButton(UIText.DE("alle Bewertungsebenen"));
  private final LNRadioButton individualLevelsButton = new LNRadioButton(UIText.DE("individuelle Auswahl"));


  /**
   * When allValuationLevels is true, selectedValuationLevels is ignored and the editor starts
   * empty.
   */
  public ChangeValuationLevelTab(List<ValuationLevelTreeDataNode> selectedValuationLevels,
      boolean allValuationLevels) {
    super(UIText.DE("Bewertungsebenen"),true);
    initLayout(selectedValuationLevels, allValuationLevels);
  }


  /**
   * Returns an empty list while "all" is selected; otherwise the values in column 0 of each editor
   * row, in row order. Either way the list is new on each call.
   */
  public List<ValuationLevelTreeDataNode> getValuationLevels() {
    List<ValuationLevelTreeDataNode> valuationLevels = new ArrayList<>();
    if (!areAllValuationLevels()) {
      for (int i = 0; i < editorModel.getRowCount(); i++) {
        valuationLevels.add((ValuationLevelTreeDataNode) editorModel.getValue(i, 0));
      }
    }
    return valuationLevels;
  }


  public boolean areAllValuationLevels() {
    return allLevelsButton.isSelected();
  }


  private void initLayout(List<ValuationLevelTreeDataNode> selectedValuationLevels, boolean allValuationLevels) {
    // The group keeps the two buttons mutually exclusive, so exactly one of them reflects the
    // chosen mode.
    ButtonGroup buttonGroup = new ButtonGroup();
    
    buttonGroup.add(allLevelsButton);
    buttonGroup.add(individualLevelsButton);
    allLevelsButton.setSelected(allValuationLevels);
    individualLevelsButton.setSelected(!allValuationLevels);
    
    // One field instance is set as the cell editor of every editor model this tab creates.
    valuationLevelField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL, new DefaultSelectionModel());
    
    // The model has to exist before the visibility check and the listeners, because
    // getValuationLevels and the listener read editorModel.
    createEditorModel(allValuationLevels ? new ArrayList<>() : selectedValuationLevels);
    listEditor.setVisible(!areAllValuationLevels());

    getFormLayout().add(0, 0, allLevelsButton);
    getFormLayout().add(0, 1, individualLevelsButton);
    getFormLayout().add(0, 2, listEditor);

    // Switching to "all" discards the individual entries by installing an empty model, so
    // switching back shows an empty list rather than the earlier selection.
    PropertyChangeListener updateOnSelection = event -> {
      if (areAllValuationLevels()) {
        createEditorModel(new ArrayList<>());
      }
      listEditor.setVisible(!areAllValuationLevels());
      packOwnerDialog();
    };
    allLevelsButton.getPropertyChangeFacade().addPropertyChangeListener("property/selection", updateOnSelection);
    individualLevelsButton.getPropertyChangeFacade().addPropertyChangeListener("property/selection", updateOnSelection);
  }


  private void createEditorModel(List<ValuationLevelTreeDataNode> valuationLevels) {
    // A cell format is built per model, and the shared valuationLevelField is set as its editor.
    LNCellFormat cellFormat = LNCellFormatFactory.createCellFormat(true, (byte) 2, (byte) 1);
    LNTableCellType listEditorCellType = new LNTableCellType("valuationLevels");
    cellFormat.setCellEditor(valuationLevelField);
    editorModel = new SimpleListEditorModel(valuationLevels, UIText.DE("Bewertungsebenen"), cellFormat, listEditorCellType);
    listEditor.addListViewModelEditorListener(this::packOwnerDialog);
    listEditor.setModel(editorModel);
  }


  /**
   * Does nothing while the tab is not yet inside an XDialog, for example during construction.
   */
  private void packOwnerDialog() {
    XDialog xParent = LNSwingUtilities.getXDialogAncestorOrNull(this);
    if (xParent != null) {
      xParent.pack();
    }
  }
}
