/*
 * Edits a parser configuration through tabs that change with the type chosen in the type panel.
 * The type tab is added once in the constructor and stays. updateTabs shows the general, company,
 * row and column panels for type 1, only the options panel for type 4, and only the cost-center
 * panel for any other type. Loading a context fills every panel through one shared SEPContext and
 * then rebuilds the tabs. Saving and validation touch only the panels of the selected type.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParserAssignmentTableContextSource;
import com.calnolio.summa.parser.util.assignmenttable.AbstractTabbedParserConfigPanel;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import java.awt.Component;

import javax.swing.FocusManager;

import ln.base_data.i18n.UIText;

class SEPTabbedConfigPanel extends AbstractTabbedParserConfigPanel {
  private final ExcelFormatPanel typePanel;
  private final SheetImportPanel generalPanel;
  private final TransactionSettingsPanel companyPanel;
  private final SEPCostCenterPanel costCenterPanel;
  /**
   * Field initializers run after super(...) returns, so passing this here gives the panel an
   * already constructed tab container.
   */
  private final CurrencyWidgets columnPanel = new CurrencyWidgets(this);
  private final SEPRowPanel rowPanel = new SEPRowPanel();
  private final ImportSettingsPanel optionsPanel = new ImportSettingsPanel(this);

  /**
   * Every panel must exist before the last call, because loading the context touches all seven
   * panels and updateTabs adds or removes them.
   */
  SEPTabbedConfigPanel(DetailPanelContext detailContext) {
    super(detailContext);
    this.generalPanel = new SheetImportPanel(this);
    this.companyPanel = new TransactionSettingsPanel(this);
    this.costCenterPanel = new SEPCostCenterPanel();
    this.typePanel = new ExcelFormatPanel(getUIContext(), this);

    addTypeTab();
    // Loading a context built from null also runs updateTabs, so the first visible tabs already
    // match the type that context yields.
    this.setSuSaParserAssignmentTableContext(null, SuSaParserAssignmentTableContextSource.DATABASE);
  }

  @Override
  public boolean validateProperties() {
    // Checks stop at the first invalid panel. For types other than 1 and 4 nothing is checked and
    // the method returns true.
    if (typePanel.getSelectedType() == 1) {
      if (!generalPanel.isInputValid()) {
        return false;
      }
      if (!companyPanel.isInputValid()) {
        return false;
      }
      if (!columnPanel.isInputValid()) {
        return false;
      }
      if (!rowPanel.isInputValid(this)) {
        return false;
      }
    }
    else if (typePanel.getSelectedType() == 4) {
      if (!optionsPanel.isInputValid()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public SuSaParserAssignmentTableContext getSuSaParserAssignmentTableContext() {
    // The type is written first for every type, so a later load can restore the selection before
    // the other panels read their values.
    SEPContext summaXltContext = new SEPContext();
    typePanel.writeToContext(summaXltContext);
    if (typePanel.getSelectedType() == 1) {
      generalPanel.saveTo(summaXltContext);
      companyPanel.writeToContext(summaXltContext);
      columnPanel.saveTo(summaXltContext);
      rowPanel.storeSettings(summaXltContext);
    }
    else if (typePanel.getSelectedType() == 4) {
      optionsPanel.saveTo(summaXltContext);
    }
    else {
      // Any type other than 1 and 4 stores only the cost-center settings.
      costCenterPanel.storeSettings(summaXltContext);
    }
    return summaXltContext.toAssignmentTableContext();
  }

  @Override
  public void setSuSaParserAssignmentTableContext(SuSaParserAssignmentTableContext tableContext, SuSaParserAssignmentTableContextSource source) {
    // Every panel loads, whatever the type, so switching the type later shows values from the same
    // context and not empty fields.
    SEPContext summaXltContext = new SEPContext(tableContext);
    this.typePanel.readFromContext(summaXltContext);
    this.generalPanel.loadFrom(summaXltContext);
    this.companyPanel.readFromContext(summaXltContext);
    this.columnPanel.loadFrom(summaXltContext);
    this.rowPanel.loadSettings(summaXltContext);
    this.optionsPanel.loadFrom(summaXltContext);
    this.costCenterPanel.loadSettings(summaXltContext);

    updateTabs();
  }

  void updateTabs() {
    // Adding and removing tabs can move keyboard focus, so the current focus owner is saved here
    // and asked for focus again at the end.
    Component owner = FocusManager.getCurrentManager().getFocusOwner();

    if (typePanel.getSelectedType() == 1) {
      // Each add is guarded by indexOfTab, so repeated calls never create duplicate tabs. The
      // order of the adds sets the tab order after the type tab.
      if (indexOfTab(generalPanel) == -1) {
        addTab(generalPanel, UIText.DE("Allgemein"));
      }
      if (indexOfTab(companyPanel) == -1) {
        addTab(companyPanel, UIText.DE("Buchungskreis, -periode und -währung"));
      }
      if (indexOfTab(rowPanel) == -1) {
        addTab(rowPanel, UIText.DE("Zeilen"));
      }
      if (indexOfTab(columnPanel) == -1) {
        addTab(columnPanel, UIText.DE("Spalten"));
      }
      if (indexOfTab(costCenterPanel) != -1) {
        removeTab(costCenterPanel);
      }
      if (indexOfTab(optionsPanel) != -1) {
        removeTab(optionsPanel);
      }
    }
    else if (typePanel.getSelectedType() == 4) {
      if (indexOfTab(optionsPanel) == -1) {
        addTab(optionsPanel, UIText.DE("Optionen"));
      }
      if (indexOfTab(generalPanel) != -1) {
        removeTab(generalPanel);
      }
      if (indexOfTab(companyPanel) != -1) {
        removeTab(companyPanel);
      }
      if (indexOfTab(costCenterPanel) != -1) {
        removeTab(costCenterPanel);
      }
      if (indexOfTab(rowPanel) != -1) {
        removeTab(rowPanel);
      }
      if (indexOfTab(columnPanel) != -1) {
        removeTab(columnPanel);
      }
    }
    else {
      if (indexOfTab(costCenterPanel) == -1) {
        // The cost-center panel uses the same tab title as the general panel. Only one of the two
        // is ever present.
        addTab(costCenterPanel, UIText.DE("Allgemein"));
      }
      if (indexOfTab(generalPanel) != -1) {
        removeTab(generalPanel);
      }
      if (indexOfTab(companyPanel) != -1) {
        removeTab(companyPanel);
      }
      if (indexOfTab(rowPanel) != -1) {
        removeTab(rowPanel);
      }
      if (indexOfTab(columnPanel) != -1) {
        removeTab(columnPanel);
      }
      if (indexOfTab(optionsPanel) != -1) {
        removeTab(optionsPanel);
      }
    }

    if (owner != null) {
      owner.requestFocus();
    }
  }

  private void addTypeTab() {
    addTab(typePanel, UIText.DE("Typ"));
  }
}
