/*
 * Swing detail panel for partner account consolidation. It shows a tree table of entries for the
 * consolidation combination selected in the section model, together with fields for a display
 * threshold, a deferred-tax rate and a quota, and a toolbar for row editing, difference
 * elimination, printing and export. Edits in the fields are written into the selected combination,
 * then `sectionModel.recalculate()` runs and the tree model is told to reset entirely. The
 * constructor builds the layout, and `initializeContents` must run before the tree table has any
 * model. After that, the section drives the panel through `activate`, `deactivate`,
 * `setCombination` and `refresh`. Most widgets are shown only while the section model reports a
 * valid node selection.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.excel.export.ExcelExportObject;
import com.calnolio.lisa.excel.export.LNTreeTableExcelExportTree;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.useraction.LisaUserActions;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.util.print.AbstractAppFrameViewConfigScalablePrintHandler;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.util.print.ScalablePrintHandler;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNKeyStrokeManager;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.lisa.widgets.treetable.LNExpandedNodesController;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionListener;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionalColumnController;
import com.calnolio.summa.client.sections.journal.tooltipperioddata.TooltipDataChangedCallback;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;
import com.calnolio.summa.shared.container.businessevent.tooltipperioddata.TooltipPeriodDataHolder;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.Tuple;

/**
 * Implements `Usable.Callback` so that `shouldSetUsable` decides which child widgets follow a
 * change of the panel's usable state, and `setUsable` can update dependent state afterwards.
 */
final class PartnerAccountConsolidationDetailPanel extends FormPanel implements Usable.Callback {
  private final ScalablePrintHandler printHandler;
  /**
   * Passed to the print handler as its printer options namespace.
   */
  private static final String PRINTING_KEY_NAME = "PartnerAccountConsolidationBEDPSectionDetailPanelPrintingKey";


  private final LNButton printButton;

  private final LNButton addRowButton;
  private final LNButton removeRowButton;
  private final LNButton differenceEliminationButton;

  /**
   * Both column controllers are created with `USABLE_DEPENDENT` visibility and are updated again
   * after every usable, visibility or button change.
   */
  private final OptionalColumnController legalEntityPartnerColumnController;
  private final OptionalColumnController transactionTypeColumnController;

  private final LNCheckBox quoteConsolidationCheckBox;
  private final PercentageNumberField quoteField;
  private final PercentageNumberField taxRateField;

  private final FormattedNumberField limitField;
  private final LNLabel limitLabel;
  private final LNLabel taxRateLabel;

  private final LNLabel noDetailsLabel;

  private final LNTreeTable treeTable;

  private final PartnerAccountConsolidationTreeModel treeModel;
  private final PartnerAccountConsolidationEntryFormatModel formatModel;

  /**
   * Wraps the section's `DPSectionModel` and holds the selected combination, which the listeners
   * below read and modify.
   */
  private final PartnerAccountConsolidationSelection sectionModel;
  private final DPSectionModel dpSectionModel;


