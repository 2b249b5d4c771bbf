/*
 * Extends the license module tab with checkboxes for a second consolidation module and for smart
 * accounting. It also adds a consolidation-units field that is shown only while consolidation 2 is
 * selected. The checkbox actions change the model's module set in place and then fire a "modules"
 * change. The unit count lives under the model key "consolidationUnits" as a FormattedNumber,
 * where 1000 means unlimited. initDPSection wires the listeners and binds the field, after which
 * each reported units change re-syncs the checkboxes from the module set, and updateGUI derives
 * visibility and usability from the checkbox state and the stored count.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.awt.event.ActionListener;

import ln.base_data.i18n.UIText;

public class License10DPSectionTab extends License91DPSectionTab {

  private final LNCheckBox consolidation2CheckBox = new LNCheckBox(UIText.DE("Konsolidierung 2"));
  private final LNCheckBox smartAccountingCheckBox = 
      new LNCheckBox(UIText.DE("Smart Accounting"));
  
  private final LNCheckBox unlimitedCheckBox = new LNCheckBox(UNLIMITED);
  
  private final LNLabel consolidationUnitsCaption = 
      LNLabel.createCaption(UIText.DE("Anzahl Konsolidierungseinheiten je Konsolidierungskreis:"));
  /**
   * Accepts whole numbers from 1 to 1000, and 1000 is the value that the unlimited checkbox writes
   * and reads.
   */
  private final PanelFormattedNumberField consolidationUnitsField = 
      new PanelFormattedNumberField(new FormattedNumber(0L, 0, true), 1.0, 1000.0);
  
  
  /**
   * The ActionListener that listens to the consolidation 2 and smart accounting checkboxes.
   * It modifies the set of modules in the model directly.
   */
  private final ActionListener moduleListener = e -> {
    if (e.getSource() == consolidation2CheckBox) {
      boolean consolidation2Selected = consolidation2CheckBox.isSelected();
      if (consolidation2Selected) {
        getModulesFromModel().add(LicenseModule.FI_CONSOLIDATION_2);
        // Turning the module on starts at one unit, which is the field minimum. Turning it off
        // stores 0, a value outside the field range, so 0 appears only while the module is absent.
        getDPSectionModel().set("consolidationUnits", new FormattedNumber(1L, 0, true));
      } else {
        getModulesFromModel().remove(LicenseModule.FI_CONSOLIDATION_2);
        getDPSectionModel().set("consolidationUnits", new FormattedNumber(0L, 0, true));
      }
      updateCompanyBens(consolidation2Selected);
      // The module set was changed in place rather than through a model setter, so listeners of
      // "modules" are notified explicitly.
      getDPSectionModel().firePropertyChange("modules");
    } else if (e.getSource() == smartAccountingCheckBox) {
      if (smartAccountingCheckBox.isSelected()) {
        // Smart Accounting enables the Fast Close and the Power Import modules.
        getModulesFromModel().add(LicenseModule.FAST_CLOSE);
        getModulesFromModel().add(LicenseModule.POWER_IMPORT);
      } else {
        getModulesFromModel().remove(LicenseModule.FAST_CLOSE);
        // Power Import stays enabled here
      }
      getDPSectionModel().firePropertyChange("modules");
    }
  };

  @Override
  protected void initDPSection(DPSection section) {
    super.initDPSection(section);
    
    consolidation2CheckBox.addActionListener(moduleListener);
    smartAccountingCheckBox.addActionListener(moduleListener);
    
    consolidationUnitsField.setModelAndKey(section.getDPSectionModel(), "consolidationUnits");

    // Each reported change to the unit count re-reads the checkbox states from the module set.
    section.getDPSectionModel().getPropertyChangeFacade()
        .addPropertyChangeListener("consolidationUnits", event -> initChosenModules());
    
    unlimitedCheckBox.addActionListener(e -> applyUnlimitedUnits());
  }

  @Override
  protected void initChosenModules() {
    consolidation2CheckBox.setSelected(getModulesFromModel()
        .contains(LicenseModule.FI_CONSOLIDATION_2));
    // The smart accounting box reflects FAST_CLOSE alone, so after it is unchecked it reads as
    // unchecked even though POWER_IMPORT stays in the set.
    smartAccountingCheckBox.setSelected(getModulesFromModel()
        .contains(LicenseModule.FAST_CLOSE));
    super.initChosenModules();
  }
  
  @Override
  protected void fillConsolidationUnitsLayout(FormLayout flow, int row) {
    flow.add(0, row, consolidationUnitsCaption, FormAlignment.LABEL_WEST);
    flow.add(1, row, consolidationUnitsField, FormAlignment.HORIZONTAL_FILL);
    flow.add(2, row, unlimitedCheckBox);
    
    flow.setVerticalGapBefore(consolidationUnitsField, FormGap.MINOR_GAP);
  }

  @Override
  protected void updateGUI() {
    super.updateGUI();
    boolean isConsolidation2Selected = consolidation2CheckBox.isSelected();
    
    consolidationUnitsField.setVisible(isConsolidation2Selected);
    consolidationUnitsCaption.setVisible(isConsolidation2Selected);
    unlimitedCheckBox.setVisible(isConsolidation2Selected);
    
    // Expects a FormattedNumber under this key. For 1000 the field is locked and the unlimited box
    // is ticked. For 999 the field stays editable while the tab is usable, and the box is cleared.
    int units = ((FormattedNumber) getDPSectionModel().get("consolidationUnits")).intValue();
    consolidationUnitsField.setUsable(units < 1000 && isUsable());
    unlimitedCheckBox.setSelected(units == 1000);
  }
  
  @Override
  protected LNCheckBox[] getModuleCheckBoxes() {
    // Relabels the inherited consolidation checkbox as the first of two consolidation modules. Of
    // the eight boxes returned, consolidation2CheckBox directly follows the inherited
    // consolidation box and smartAccountingCheckBox comes last.
    getModuleConsolidationCheckBox().setText(UIText.DE("Konsolidierung 1"));
    return new LNCheckBox[] { 
        getModuleControllingCheckBox(), 
        getModuleConsolidationCheckBox(),
        consolidation2CheckBox, 
        getModuleGroupReportingCheckBox(), 
        getModuleEBalanceCheckBox(), 
        getModuleEricServiceCheckBox(),
        getModulePowerImportCheckBox(),
        smartAccountingCheckBox
    };
  }
  
  private void applyUnlimitedUnits() {
    // Unchecking does not restore an earlier count; it resets to 1, the field minimum. updateGUI
    // is then called directly so that the field's usability follows the new value.
    int units = unlimitedCheckBox.isSelected() ? 1000 : 1;
    getDPSectionModel().set("consolidationUnits", new FormattedNumber(units, 0, true));
    updateGUI();
  }
  
}
