/*
 * Lists the partner combinations held under "combinationList" in a one-column sheet and shows the
 * configurable editor for the selected one beside it. Picking a row in the sheet writes its index
 * to "selectedCombinationIndex", and the property listener then shows or hides the details. A
 * change to "combinationList" rebuilds the sheet, updates the title count and refreshes panel
 * visibility. The different-values checkbox callback copies the section's default values into the
 * selected combination, or clears them, and then fires "combinationList" so the sheet and title
 * follow. initDPSection must run before activate, because every model access goes through the
 * section model stored there.
 */
package com.calnolio.summa.client.sections.legalconsolidation.partneraccountconsolidation;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.LabelCell;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.summa.client.misc.configurablepanel.ConfigurablePanelProvider;
import com.calnolio.summa.client.sections.legalconsolidation.DeferredTaxesConfigurableContainerDependentAspect;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.ConsolidationConfigCombinationContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;

/**
 * Tab displaying a list of all partner combinations. The user can select single combinations and
 * edit their details in an editor next to the list.
 */
final class CombinationDetailsTab extends DPSectionTab {

  /**
   * Rows with different values set use a bold font, and the first row of a new block (a change of
   * the first consolidation unit) gets a gray border; the four formats cover each mix of those two
   * flags.
   */
  private final LNCellFormat defaultFormat = new LNCellFormat();
  private final LNCellFormat boldFormat = new LNCellFormat();
  private final LNCellFormat borderFormat = new LNCellFormat();
  private final LNCellFormat boldBorderFormat = new LNCellFormat();
  /**
   * Applied to column label cells from index 1 on whenever the sheet is rebuilt for a non-empty
   * list.
   */
  private final LNCellFormat columnLabelFormat = LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER.cloneFormat();

  private final LeftRightSplitPane splitPane = new LeftRightSplitPane();
  /**
   * Set in initDPSection and null until then, so the listeners and helpers below may only run
   * after that call.
   */
  private DPSectionModel sectionModel;
  /**
   * Visible exactly when no combination is selected; setDetailsVisible toggles it opposite to the
   * configurable panel.
   */
  private final LNLabel emptyLabel = new LNLabel(UIText.DE("Keine Details verfügbar."));
  private final Sheet sheet;
  private final SheetTable sheetTable;
  private final FormPanel detailPanel;

  private final ConfigurablePanelProvider panelProvider = new ConfigurablePanelProvider();

  private final LNTableSelectionListener selectionListener = new LNTableSelectionListener() {

    public void selectionWillChange(LNTableSelectionEvent event) throws SelectionVetoException {
      // nothing
    }

    public void selectionChanged(LNTableSelectionEvent event) {
      LNTableCell focusedCell = event.getNewSelection().getFocusedCell();
      // No focused cell, or only the placeholder row of an empty list, is stored as -1, the value
      // every reader treats as "nothing selected".
      if (focusedCell == null || getCombinations().isEmpty()) {
        sectionModel.set("selectedCombinationIndex", Integer.valueOf(-1));
        return;
      }
      // Writes only when the row differs from the stored index, so reselecting the same row (for
      // example via syncSelection) leaves the model untouched.
      Integer row = Integer.valueOf(focusedCell.getRow());

      if (!Util.equals(sectionModel.get("selectedCombinationIndex"), row)) {
        sectionModel.set("selectedCombinationIndex", row);
      }
    }
  };