  /**
   * @param section Section providing the detail panel section model.
   */
  PartnerAccountConsolidationDetailPanel(final PartnerAccountConsolidationBEDPSection section) {
    // Starts without a title; `applyCombination` sets the title to the combination name, or back
    // to `Text.NIL` when the combination becomes null.
    super(Text.NIL, true);

    this.printButton = LNButton.createToolbarButton(Text.NIL, Symbol.PRINT_16, UIText.DE("Drucken"));

    this.addRowButton =
        LNButton.createToolbarButton(Text.NIL, Symbol.ROW_ADD_16, UIText.DE("Zeile hinzufügen"));
    this.removeRowButton =
        LNButton.createToolbarButton(Text.NIL, Symbol.ROW_DELETE_16, UIText.DE("Zeile entfernen"));
    // The tooltip joins the action label with the bracketed text of `LNKeyStroke.CALCULATOR`, the
    // same keystroke that `buildLayout` registers as accelerator for this button.
    this.differenceEliminationButton =
        LNButton.createToolbarButton(Text.NIL,
            Symbol.DIFFERENCE_ELIMINATION_16,
            UIText
                .textGlobal("%1 %2")
                .param("%1", UIText.DE("Differenz auflösen"))
                .param("%2", LNKeyStroke.CALCULATOR.getTextInBrackets())
                .build());

    this.legalEntityPartnerColumnController =
        OptionalColumnController
            .createOptionalLegalEntityPartnerColumnController(OptionalColumnController.Visibility.USABLE_DEPENDENT);

    this.transactionTypeColumnController =
        OptionalColumnController
            .createOptionalTransactionTypeColumnController(OptionalColumnController.Visibility.USABLE_DEPENDENT);

    this.quoteConsolidationCheckBox =
        new LNCheckBox(UIText.DE("Quotale Konsolidierung"));

    // The quota field starts at 0.5, shows 7 digits and accepts values from 1E-7 up to 1.0, so a
    // quota of zero cannot be entered.
    this.quoteField =
        new PercentageNumberField(new PercentageNumber(0.5d, 7, false), 1E-7, 1.0d);
    // The tax rate is limited to the range 0.0 to 1.0 and shown with 4 digits.
    this.taxRateField =
        new PercentageNumberField(new PercentageNumber(0.0d, 4, true), 0.0d, 1.0d);

    // The threshold accepts any non-negative value; the property listener stores it in the
    // combination as a `Long`.
    this.limitField = new FormattedNumberField((double) 0, Double.MAX_VALUE);
    this.limitLabel = LNLabel.createCaption(UIText.DE("Schwellenwert für die Anzeige:"));
    this.noDetailsLabel = new LNLabel(UIText.DE("Keine Details verfügbar."));
    this.taxRateLabel = LNLabel.createCaption(UIText.DE("Latente Steuern:"));

    this.treeTable = new LNTreeTable();

    // `sectionModel` must exist before the tree and format models, which both take it.
    // `tooltipDataCallback` is already set here, because Java runs field initializers before the
    // rest of the constructor body.
    this.sectionModel = new PartnerAccountConsolidationSelection(section.getDPSectionModel());
    this.treeModel = new PartnerAccountConsolidationTreeModel(sectionModel, tooltipDataCallback);
    this.formatModel = new PartnerAccountConsolidationEntryFormatModel(sectionModel, section.getDPSectionModel());
    this.printHandler = new PartnerAccountConsolidationPrintHandler(PRINTING_KEY_NAME, sectionModel.getClarkAppFrameViewConfig());
    this.dpSectionModel = section.getDPSectionModel();

    // Runs last because it registers listeners on the fields and on `dpSectionModel`, so all of
    // these must already be assigned.
    buildLayout();
  }

  /**
   * After the base class has changed the children, the column controllers and buttons are
   * refreshed. `updateButtonStates` reads `treeTable.isUsable()`, so it must run after
   * `super.setUsable`. The tree is only reset when a combination is selected.
   */
  @Override
  public void setUsable(boolean usable) {
    super.setUsable(usable);
    legalEntityPartnerColumnController.update();
    transactionTypeColumnController.update();

    if (sectionModel.getSelectedCombination() != null) {
      treeModel.fireTreeTableTotalReset();
    }
    refreshButtons();
  }

  /**
   * The print button always returns true. The two column buttons return true only on a recursive
   * call whose column type is removable. Every other widget simply follows the `recursive` flag.
   */
  @Override
  public boolean shouldSetUsable(Usable usable, boolean recursive) {
    if (usable == printButton) {
      return true;
    } else if (usable == transactionTypeColumnController.getButton()) {
      return recursive && transactionTypeColumnController.isColumnTypeRemoveable();
    } else if (usable == legalEntityPartnerColumnController.getButton()) {
      return recursive && legalEntityPartnerColumnController.isColumnTypeRemoveable();
    }

    return recursive;
  }

  /**
   * The check box and the quota field share layout row 2, so the check box height is matched to
   * the field again after scaling, as `buildLayout` does once with the field's preferred height.
   */
  @Override
  public void uiScaleContextChanged(UIScaleContext uiScaleContext) {
    super.uiScaleContextChanged(uiScaleContext);

    quoteConsolidationCheckBox.setMinimumHeightLike(quoteField);
  }

  /**
   * Updates the tree state and its model.
   */
  void activate() {
    updateVisibility();
    refreshButtons();
    formatModel.updateEditors();
    treeModel.activate();
  }

  /**
   * Deactivates the tree model.
   */
  void deactivate() {
    treeModel.deactivate();
  }

