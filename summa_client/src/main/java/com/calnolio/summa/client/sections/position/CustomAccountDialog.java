/*
 * Builds a custom account from a small keyed model, shows it in a dialog and returns the user's
 * choices. CustomAccountModel holds the unit type, value type, decimals, debit/credit type and
 * carried-forward settings as string-keyed values, and the panels are bound to it. showDialog
 * builds the dialog, shows it and, once show returns, copies colour, account type, debit/credit
 * type, name, attributes and carried-forward container into a CustomAccountResult. When the parent
 * position belongs to a sub-ledger model, a carried-forward section is added. It shows either a
 * warning label or the carried-forward panel depending on the unit type, and commit is refused for
 * currency accounts that have no carried-forward account.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.dialogs.AbstractNewElementDialogContent;
import com.calnolio.sarah.client.sections.attribute.DialogLocalizableNameModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_util.Util;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CustomAccountDialog extends AbstractNewElementDialogContent {

  /**
   * Stores its values in a plain HashMap, so get returns null for any key never set, and listeners
   * registered by the dialog hear only about real changes.
   */
  static final class CustomAccountModel extends AbstractPanelModel {
    private final Map<String, Object> values = new HashMap<>();

    /**
     * The order matters: unitType first holds the raw byte 11, and applyUnitType then swaps in the
     * enum for codes 11, 12 or 13. For example, a type with unit code 12 ends with PERCENTAGE,
     * while an unlisted code keeps the byte.
     */
    CustomAccountModel(@NotNull AccountType type, boolean editable, @NotNull PositionTreeDataNode parentPositionNode, @NotNull DebitCreditType debitCreditType) {
      // unit type code 11 = currency
      set("unitType", (byte) 11);
      set("accountTypeEditable", editable);
      set("parent position", parentPositionNode);
      set("decimals", new FormattedNumber(type.getDecimals(2) != -1 ? type.getDecimals(2) : 2L, 0, true));
      applyValueType(type);
      applyUnitType(type);
      long oid = parentPositionNode.getPositionModelOID();
      set("positionModelOID", oid);
      // The debit/credit type is looked up through the parent's position model OID and is recorded
      // only for ledger models.
      applyDebitCreditType(StatisticsUtil.getFinancialPositionModelNode(oid), debitCreditType);
    }

    @Override
    public void set(@NotNull String key, @Nullable Object value) {
      // Through Util.equals, setting a value equal to the current one, including null on a missing
      // key, neither stores anything nor fires a property change.
      if (Util.equals(get(key), value))
        return;

      values.put(key, value);
      firePropertyChange(key);
    }

    @Override
    public Object get(@NotNull String key) {
      return values.get(key);
    }

    // unit type codes: 11 = currency, 12 = percentage, 13 = quantity
    private void applyUnitType(@NotNull AccountType type) {
      if (type.getUnitType() == 11) {
        if (get("unitType") != UnitAndValueTypeAccountPanel.UnitType.CURRENCY) {
          set("unitType", UnitAndValueTypeAccountPanel.UnitType.CURRENCY);
        }
      } else if (type.getUnitType() == 12) {
        if (get("unitType") != UnitAndValueTypeAccountPanel.UnitType.PERCENTAGE) {
          set("unitType", UnitAndValueTypeAccountPanel.UnitType.PERCENTAGE);
        }
      } else if (type.getUnitType() == 13) {
        if (get("unitType") != UnitAndValueTypeAccountPanel.UnitType.QUANTITY) {
          set("unitType", UnitAndValueTypeAccountPanel.UnitType.QUANTITY);
        }
      }
    }

    // value type codes: 3 = saldo, 1 = delta, 2 = periodically updated saldo
    private void applyValueType(@NotNull AccountType type) {
      // Code 2 sets SALDO plus the periodic-update flag. Any code other than 1, 2 or 3 leaves
      // valueType unset, so get returns null.
      if (type.getValueType() == 3) {
        set("valueType", UnitAndValueTypeAccountPanel.ValueType.SALDO);
      } else if (type.getValueType() == 1) {
        set("valueType", UnitAndValueTypeAccountPanel.ValueType.DELTA);
      } else if (type.getValueType() == 2) {
        set("valueType", UnitAndValueTypeAccountPanel.ValueType.SALDO);
        set("valueSaldoperiodicUpdate", true);
      }
    }

    private void applyDebitCreditType(@Nullable FinancialPositionModelTreeDataNode node, @NotNull DebitCreditType debitCreditType) {
      // Without a position model node, debitCreditType stays unset and the result later reports
      // null for it.
      if (node == null)
        return;

      final PositionModelType type = node.getConfigContainer().getPositionModelType();
      // Only Sub_Ledger and General_Ledger store the debit/credit type; every other model type
      // leaves it unset.
      switch (type) {
        case Sub_Ledger:
        case General_Ledger:
          set("debitCreditType", debitCreditType);
        default:
          break;
      }
    }

  }

  /**
   * The result is built after show returns, so it reflects the final dialog state even when
   * canceled. It carries a container only when the caller passed one, not based on the dialog's
   * usesCarriedForward flag.
   */
  static CustomAccountResult showDialog(@NotNull UIContext uiContext, @NotNull AccountType type, boolean editable, @NotNull Byte colorType, @NotNull PositionTreeDataNode parentPositionNode, @NotNull DebitCreditType debitCreditType, @Nullable GeneralLedgerCarriedForwardAccountContainer ledgerCarriedForwardAccountContainer,
      @Nullable Map<String, Object> initialAttributeValues) {
    final CustomAccountDialog dialog = new CustomAccountDialog(uiContext, type, editable, colorType, parentPositionNode, debitCreditType, ledgerCarriedForwardAccountContainer, initialAttributeValues);
    final XDialog xDialog = createBuilder(uiContext, dialog).create();
    xDialog.show();
    return new CustomAccountResult(xDialog.isCanceled(), dialog.getNewElementName(), dialog.getAttributeValueMap(), dialog, ledgerCarriedForwardAccountContainer != null);
  }

  private final UnitAndValueTypeAccountPanel unitValuePanel = new UnitAndValueTypeAccountPanel();
  private final LedgerCarriedForwardAccountPanel carriedForwardPanel = new LedgerCarriedForwardAccountPanel();
  private final LNLabel ledgerWarningLabel = new LNLabel(UIText.DE("Nur Konten mit dem Datentyp 'W\u00e4hrungsbetrag' werden in das Hauptbuch \u00fcbertragen!"));
  /**
   * Assigned in setUpValues during construction, so it is non-null whenever a dialog method or the
   * result reads it.
   */
  private CustomAccountModel model;
  private final LNRadioButton standardButton = new LNRadioButton(UIText.DE("Standard"));
  private final LNRadioButton redButton = new LNRadioButton(UIText.DE("rot"));
  private final LNRadioButton greyButton = new LNRadioButton(UIText.DE("grau"));
  /**
   * True only when the parent position's model is a sub-ledger. onCommit reads it to decide
   * whether the carried-forward account is mandatory.
   */
  private boolean usesCarriedForward = false;

  private CustomAccountDialog(@NotNull UIContext uiContext, @NotNull AccountType type, boolean editable, @NotNull Byte colorType, @NotNull PositionTreeDataNode parentPositionNode, @NotNull DebitCreditType debitCreditType, @Nullable GeneralLedgerCarriedForwardAccountContainer ledgerCarriedForwardAccountContainer,
      @Nullable Map<String, Object> attributeValues) {
    super(uiContext, UIText.DE("Benutzerdefiniertes Konto"), Symbol.NIL, new DialogLocalizableNameModel(AttributableDimensionType.VALUEHOLDER), () -> HelpID.create("NewAccountDialog"));
    // initLayout must run before setUpValues: it preselects the standard button, which
    // selectColorType then replaces with the requested colour.
    initLayout();
    setUpValues(type, editable, colorType, parentPositionNode, debitCreditType, ledgerCarriedForwardAccountContainer);
    setAttributeValueMap(attributeValues);
  }

  @Override
  protected void onCommit(final Runnable commitPhase) {
    // The check applies only to sub-ledger accounts whose unit type is currency. Returning before
    // super.onCommit skips the commit phase, so the user can pick an account and try again.
    if (usesCarriedForward) {
      if (Util.equals(model.get("unitType"), UnitAndValueTypeAccountPanel.UnitType.CURRENCY)) {
        if (carriedForwardPanel.createContainer().getAccount() == null) {
          LNOptionPane.showErrorMessage(getMainPanel().getXWindow(), UIText.DE("Bitte geben Sie ein \u00dcbertragskonto an!"));
          return;
        }
      }
    }
    super.onCommit(commitPhase);
  }

  private void setUpValues(@NotNull AccountType type, boolean editable, @NotNull Byte colorType, @NotNull PositionTreeDataNode parentPositionNode, @NotNull DebitCreditType debitCreditType, @Nullable GeneralLedgerCarriedForwardAccountContainer ledgerCarriedForwardAccountContainer) {
    // The model is created here and bound to the unit/value panel before anything else reads it.
    model = new CustomAccountModel(type, editable, parentPositionNode, debitCreditType);
    unitValuePanel.setModel(model);
    selectColorType(colorType);
    unitValuePanel.setUsable(editable);

    final PositionModelType positionModelType = StatisticsUtil.getPositionModelType(parentPositionNode.getPositionModelOID());
    if (positionModelType == PositionModelType.Sub_Ledger) {
      setSouthPanelTitle(UIName.DE("\u00dcbertrag"));
      usesCarriedForward = true;
      // For a sub-ledger parent the container argument is read directly, so callers must pass a
      // non-null one in that case.
      model.set("accountsGeneralLedgerCarriedForwardAccount", ledgerCarriedForwardAccountContainer.getAccount());
      model.set("accountsGeneralLedgerCarriedForwardTransactionType", ledgerCarriedForwardAccountContainer.getTransactionType());
      model.set("accountsGeneralLedgerCarriedForwardUsesOriginalTransactionType", ledgerCarriedForwardAccountContainer.usesOriginalTransactionType());

      // The carried-forward panel is initialised only after the model holds the container's
      // account and transaction settings, so it starts from those values.
      carriedForwardPanel.init(model, (ClarkAppFrameViewConfig)getUIContext().getAppFrameViewConfig());
      carriedForwardPanel.activate();
      // A unit-type change swaps the south component, and pack resizes the dialog to fit the new
      // component.
      model.getPropertyChangeFacade().addPropertyChangeListener("unitType", event -> {
        updateSouthPanel();
        LNSwingUtilities.getXDialogAncestor(getMainPanel()).pack();
      });
      // Called once here because the listener fires only on later changes, not for the initial
      // unit type.
      updateSouthPanel();
    }
  }

  // color codes: 1 = standard (blue), 2 = red, 3 = grey
  private Byte getColorType() {
    // Maps the selected button back to its code. If neither red nor grey is selected the result is
    // 1, so selectColorType with 3 followed by this call yields 3.
    if (redButton.isSelected()) {
      return (byte) 2;
    } else if (greyButton.isSelected()) {
      return (byte) 3;
    } else
      return (byte) 1;
  }

  private void updateSouthPanel() {
    // Any unit type other than the CURRENCY enum, including the raw byte left by an unlisted unit
    // code, shows the warning label instead of the carried-forward panel.
    if (model.get("unitType") != UnitAndValueTypeAccountPanel.UnitType.CURRENCY)
      setComponentForSouthPanel(ledgerWarningLabel, FormLayout.WEST);
    else
      setComponentForSouthPanel(carriedForwardPanel, FormLayout.WEST);
  }

  private void initLayout() {
    showGeneralPanelTitle();
    setMiddlePanelTitle(UIName.DE("Datentyp"));

    standardButton.setSelected(true);
    standardButton.setForeground(LookAndFeel.COLOR_FOREGROUND_BLUE);
    redButton.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
    greyButton.setForeground(LookAndFeel.COLOR_FOREGROUND_GREY);

    // The ButtonGroup keeps the three colour buttons mutually exclusive.
    ButtonGroup colorsButtonGroup = new ButtonGroup();
    colorsButtonGroup.add(standardButton);
    colorsButtonGroup.add(redButton);
    colorsButtonGroup.add(greyButton);

    InnerFormPanel cellFormPanel = new InnerFormPanel();
    HorizontalFormFlowLayout cellsLayout = HorizontalFormFlowLayout.createEmbeddedDefault(cellFormPanel);
    cellsLayout.addColumn(standardButton);
    cellsLayout.addColumn(redButton);
    cellsLayout.addColumn(greyButton);

    addLabelWithComponentRow(UIText.DE("Farbe:"), cellFormPanel, FormLayout.WEST, true);
    setComponentForMiddlePanel(unitValuePanel, FormLayout.HORIZONTAL_FILL);
  }

  private void selectColorType(@NotNull Byte colorType) {
    // Selects the button that matches the code, for example 2 selects red; getColorType later
    // reads the selection back.
    standardButton.setSelected(colorType.byteValue() == 1);
    redButton.setSelected(colorType.byteValue() == 2);
    greyButton.setSelected(colorType.byteValue() == 3);
  }

  /**
   * Captures every value once in its constructor, so the getters stay valid after the dialog has
   * closed.
   */
  static final class CustomAccountResult extends DialogResult {
    private final Byte colorType;
    private final AccountType accountType;
    private final DebitCreditType debitCreditType;
    private final GeneralLedgerCarriedForwardAccountContainer carriedForwardContainer;
    private final Name newName;
    private final Map<String, Object> attributeValues;

    private CustomAccountResult(boolean canceled, @NotNull Name newName, @NotNull Map<String, Object> attributeValues, @NotNull CustomAccountDialog dialog, boolean usesCarriedForward) {
      super(canceled);
      this.colorType = dialog.getColorType();
      this.accountType = dialog.unitValuePanel.getSelectedAccountType();
      // Null when the model never stored a debit/credit type, that is for non-ledger or unresolved
      // position models.
      this.debitCreditType = (DebitCreditType) dialog.model.get("debitCreditType");
      this.newName = newName;
      this.attributeValues = attributeValues;
      this.carriedForwardContainer = usesCarriedForward ? dialog.carriedForwardPanel.createContainer() : null;
    }

    @NotNull
    Byte getColorType() {
      return colorType;
    }

    @NotNull
    AccountType getAccountType() {
      return accountType;
    }

    DebitCreditType getDebitCreditType() {
      return debitCreditType;
    }

    GeneralLedgerCarriedForwardAccountContainer getCarriedForwardContainer() {
      return carriedForwardContainer;
    }
    
    Name getNewName() {
      return newName;
    }

    Map<String, Object> getAttributeValues() {
      return attributeValues;
    }

  }

}