  /**
   * Registered in activate for exactly the two keys handled here; any other property name reaching
   * it throws.
   */
  private final PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      if (Util.equals(evt.getPropertyName(), "combinationList")) {
        rebuildSheet();
        updateTitle();
        panelProvider.updateVisibility();
      } else if (Util.equals(evt.getPropertyName(), "selectedCombinationIndex")) {
        refreshDetails();
      } else {
        throw new IllegalArgumentException("snh - unexpected property : " + evt.getPropertyName());
      }
    }
  };

  /**
   * Supplies cell contents on demand from the current list, so it must agree with the one column
   * and the rows built by rebuildSheet and updateRows.
   */
  private CellFormula cellValueFormula = new CellFormula() {

    @Override
    public Object getValue(Cell cell) {
      if (!(cell instanceof LabelCell)) {
        // An empty list still has the single placeholder row added by updateRows, and this text
        // fills it.
        if (getCombinations().isEmpty()) {
          return UIText.DE("Keine Paarkombinationen vorhanden.");
        }
        ConsolidationConfigCombinationContainer comb =
          getCombinations().get(cell.getRowIndex());
        switch (cell.getColumnIndex()) {
        case 0:
          return comb.getName();
        default:
          // Only column 0 exists, so any other column index is rejected.
          throw new IllegalStateException("snh");
        }
      } else {
        switch (cell.getColumnIndex()) {
        case 0:
          return UIText.DE("Paarkombination");
        default:
          throw new IllegalStateException("snh");
        }
      }
    }

    // Returning false for every value keeps the sheet read-only; names are not edited here.
    public boolean setValue(Cell cell, Object value) {
      return false;
    }
  };

  /**
   * Called by DifferentValuesAspect after its checkbox is clicked, and it requires a selected
   * combination, since getSelectedContainer indexes the list with the stored index.
   */
  private final DifferentValuesAspect.DifferentValuesListener differenceListener =
    new DifferentValuesAspect.DifferentValuesListener() {

    @Override
    public void actionPerformed(boolean differentValuesEnabled) {
      ConsolidationConfigCombinationContainer selectedContainer = getSelectedContainer();
      if (differentValuesEnabled) {
        // user setting for threshold category
        FormattedNumber threshold =
          (FormattedNumber) sectionModel.get("defaultCriticalValue");
        // user settings for deferred taxes
        PercentageNumber taxPercentage =
          (PercentageNumber) sectionModel.get("taxRateValue");
        // Null defaults fall back to 0, 0.0 or a new empty container, so an enabled combination
        // never holds null values.
        ExtendedBookingDataDetailContainer debitTemplate =
          (ExtendedBookingDataDetailContainer) sectionModel.get("defaultDifferenceAccountOrDebit");
        ExtendedBookingDataDetailContainer creditTemplate =
          (ExtendedBookingDataDetailContainer) sectionModel.get("defaultDifferenceAccountCredit");

        // copy default values to this combination
        selectedContainer.setLimitValue(threshold != null ? threshold.longValue() : 0L);
        selectedContainer.setTaxRateValue(taxPercentage != null ? taxPercentage.doubleValue() : 0.0);
        selectedContainer.setTemplateDifferenceOrDebit(debitTemplate != null ?
                                                                              debitTemplate.createCopy() :
                                                                              new ExtendedBookingDataDetailContainer());
        selectedContainer.setTemplateDifferenceCredit(creditTemplate != null ?
                                                                              creditTemplate.createCopy() :
                                                                              new ExtendedBookingDataDetailContainer());
      } else {
        // Clearing all four values to null is what turns different values off for this
        // combination.
        selectedContainer.setLimitValue(null);
        selectedContainer.setTaxRateValue(null);
        selectedContainer.setTemplateDifferenceOrDebit(null);
        selectedContainer.setTemplateDifferenceCredit(null);
      }

      // Re-firing the list rebuilds the sheet so the row turns bold or plain, and also updates the
      // count in the tab title.
      sectionModel.firePropertyChange("combinationList");
      panelProvider.updateVisibility();
    }
  };

  /**
   * The title starts empty; updateTitle sets the real one when the tab is activated.
   */
  CombinationDetailsTab() {
    super(Text.NIL, true);
    sheet = new Sheet();
    sheetTable = new SheetTable(sheet);
    detailPanel = new FormPanel(true);

    borderFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
    boldBorderFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
    boldFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
    boldBorderFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
  }

  /**
   * Installs the cell formula and keeps the section model that every later call reads from.
   */
  @Override
  protected void initDPSection(DPSection section) {
    sheet.setFormula(cellValueFormula);
    sectionModel = section.getDPSectionModel();

    panelProvider.initDPSection(section.getDPSectionModel(),
                                (ClarkAppFrameViewConfig) section.getDetailPanelContext().getAppFrameViewConfig(),
                                UIText.DE("Buchen:"));
  }

  /**
   * Listeners are attached before loading, so a change fired during loading is already handled.
   */
  @Override
  protected void activate() {
    sectionModel.getPropertyChangeFacade().addPropertyChangeListener("combinationList",
                                                                     propertyChangeListener);
    sectionModel.getPropertyChangeFacade().addPropertyChangeListener("selectedCombinationIndex",
                                                                     propertyChangeListener);
    sheetTable.getSelectionModel().addSelectionListener(selectionListener);
    panelProvider.activate();

    // Explicitly load the model here
    rebuildSheet();
    // Rows must exist before syncSelection selects one; if that selection calls back into
    // selectionChanged, the index is unchanged and nothing is written.
    refreshDetails();
    syncSelection();
    updateTitle();
  }

  /**
   * Removes exactly what activate added, so no updates arrive while the tab is inactive.
   */
  @Override
  protected void deactivate() {
    sectionModel.getPropertyChangeFacade().removePropertyChangeListener("combinationList",
                                                                        propertyChangeListener);
    sectionModel.getPropertyChangeFacade().removePropertyChangeListener("selectedCombinationIndex",
                                                                        propertyChangeListener);
    sheetTable.getSelectionModel().removeSelectionListener(selectionListener);
    panelProvider.deactivate();
  }

  @Override
  protected void initUI() {
    sheetTable.setOpaque(false);
    sheetTable.getSelectionModel().setSelectionPolicy(1);

    // Each aspect gets the same property keys, so they all read the list and selected index from
    // the shared section model.
    panelProvider.addAspect(DifferentValuesAspect.create("combinationList", "selectedCombinationIndex",
        differenceListener));

    panelProvider.addAspect(CombinationLimitAspect.create("combinationList",
        "selectedCombinationIndex"));

    panelProvider.addAspect(DeferredTaxesConfigurableContainerDependentAspect.create("combinationList",
        "selectedCombinationIndex", "consolidationMainType", "useDeferredTaxes"));

    panelProvider.addAspect(DifferenceAccountEditorAspect.create("combinationList",
        "selectedCombinationIndex", "consolidationMainType"));

    // combination list box
    FormPanel treeBoxPanel =
      new FormPanel(UIText.DE("Abweichende Werte je Paarkombination"), true);

    FormLayout treeBoxLayout = FormLayout.createDefault(treeBoxPanel);

    treeBoxLayout.add(0, 0, sheetTable, FormLayout.BOTH_FILL);
    treeBoxLayout.addColumnToFillIfSpaceAvailable(0);

    // details box
    FormLayout detailsLayout = FormLayout.createDefault(detailPanel);

    // Row 0 holds the placeholder label and row 1 the aspect panel; row 0 fills spare space and
    // may be crunched, so the placeholder can shrink when the panel needs room.
    detailsLayout.add(0, 0, emptyLabel, FormLayout.CENTER);
    detailsLayout.add(0, 1, panelProvider.getPanel());

    // add components to split pane
    splitPane.setLeftComponent(treeBoxPanel);
    splitPane.setRightComponent(detailPanel);

    detailsLayout.addColumnToFillIfSpaceAvailable(0);
    detailsLayout.addRowToFillIfSpaceAvailable(0);
    detailsLayout.setRowToCrunchIfNecessary(0, 0);

    getFormLayout().add(0, 0, splitPane, FormLayout.BOTH_FILL);
    getFormLayout().addRowToFillIfSpaceAvailable(splitPane);
    getFormLayout().addColumnToFillIfSpaceAvailable(splitPane);
  }

  /**
   * Example: three combinations with different values set give the title "Abweichende Werte (3)";
   * with none, only the plain title is shown.
   */
  private void updateTitle() {
    UIText title = UIText.DE("Abweichende Werte");
    long count = countDifferentValues();
    if (count > 0) {
      // show the number of combinations with different values in the title
      title =
        UIText.textGlobal("%1 (%2)").param("%1", title).param("%2", count).build();
    }
    setTitle(title);
  }

  private void clearDetails() {
    detailPanel.setTitle(Text.NIL);
    setDetailsVisible(false);
  }

  private void showDetails(ConsolidationConfigCombinationContainer selectedCombination) {
    detailPanel.setTitle(UIText.textDE("Details zur Paarkombination '%1'")
                                                                          .param("%1",
                                                                              Text.safeValueOf(selectedCombination.getName()))
                                                                          .build());
    setDetailsVisible(true);
  }

  private void setDetailsVisible(boolean show) {
    emptyLabel.setVisible(!show);
    panelProvider.setShow(show);
  }

  /**
   * Counts combinations whose isDifferentValuesSet is true; an empty list returns 0 straight away.
   */
  private long countDifferentValues() {

    if (getCombinations().isEmpty()) {
      return 0;
    }

    int count = 0;
    for (ConsolidationConfigCombinationContainer row : getCombinations()) {
      if (row.isDifferentValuesSet()) {
        count++;
      }
    }
    return count;
  }

  private List<ConsolidationConfigCombinationContainer> getCombinations() {
    return (List<ConsolidationConfigCombinationContainer>) sectionModel.get("combinationList");
  }

  /**
   * Column labels are added only for a non-empty list, so the placeholder row appears without a
   * header.
   */
  private void rebuildSheet() {
    sheet.clear();

    if (getCombinations().isEmpty()) {
      // add one column without title
      sheet.addColumn().setColumnAdjustingWeight(1.0);
    } else {
      // add columns with titles
      sheet.addColumn().setColumnAdjustingWeight(1.0);

      ColumnLabels columnLabels = sheet.addColumnLabels();
      for (int i = 1; i < columnLabels.getLabelCellCount(); i++) {
        columnLabels.getLabelCell(i).setFormat(columnLabelFormat);
      }
    }

    updateRows();
  }

  /**
   * Rows are removed and rebuilt only when the list size differs from the current row count, so
   * formats computed here stay as they are when the size is unchanged; fireSheetChanged still
   * makes the sheet re-read the values through the formula.
   */
  private void updateRows() {
    List<ConsolidationConfigCombinationContainer> combinations = getCombinations();

    if (combinations.size() != sheet.getRowCount()) {
      // combination list has changed, update all rows
      sheet.removeAllRows();

      if (combinations.isEmpty()) {
        sheet.addRow();
      } else {
        for (int rowIndex = 0; rowIndex < combinations.size(); rowIndex++) {
          ConsolidationConfigCombinationContainer combination = combinations.get(rowIndex);

          // A row starts a block when its first consolidation unit's object ID differs from the
          // previous row's. Example: units A, A, B give a border only on the third row, and it is
          // bold if that combination has different values set.
          sheet.addRow()
                        .setFormat(selectRowFormat(rowIndex > 0 &&
                                                       combination.getConsolidationUnit1().getObjectID() != combinations.get(rowIndex -
                                                           1).getConsolidationUnit1().getObjectID(),
                                                   combination.isDifferentValuesSet()));
        }
      }
    }
    sheet.fireSheetChanged();
  }

  /**
   * blockStart picks a border format and activated picks bold: true,true is boldBorder, true,false
   * is border, false,true is bold, and false,false is default.
   */
  private LNCellFormat selectRowFormat(boolean blockStart, boolean activated) {
    return blockStart ? activated ? boldBorderFormat : borderFormat : activated ? boldFormat
                                                                               : defaultFormat;
  }


  /**
   * The stored index must be a valid list position; -1 or an out-of-range value makes the list
   * lookup throw, so callers check for -1 first.
   */
  private ConsolidationConfigCombinationContainer getSelectedContainer() {
    int selectedIndex = ((Integer) sectionModel.get("selectedCombinationIndex")).intValue();

    return getCombinations().get(selectedIndex);
  }

  /**
   * -1 is the "nothing selected" value written by the selection listener.
   */
  private void refreshDetails() {
    if (Util.equals(sectionModel.get("selectedCombinationIndex"), Integer.valueOf(-1))) {
      clearDetails();
    } else {
      showDetails(getSelectedContainer());
    }
  }

  /**
   * Pushes the model's stored index into the table selection, which activate needs so the sheet
   * matches a selection made before the tab was last shown.
   */
  private void syncSelection() {
    int index = ((Integer) sectionModel.get("selectedCombinationIndex")).intValue();
    if (index < 0) {
      sheetTable.getSelectionModel().clearSelection(true);
    } else {
      sheetTable.getSelectionModel().setSelection(new LNTableSelection(index, 0),
                                                  true,
                                                  true);
    }

  }
}