  /**
   * Initializes the optional column controllers, applies the first combination and prepares the
   * models of the tree table.
   */
  void initializeContents() {
    // Both controllers receive the tree model in two argument positions and this panel as the last
    // argument.
    legalEntityPartnerColumnController.init(sectionModel, treeModel, treeModel, this);
    transactionTypeColumnController.init(sectionModel, treeModel, treeModel, this);

    // The expanded nodes controller is attached before the model is given to the tree table.
    treeModel.setExpandedNodesController(new LNExpandedNodesController(treeTable));

    final List<ConsolidationBECombinationContainer> combinations = sectionModel.getCombinations();
    // When there are no combinations, nothing is applied: the title stays empty and
    // `updateVisibility` is not reached through `applyCombination`.
    if (!combinations.isEmpty()) {
      applyCombination(combinations.get(0));
    }

    // The models are installed only after the first combination has been applied, so the tree
    // table starts out with that combination's data.
    treeTable.setModel(treeModel);
    treeTable.setControlModel(treeModel);
    treeTable.setFormatModel(formatModel);
    treeTable.expandAll();
  }

  /**
   * Tells the section model which combination is active and refreshes the tree and possibly the
   * button states.
   */
  void setCombination(final ConsolidationBECombinationContainer combination) {
    // `applyCombination` resets the tree only if the combination changed. The reload and expansion
    // below happen only for a valid node selection, while the buttons are refreshed in every case.
    applyCombination(combination);

    if (sectionModel.isValidNodeSelected()) {
      treeModel.reload();
      treeTable.expandAll();
    }

    refreshButtons();
  }

  void clearCache() {
    sectionModel.clearPeriodCache();
  }

  void setDecimalDigits(final int decimalDigits) {
    sectionModel.setDecimalDigits(decimalDigits);
  }

  /**
   * Refreshes tree and possibly the button and field states.
   */
  void refresh() {
    // Ends with `applyTaxRate`, which does nothing when the selected combination is null or
    // deferred tax is disabled.
    transactionTypeColumnController.update();
    legalEntityPartnerColumnController.update();
    treeModel.fireTreeTableTotalReset();
    refreshButtons();
    updateTaxRateVisibility();
    applyTaxRate(sectionModel.getSelectedCombination());
  }

  /**
   * Updates the visibility of the taxRate field and label
   */
  private void updateTaxRateVisibility() {
    // Both conditions must hold. For example, with deferred tax enabled but no valid node
    // selected, the tax rate field and label stay hidden.
    final boolean accessible = sectionModel.isValidNodeSelected() && sectionModel.isDeferredTaxEnabled();
    taxRateField.setVisible(accessible);
    taxRateLabel.setVisible(accessible);
  }

  private void buildLayout() {
    // Layout rows: 0 is the threshold, 1 the tax rate, 2 the quota check box and field, and 3 the
    // toolbar. Row 4 holds both the "no details" label and the tree panel in the same two-column
    // cell, and `updateVisibility` shows exactly one of them.
    treeTable.setRootVisible(false);
    treeTable.setMinimumSize(new Dimension(0, 0));
    // Every selection change in the tree recomputes the enabled state of the row and difference
    // buttons.
    treeTable.getSelectionModel().addSelectionListener(selectionListener);

    LNKeyStrokeManager.addKeyAccelerator(differenceEliminationButton, LNKeyStroke.CALCULATOR,
        toolbarActionListener);

    quoteConsolidationCheckBox.setSelected(false);
    quoteConsolidationCheckBox.setMinimumSize(new Dimension(10, quoteField.getPreferredSize().height));

    quoteField.setVisible(false);
    quoteField.setMinimumSize(new Dimension(100, 0));
    
    limitField.setMinimumSize(new Dimension(100, 0));

    printButton.addActionListener(toolbarActionListener);
    addRowButton.addActionListener(toolbarActionListener);
    removeRowButton.addActionListener(toolbarActionListener);
    differenceEliminationButton.addActionListener(toolbarActionListener);
    quoteConsolidationCheckBox.addActionListener(toolbarActionListener);

    // All four value fields, plus the section's `transactionCurrency` property, feed one listener
    // that tells them apart by event source or property name.
    limitField.addPropertyChangeListener("value", propertyChangeListener);
    dpSectionModel.getPropertyChangeFacade().addPropertyChangeListener("transactionCurrency", propertyChangeListener);
    quoteField.addPropertyChangeListener("value", propertyChangeListener);
    taxRateField.addPropertyChangeListener("value", propertyChangeListener);
    
    final InnerFormPanel form = new InnerFormPanel();
    final HorizontalFormFlowLayout buttons = HorizontalFormFlowLayout.createForToolBarButtons(form);
    buttons.addColumn(printButton);
    buttons.addColumn(addRowButton);
    buttons.addColumn(removeRowButton);
    buttons.addColumn(differenceEliminationButton);
    buttons.addColumn(legalEntityPartnerColumnController.getButton());
    buttons.addColumn(transactionTypeColumnController.getButton());

    final InnerFormPanel treeTablePanel = new InnerFormPanel();
    treeTablePanel.setBackground(Color.white);

    final FormLayout treePanel = FormLayout.createEmbeddedDefault(treeTablePanel);
    treePanel.add(0, 0, treeTable, FormLayout.HORIZONTAL_FILL);
    // Column 0 of the inner tree panel takes spare width, and its row may shrink down to zero
    // height when space is short.
    treePanel.addColumnToFillIfSpaceAvailable(0);
    treePanel.setRowToCrunchIfNecessary(0, 0);
  
    add(0, 0, limitLabel, FormLayout.LABEL_WEST);
    add(1, 0, limitField, FormLayout.WEST);
    add(0, 1, taxRateLabel, FormLayout.LABEL_WEST);
    add(1, 1, taxRateField, FormLayout.WEST);
    add(0, 2, quoteConsolidationCheckBox, FormLayout.WEST);
    add(1, 2, quoteField, FormLayout.WEST);
    add(0, 3, form, FormLayout.HORIZONTAL_FILL);
    add(0, 4, 2, 1, noDetailsLabel, FormLayout.CENTER);
    add(0, 4, 2, 1, treeTablePanel, FormLayout.BOTH_FILL);
    // Column 1 and row 4 take the remaining space, so the tree area grows with the panel.
    addColToFillIfSpaceAvailable(1);
    addRowToFillIfSpaceAvailable(4);
    setRowToCrunchIfNecessary(4, 0);
  }

