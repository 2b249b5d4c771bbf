/*
 * Builds the detail editor for an accrual booking rule, in which the outer panel creates one
 * initialized part panel per time-dependent part and both report the periodic-saldo value type.
 * Each part panel lays out sales tax, a period in months, an auto-repeat percentage sheet, a
 * payment mode, payment parts and booking controls, and binds those widgets to string keys of the
 * inherited model. While a part panel is active, one listener reacts to four model keys. A payment
 * mode change clears the liability account and the partial payments and toggles rows. Changes to
 * period, auto-repeat or the percentage list recompute the repeat list or rebuild the sheet.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.LabelCell;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.SalesTaxSelectionField;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.AccountTypeHolder;
import com.calnolio.summa.client.widgets.accounteditor.RowVisibilityController;
import com.calnolio.summa.shared.container.automaticbooking.AccrualBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;
import com.calnolio.summa.shared.container.automaticbooking.PaymentMode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

/**
 * Detail panel for an accrual booking rule.
 */
public final class AccrualBookingDetailPanel
    extends
    CounterBookingRulesTimeDependentDetailPanel<AccrualBookingRulesDataContainer.AccrualBookingTimeDependentPartContainer, AccrualBookingDetailPanel.AccrualPartPanel> {

  /**
   * The part panel runs init right after construction, so the caller only ever receives an
   * initialized panel for the given part index.
   */
  @Override
  protected AccrualPartPanel createPartPanel(DetailPanelContext aContext,
      AbstractCounterBookingRulesDPSectionModel aContainer, int aPartIndex) {
    AccrualPartPanel tmpPartPanel = new AccrualPartPanel(aContext, aContainer, aPartIndex);
    tmpPartPanel.init();
    return tmpPartPanel;
  }

  @Override
  protected CounterBookingContainerValueType getCounterBookingContainerValueType() {
    return CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE;
  }

  /**
   * Edits one time-dependent part; every read and write goes through the inherited model, keyed by
   * strings such as SALDO_KEY_period.
   */
  public static final class AccrualPartPanel
      extends
      CounterBookingRulesTimeDependentDetailPanel.PartPanel<AccrualBookingRulesDataContainer.AccrualBookingTimeDependentPartContainer> {

    private AccrualPartPanel(DetailPanelContext aContext,
        AbstractCounterBookingRulesDPSectionModel aModel, int aPartIndex) {
      super(aContext, aModel, aPartIndex);
    }

    /**
     * Shared by all part panels and assigned to the second sheet column in rebuildRepeatSheet.
     */
    private static final LNTableCellType percentageCellType = new LNTableCellType(
        "percentageTwoDecimals");

    private final SalesTaxSelectionField salesTaxField = new SalesTaxSelectionField();
    /**
     * Accepts whole numbers from 1 to 999, defaulting to 1; updateRepeatList and the sheet formula
     * both read the bound value as months per period.
     */
    private final PanelFormattedNumberField periodField =
        new PanelFormattedNumberField(FormattedNumberField.WIDTH_SMALL_NUMBER_FIELD,
            new FormattedNumber(1L, 0, false), 1.0, 999.0);
    private final PanelCheckBox autoRepeatBox =
        new PanelCheckBox((Data) UIText.DE("Planung automatisch wiederholen"));
    private final Sheet repeatSheet = new Sheet();
    private final SheetTable repeatTable = new SheetTable(repeatSheet);
    /**
     * Used as the cell editor of the percentage column through percentageFormat, with four
     * decimals and bounds 0.0 to 10.0.
     */
    private final PercentageNumberField percentageField = new PercentageNumberField(
        new PercentageNumber(0L, 4, true), 0.0, 10.0);
    private final LNCellFormat percentageFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER
        .cloneFormat();
    private final PanelComboBoxModel paymentModeModel = new PanelComboBoxModel();
    private final ListSelectionField paymentModeField = new ListSelectionField(paymentModeModel);
    /**
     * Its inner form panel sits in row 4 and is hidden together with paymentLabel when the payment
     * mode is INSTANT_PAYMENT.
     */
    private final PaymentPartsEditor repeatPanel = new PaymentPartsEditor();

    private final LNLabel paymentLabel =
        LNLabel.createCaption((Data) UIText.DE("Zahlungswirksamkeit:"));

    /**
     * Liability account row is only visible if the payment mode is not INSTANT_PAYMENT.
     */
    private final RowVisibilityController paymentVisibilityController = new RowVisibilityController() {
      // Checked for the liability account row added in initAccountFields, using the same condition
      // as updateVisibility.
      @Override
      public boolean isRowVisible() {
        return getPaymentMode() != PaymentMode.INSTANT_PAYMENT;
      }
    };

    /**
     * Registered in activate and removed in deactivate for exactly the four keys it handles, so it
     * only reacts while the panel is active.
     */
    private final PropertyChangeListener modelChangeListener = new PropertyChangeListener() {

      @Override
      public void propertyChange(PropertyChangeEvent aEvent) {
        // The liability account and partial payments are reset before visibility is recalculated,
        // so hidden rows do not keep values from the previous mode.
        if (aEvent.getPropertyName().equals("SALDO_KEY_paymentMode")) {
          resetLiabilityAccount();
          updateVisibility();
        } else if (aEvent.getPropertyName().equals("SALDO_KEY_isAutoRepeat")) {
          // The list is emptied in place; it is regenerated only when auto-repeat was switched on,
          // so turning it off leaves an empty list. The new value must be a non-null Boolean for
          // the unboxing cast.
          clearRepeatList();
          if ((Boolean) aEvent.getNewValue()) {
            updateRepeatList(getSelectedTimeLevel());
          }
          updateRepeatTableVisibility();
        } else if (aEvent.getPropertyName().equals("SALDO_KEY_period")) {
          // A new period changes how many repeat steps fit into the time level; existing
          // percentages are kept for the steps that remain.
          updateRepeatList(getSelectedTimeLevel());
        } else if (aEvent.getPropertyName().equals("SALDO_KEY_percentageRepeatList")) {
          rebuildRepeatSheet();
        }
      }
    };

    /**
     * Supplies both sheet columns: column 0 shows the elapsed months of each repeat step, column 1
     * the percentage stored at the same list index.
     */
    private final CellFormula repeatFormula = new CellFormula() {

      @Override
      public Object getValue(Cell aCell) {
        // Label cells in either column get fixed header texts instead of model data.
        if (aCell instanceof LabelCell)
          if (aCell.getColumnIndex() == 0)
            return UIText.DE("nach");
          else
            return UIText.DE("in % des ursprünglichen Werts");

        if (aCell.getColumnIndex() == 0) {
          // Row r shows (r + 1) times the period; with a period of 3, row 1 shows 6 months.
          int months =
              (aCell.getRowIndex() + 1)
                  * ((FormattedNumber) model.get("SALDO_KEY_period")).intValue();
          return UIText.textDE("%1 Monaten").param("%1", months).build();
        }

        @SuppressWarnings("unchecked")
        List<Long> percentageArray = (List<Long>) model.get("SALDO_KEY_percentageRepeatList");
        // Row index maps straight into the list; rebuildRepeatSheet adds one row per entry, so
        // indices stay in range.
        long basisPoints = percentageArray.get(aCell.getRowIndex());
        return new PercentageNumber(basisPoints, 4, true);
      }

      @SuppressWarnings("unchecked")
      public boolean setValue(Cell aCell, Object aValue) {
        if (aCell instanceof LabelCell) return false;

        if (aCell.getColumnIndex() == 1) {
          long value = (aValue == null) ? 0L : ((PercentageNumber) aValue).longValue();
          List<Long> percentageArray =
              (List<Long>) model.get("SALDO_KEY_percentageRepeatList");
          percentageArray.set(aCell.getRowIndex(), value);
          model.firePropertyChange("SALDO_KEY_percentageRepeatList");
          return true;
        }
        return false;
      }
    };

    /**
     * Listeners are added before the initial sync, which rebuilds the sheet from the current list,
     * sets table visibility, then resizes the list to the selected time level and finally applies
     * payment-mode visibility.
     */
    @Override
    public void activate() {
      super.activate();
      salesTaxField.activate();
      paymentModeModel.activate();
      model.getPropertyChangeFacade().addPropertyChangeListener("SALDO_KEY_paymentMode",
          modelChangeListener);
      model.getPropertyChangeFacade().addPropertyChangeListener("SALDO_KEY_isAutoRepeat",
          modelChangeListener);
      model.getPropertyChangeFacade().addPropertyChangeListener("SALDO_KEY_period",
          modelChangeListener);
      model.getPropertyChangeFacade().addPropertyChangeListener(
          "SALDO_KEY_percentageRepeatList", modelChangeListener);

      rebuildRepeatSheet();
      updateRepeatTableVisibility();
      updateRepeatList(getSelectedTimeLevel());

      updateVisibility();
    }

    /**
     * Removes the same four registrations made in activate; the two must stay paired or the
     * listener keeps reacting after deactivation.
     */
    @Override
    public void deactivate() {
      super.deactivate();
      model.getPropertyChangeFacade().removePropertyChangeListener("SALDO_KEY_paymentMode",
          modelChangeListener);
      model.getPropertyChangeFacade().removePropertyChangeListener("SALDO_KEY_isAutoRepeat",
          modelChangeListener);
      model.getPropertyChangeFacade().removePropertyChangeListener("SALDO_KEY_period",
          modelChangeListener);
      model.getPropertyChangeFacade().removePropertyChangeListener(
          "SALDO_KEY_percentageRepeatList", modelChangeListener);
      salesTaxField.deactivate();
      paymentModeModel.deactivate();
    }

    /**
     * A new time level can change its month count, so the repeat list is resized; the sales tax
     * field is also set up again for the new context.
     */
    @Override
    public void timeLevelChanged(TimeLevelTreeDataNode aTimeLevelTreeDataNode) {
      super.timeLevelChanged(aTimeLevelTreeDataNode);
      updateRepeatList(aTimeLevelTreeDataNode);
      initSalesTax();
    }

    /**
     * Only the sales tax selection depends on the financial area here, so only it is set up again.
     */
    @Override
    public void financialAreaChanged(FinancialAreaTreeDataNode aFinAreaNode) {
      super.financialAreaChanged(aFinAreaNode);
      initSalesTax();
    }

    @Override
    protected CounterBookingContainerValueType getCounterBookingContainerValueType() {
      return CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE;
    }

    @Override
    protected void doSetUsableComponents(boolean aIsUsable) {
      salesTaxField.setUsable(aIsUsable);
      periodField.setUsable(aIsUsable);
      autoRepeatBox.setUsable(aIsUsable);
      repeatTable.setUsable(aIsUsable);
      repeatPanel.setUsable(aIsUsable);
    }

    /**
     * Lays the form out as a grid with labels in column 0 and editors in column 1, rows 0 to 5.
     */
    @Override
    protected void initUI(FormPanel aOverviewPanel) {
      // The percentage format gets its editor before the sheet columns that use it are built.
      percentageFormat.setCellEditor(percentageField);

      repeatTable.setAutoCalcPreferredColumnWidth(true);

      aOverviewPanel.add(0, 0, LNLabel.createCaption((Data) UIText
          .DE("Umsatz-/Vorsteuerkonfiguration:")), FormLayout.LABEL_WEST);
      aOverviewPanel.add(1, 0, salesTaxField, FormAlignment.HORIZONTAL_FILL);
      // empty filler panel in column 2 with HORIZONTAL_FILL
      aOverviewPanel.add(2, 0, new InnerFormPanel(), FormAlignment.HORIZONTAL_FILL);

      // row 1: period
      aOverviewPanel.add(0, 1, LNLabel.createCaption((Data) UIText.DE("Zeitraum:")), FormPanel.LABEL_WEST);
      // Period field and unit label share a single grid cell through an embedded form.
      InnerFormPanel tmpEmbeddedFormPanel = new InnerFormPanel();
      FormLayout tmpEmbeddedLayout = FormLayout.createEmbeddedDefault(tmpEmbeddedFormPanel);
      tmpEmbeddedLayout.add(0, 0, periodField);
      tmpEmbeddedLayout.add(1, 0, new LNLabel((Data) UIText.DE("Monate")));
      aOverviewPanel.add(1, 1, tmpEmbeddedFormPanel);
      // row 2: auto-repeat
      aOverviewPanel.add(0, 2, autoRepeatBox, FormAlignment.LABEL_WEST);
      aOverviewPanel.add(1, 2, repeatTable);
      // row 3: payment mode
      aOverviewPanel.add(0, 3, LNLabel.createCaption((Data) UIText.DE("Typ:")), FormPanel.LABEL_WEST);
      aOverviewPanel.add(1, 3, paymentModeField, FormAlignment.HORIZONTAL_FILL);

      // row 4: payment parts
      aOverviewPanel.add(0, 4, paymentLabel, FormPanel.LABEL_WEST);
      // Payment parts and the booking control span two columns.
      aOverviewPanel.add(1, 4, 2, 1, repeatPanel.getInnerFormPanel(), FormPanel.HORIZONTAL_FILL);

      aOverviewPanel.add(0, 5, LNLabel.createCaption((Data) UIText.DE("Buchen:")), FormPanel.NORTHWEST);
      aOverviewPanel.add(1, 5, 2, 1, createBookingControl(), FormPanel.HORIZONTAL_FILL);

      // The repeat table's row is the one allowed to shrink when vertical space is short.
      aOverviewPanel.setRowToCrunchIfNecessary(repeatTable, 50);
    }

    /**
     * Binds the payment mode list, payment parts, sheet formula, period and auto-repeat widgets to
     * their model keys, then fills sales tax, the payment mode choices and the account fields.
     */
    @Override
    protected void initDetailPanel() {
      paymentModeModel.setModelAndKey(model, "SALDO_KEY_paymentMode");
      repeatPanel.setModel(model);
      repeatSheet.setFormula(repeatFormula);
      periodField.setModelAndKey(model, "SALDO_KEY_period");
      autoRepeatBox.setModelAndKey(model, "SALDO_KEY_isAutoRepeat");

      initSalesTax();
      initPaymentModes();
      initAccountFields();
    }

    private void initSalesTax() {
      salesTaxField.initSelectionFieldAndIncludeHyperLink(model, "SALDO_KEY_salesTax", context,
          context.getAppFrameViewConfig());
    }

    private void initPaymentModes() {
      // The choices come from the model as an array under SALDO_KEY_paymentModeList.
      paymentModeModel.setItemList((Object[]) model.get("SALDO_KEY_paymentModeList"));
    }

    /**
     * Rebuilds the sheet from scratch. With an empty list, auto-repeat is forced off and its
     * checkbox disabled, and no columns or rows are added. Otherwise the checkbox follows isUsable
     * and the sheet gets two columns, a label row and one row per percentage. The change is fired
     * in both cases, so the table also shows an emptied sheet.
     */
    private void rebuildRepeatSheet() {
      repeatSheet.clear();
      @SuppressWarnings("unchecked")
      List<Long> tmpPercentages = (List<Long>) model.get("SALDO_KEY_percentageRepeatList");
      if (tmpPercentages.size() == 0) {
        model.set("SALDO_KEY_isAutoRepeat", false);
        autoRepeatBox.setEnabled(false);
      } else {
        autoRepeatBox.setEnabled(isUsable());

        Column column = repeatSheet.addColumn();
        column.setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_CENTER.cloneFormat());

        column = repeatSheet.addColumn();
        column.setFormat(percentageFormat);
        column.setCellType(percentageCellType);

        repeatSheet.addColumnLabels().setFormat(
            LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER.cloneFormat());

        for (int i = 0; i < tmpPercentages.size(); i++)
          repeatSheet.addRow();
      }

      repeatSheet.fireSheetChanged();
    }

    /**
     * Sizes the list as ceil(months / period) - 1. For 12 months and a period of 5, ceil(2.4) = 3
     * gives two steps, at 5 and 10 months; for a period of 12 the size is 0 and the list becomes
     * empty.
     */
    private void updateRepeatList(TimeLevelTreeDataNode aSelectedTimeLevel) {
      MonthRange tooValueRange = aSelectedTimeLevel.getTimeLevelMonthRange();
      int period = ((FormattedNumber) model.get("SALDO_KEY_period")).intValue();

      int size = (int) Math.ceil((double) tooValueRange.getMonthCount() / (double) period) - 1;
      List<Long> newList = new ArrayList<Long>(size);
      @SuppressWarnings("unchecked")
      List<Long> oldList = (List<Long>) model.get("SALDO_KEY_percentageRepeatList");

      // When steps are needed but no percentage exists yet, the old list is seeded in place with a
      // starting value of 10000 so the loop has a value to copy.
      if (size != 0 && oldList.isEmpty()) oldList.add(10000L);

      Long lastPercentage = null;
      // Old entries are kept by index; extra steps repeat the last kept value and surplus old
      // entries are dropped. For example, old list [a] with size 3 gives [a, a, a].
      for (int i = 0; i < size; i++) {
        if (i < oldList.size()) {
          lastPercentage = oldList.get(i);
          newList.add(lastPercentage);
        } else {
          newList.add(lastPercentage);
        }
      }
      // A new list object replaces the old one under the key instead of mutating it.
      model.set("SALDO_KEY_percentageRepeatList", newList);
    }

    /**
     * Empties the list in place without firing a change.
     */
    private void clearRepeatList() {
      @SuppressWarnings("unchecked")
      List<Long> list = (List<Long>) model.get("SALDO_KEY_percentageRepeatList");
      list.clear();
    }

    /**
     * The model must hold a non-null Boolean under SALDO_KEY_isAutoRepeat for this unboxing cast.
     */
    private void updateRepeatTableVisibility() {
      boolean isVisible = (Boolean) model.get("SALDO_KEY_isAutoRepeat");
      repeatTable.setVisible(isVisible);
    }

    /**
     * Leaves exactly one partial payment, built from the model's current base period mode; the
     * change is fired because the list is mutated in place.
     */
    private void resetPartialPayments() {
      @SuppressWarnings("unchecked")
      List<PartialPaymentItemContainer> partialPayments =
          (List<PartialPaymentItemContainer>) model.get("SALDO_KEY_partialPaymentList");
      partialPayments.clear();
      partialPayments.add(new PartialPaymentItemContainer((BasePeriodMode) model
          .get("SALDO_KEY_basePeriodMode")));
      model.firePropertyChange("SALDO_KEY_partialPaymentList");
    }

    /**
     * Resets the liability account attribute and the partial payment list.
     */
    private void resetLiabilityAccount() {
      model.set("SALDO_liabilityAccount", null);
      resetPartialPayments();
    }

    /**
     * Convenience method to get the currently selected payment mode.
     * 
     * @return the payment mode.
     */
    private PaymentMode getPaymentMode() {
      return (PaymentMode) model.get("SALDO_KEY_paymentMode");
    }

    /**
     * Get the currently active time level, according to the model.
     * 
     * @return the time level.
     */
    private TimeLevelTreeDataNode getSelectedTimeLevel() {
      // Resolves the model's TimeLevel view to a time level node by its object ID through the
      // DimensionAccess singleton.
      return DimensionAccess.getInstance().getTimeLevel(
          ((IdentifiableView) model.get("TimeLevel")).getObjectID());
    }

    /**
     * Bank and liability accounts use the periodic-saldo account type and the profit and loss
     * account uses the delta type. Only the liability row gets a visibility controller, so it
     * alone hides for instant payment.
     */
    private void initAccountFields() {
      AccountTypeHolder tmpAccountCRSTypeHolder =
          new AccountTypeHolder()
              .setLedgerAccountType(AccountEditorModel.AccountType.COUNTER_BOOKING_RULES_FOR_SALDO_PERIODIC_UPDATE);
      AccountTypeHolder tmpAccountGAATypeHolder =
          new AccountTypeHolder().setLedgerAccountType(AccountEditorModel.AccountType.COUNTER_BOOKING_RULES_FOR_DELTA);

      addAccountField((NameData) UIName.DE("Bankkonto"), tmpAccountCRSTypeHolder, "SALDO_cashAccount", null,
          "SALDO_KEY_paymentMode");
      addAccountField((NameData) UIName.DE("Forderungs- bzw. Verbindlichkeitskonto"),
          tmpAccountCRSTypeHolder, "SALDO_liabilityAccount", paymentVisibilityController);
      addAccountField((NameData) UIName.DE("GuV-Konto"), tmpAccountGAATypeHolder,
          "deltaAccountforsaldowithperiodicupdate", null);
    }

    /**
     * Hides the payment parts caption and editor for instant payment, using the same test as
     * paymentVisibilityController.
     */
    private void updateVisibility() {
      boolean isVisible = getPaymentMode() != PaymentMode.INSTANT_PAYMENT;
      paymentLabel.setVisible(isVisible);
      repeatPanel.getInnerFormPanel().setVisible(isVisible);
    }
  }
}