  /**
   * Call back on button clicks. Handle the button actions
   */
  private final ActionListener toolbarActionListener = new ActionListener() {
    @Override
    public void actionPerformed(final ActionEvent event) {
      // The selection is read once and passed to whichever tree model operation the clicked button
      // requests.
      final LNTreeTableSelection selection =
          treeTable.getSelectionModel().getSelection();

      if (event.getSource().equals(addRowButton)) {
        treeModel.addRow(selection);
      } else if (event.getSource().equals(removeRowButton)) {
        treeModel.removeRow(selection);
      } else if (event.getSource().equals(differenceEliminationButton)) {
        treeModel.eliminateDifference(selection);
      } else if (event.getSource().equals(printButton)) {
        // The print button opens a popup, anchored just below the button, with print,
        // save-as-graphic, copy-to-clipboard and Excel export actions. All of them use the same
        // print handler or tree export.
        final UserActionList uas = new UserActionList();
        uas.add(new LisaUserActions.PrintUserAction(sectionModel.getDetailPanelContext(), printHandler, null));
        uas.addSeparator();
        uas.add(new LisaUserActions.SaveAsGraphicUserAction(sectionModel.getDetailPanelContext(), printHandler));
        uas.add(new LisaUserActions.CopyGraphicToClipboardUserAction(sectionModel.getDetailPanelContext(), printHandler));
        uas.addSeparator();
        uas.add(new LisaUserActions.ExportToExcelUserAction(sectionModel.getDetailPanelContext(), createExportObject()));
        PopupManager.showPopup(uas, printButton, 0, printButton.getHeight(), false);
      } else if (event.getSource() == quoteConsolidationCheckBox) {

        // new consolidation mode
        double newQuote;
        // The quota field is shown or hidden before the validity check, so it follows the check
        // box even when no valid node is selected. In that case the combination is left untouched.
        if (quoteConsolidationCheckBox.isSelected()) {
          quoteField.setVisible(true);
          if (!sectionModel.isValidNodeSelected()) {
            return;
          }

          // fix the new quote to 0.5 if we switched to the other mode
          newQuote = 0.5d;

          // automatically update the GUI
          quoteField.setValue(new PercentageNumber(newQuote, 7, false));

          // recalculate
          treeModel.applyQuote(1.0d, newQuote);
          // When the box is checked, amounts are converted from a full quota of 1.0 to the fixed
          // 0.5 before recalculating.
          sectionModel.recalculate();

          // force full tree refresh
          treeModel.fireTreeTableTotalReset();
        } else {
          quoteField.setVisible(false);
          if (!sectionModel.isValidNodeSelected()) {
            return;
          }

          // quote consolidation was turned off, set the quota to 1.0
          newQuote = sectionModel.getSelectedCombination().getQuote();

          // recalculate
          treeModel.applyQuote(newQuote / 1.0d, 1.0d);
          // When the box is unchecked, amounts are converted from the combination's stored quota
          // back to 1.0. For example, a stored quota of 0.5 gives `applyQuote(0.5, 1.0)`.
          sectionModel.recalculate();

          // force full tree refresh
          treeModel.fireTreeTableTotalReset();
        }
      } else
        throw new IllegalStateException("snh");
    }
  };

  /**
   * Reacts on changes of the quote, the limit, the tax rate and the transaction currency.
   */
  private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
    @Override
    public void propertyChange(final PropertyChangeEvent event) {
      // Without a valid node selection, every field change is ignored and the combination is not
      // modified.
      if (!sectionModel.isValidNodeSelected()) {
        return;
      }

      // update the quota after the change
      if (event.getSource() == quoteField) {
        // Recalculation happens only when the field value differs from the combination's stored
        // quota, so setting the same value again causes no reset.
        final double newQuote = ((PercentageNumber) quoteField.getValue()).doubleValue();
        final double oldQuote = sectionModel.getSelectedCombination().getQuote();
        if (oldQuote != newQuote) {
          treeModel.applyQuote(oldQuote, newQuote);
          sectionModel.recalculate();

          // force full tree refresh
          treeModel.fireTreeTableTotalReset();
        }
      }
      // update the limit value after the change
      else if (event.getSource() == limitField || event.getPropertyName().equals("transactionCurrency")) {
        final Long newLimitValue = limitField.getFormattedNumber().longValue();
        // The comparison uses `Long.equals`, so a stored null threshold always counts as
        // different, and the field value is then written.
        if (!newLimitValue.equals(sectionModel.getSelectedCombination().getLimitValue())) {
          sectionModel.getSelectedCombination().setLimitValue(newLimitValue);
          sectionModel.recalculate();

          // force full tree refresh
          treeModel.fireTreeTableTotalReset();
        }
      } else if (event.getSource() == taxRateField) {
        final double newTaxRateValue = taxRateField.getPercentageNumber().doubleValue();
        // A missing tax rate counts as 0.0. Entering 0 for a combination with no stored rate
        // therefore triggers no recalculation and leaves the stored value null.
        final double oldTaxRateValue = sectionModel.getSelectedCombination().getTaxRateValue() == null ? 0.0d : sectionModel.getSelectedCombination().getTaxRateValue();
        if (newTaxRateValue != oldTaxRateValue) {
          sectionModel.getSelectedCombination().setTaxRateValue(newTaxRateValue);
          sectionModel.recalculate();
          treeModel.fireTreeTableTotalReset();
        }
      } else
      throw new IllegalStateException("snh - unknown event source:" + event.getSource());
    }
  };

  /**
   * Listener to react when a user selects a different tree entry.
   */
  private LNTreeTableSelectionListener selectionListener = new LNTreeTableSelectionListener() {
    // The listener never vetoes a selection change; it only reacts after the change has happened.
    @Override
    public void selectionWillChange(final LNTreeTableSelectionEvent e) throws SelectionVetoException {}

    @Override
    public void selectionChanged(final LNTreeTableSelectionEvent e) {
      updateButtonStates();
    }
  };
  
  /**
   * Callback, that a tooltip data has changed which should also trigger a total refresh.
   */
  private TooltipDataChangedCallback tooltipDataCallback = new TooltipDataChangedCallback() {
    @Override
    public void cellTooltipChanged(List<Tuple<TooltipPeriodDataHolder, Period>> changedData) {
      // An empty change list is ignored. Any change leads to a full recalculation and tree reset.
      if (!changedData.isEmpty()) {
        sectionModel.recalculate();
        // force full tree refresh
        treeModel.fireTreeTableTotalReset();
      }
    }
  };

  /**
   * Updates model and text field, refreshes the button states if necessary.
   * 
   * @param combination the combination to show, may be null
   */
  private void applyCombination(final ConsolidationBECombinationContainer combination) {
    // `update` reports whether the combination changed, and visibility is refreshed either way. An
    // unchanged combination leaves the title and the fields as they are.
    final boolean differentCombination = sectionModel.update(combination);
    updateVisibility();

    // Switching to a null combination only clears the title; the threshold, quota and tax fields
    // keep their previous values.
    if (differentCombination && combination == null) {
      setTitle(Text.NIL);
    } else if (differentCombination) {
      // force full tree refresh
      treeModel.fireTreeTableTotalReset();

      final Text title = Text.safeValueOf(combination.getName());
      setTitle(title);

      // The number of decimal digits comes from the `transactionCurrency` entry of the section
      // model, which is cast to `TransactionCurrencyTreeDataNode`.
      final int decimalDigits =
          ((TransactionCurrencyTreeDataNode) dpSectionModel.get("transactionCurrency"))
              .getDecimalDigits();
      // A null threshold is shown as 0.
      limitField.setValue(new FormattedNumber(
          combination.getLimitValue() == null ? 0 : (long) combination.getLimitValue(),
          decimalDigits,
          true));

      // A quota below 1.0 means quota consolidation: for example, 0.6 is written into the field,
      // the box is checked and the field shown. A quota of 1.0 unchecks the box and hides the
      // field, which keeps its old value.
      if (combination.getQuote() < 1.0d) {
        quoteField.setValue(new PercentageNumber(combination.getQuote(), 7, false));
      }

      quoteConsolidationCheckBox.setSelected(combination.getQuote() < 1.0d);
      quoteField.setVisible(quoteConsolidationCheckBox.isSelected());
      applyTaxRate(combination);
    }
  }

  private void applyTaxRate(final ConsolidationBECombinationContainer combination) {
    // Skipped when deferred tax is disabled or there is no combination. A null tax rate is shown
    // as 0.0.
    if (sectionModel.isDeferredTaxEnabled() && combination != null) {
      double taxRateValue = combination.getTaxRateValue() == null ? 0.0d : combination.getTaxRateValue();
      taxRateField.setValue(new PercentageNumber(taxRateValue, 4, true));
    }
  }

  /**
   * Hides/Shows the quote consolidation check box and the layout of the rows depending on the tree
   * state.
   */
  private void updateVisibility() {
    final boolean isValid = sectionModel.isValidNodeSelected();
    quoteConsolidationCheckBox.setVisible(isValid);
    // The quota field needs the check box to be both checked and visible, so it is hidden whenever
    // there is no valid node selection.
    quoteField.setVisible(quoteConsolidationCheckBox.isSelected() && quoteConsolidationCheckBox.isVisible());
    limitField.setVisible(isValid);
    limitLabel.setVisible(isValid);
    updateTaxRateVisibility();
    
    treeTable.setVisible(isValid);
    noDetailsLabel.setVisible(!isValid);
    printButton.setVisible(isValid);
    addRowButton.setVisible(isValid);
    removeRowButton.setVisible(isValid);
    differenceEliminationButton.setVisible(isValid);
    legalEntityPartnerColumnController.update();
    transactionTypeColumnController.update();
  }

  /**
   * Updates the button states and the optional column controllers.
   */
  private void refreshButtons() {
    updateButtonStates();
    legalEntityPartnerColumnController.update();
    transactionTypeColumnController.update();
  }

  /**
   * Checks the current tree state and selection. Enables or disables button accordingly
   */
  private void updateButtonStates() {
    // Printing depends only on a valid node selection. The row and difference buttons additionally
    // need permission from the tree model for the current selection and a usable tree table.
    printButton.setUsable(sectionModel.isValidNodeSelected());

    final LNTreeTableSelection selection =
        treeTable.getSelectionModel().getSelection();
    final boolean editable = treeTable.isUsable();

    addRowButton.setUsable(treeModel.canAddRow(selection) && editable);
    removeRowButton.setUsable(treeModel.canRemoveRow(selection) && editable);
    differenceEliminationButton.setUsable(treeModel.canEliminateDifference(selection) && editable);
  }

  /**
   * Creates an Excel export object for the treeTable.
   * 
   * @return The created and initialized ExcelExportObject.
   */
  private ExcelExportObject createExportObject() {
    // The export covers the tree table as it is shown, titled with the section model's title.
    return new LNTreeTableExcelExportTree(treeTable, false, sectionModel.getTitle());
  }
  
  /**
   * Prints the tree table with a header whose centre part is the section model's title, read each
   * time a header is built.
   */
  private class PartnerAccountConsolidationPrintHandler extends AbstractAppFrameViewConfigScalablePrintHandler {

    private PartnerAccountConsolidationPrintHandler(
        final String printerOptionsNamespace, final AppFrameViewConfig appFrameViewConfig) {
      super(printerOptionsNamespace, appFrameViewConfig);
    }

    @Override
    public PrintableComponent getPrintableComponent() {
      return treeTable;
    }

    @Override
    public HeaderFooter getHeader() {
      final HeaderFooter ret = new HeaderFooter(true);
      ret.setCenterComponent(new StringHeaderFooterPart(sectionModel.getTitle()));
      return ret;
    }
  }
}
