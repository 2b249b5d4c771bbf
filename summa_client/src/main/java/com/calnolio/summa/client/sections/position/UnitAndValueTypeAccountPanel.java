package com.calnolio.summa.client.sections.position;

import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.beans.PropertyChangeListener;
import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * A sub-panel to the {@link CustomAccountDialog}, used for constructing an accounting type component.
 */
public class UnitAndValueTypeAccountPanel extends InnerFormPanel implements Usable, Usable.Callback {

    /**
     * This hint label is shown when account types are not editable, to give information
     * about the parent position that determines the account type.
     */
    private final MultiLineLabel hintLabel = new MultiLineLabel();
    /**
     * Label for the data type.
     */
    private final LNLabel dataTypeLabel = LNLabel.createCaption(UIText.DE("Datentyp:"));

    private final LNLabel debitCreditLabel = LNLabel.createCaption(UIText.DE("Soll/Haben:"));

    /**
     * Shows how the sign of a value reads for the chosen debit/credit type.
     */
    private final LNLabel debitCreditHintLabel = LNLabel.createCaption();

    /**
     * Label for the accounting type.
     */
    private final LNLabel valueTypeLabel = LNLabel.createCaption(UIText.DE("Periodentyp:"));
    /**
     * Combobox for the data types.
     */
    private final ListSelectionField unitTypeField = new ListSelectionField();

    private final ListSelectionField debitCreditField = new ListSelectionField();

    /**
     * Combobox for the accounting types.
     */
    private final ListSelectionField valueTypeField = new ListSelectionField();
    /**
     * Model for the data type field.
     */
    private final PanelComboBoxModel unitTypeModel = new PanelComboBoxModel();
    /**
     * Model for the accounting type field.
     */
    private final PanelComboBoxModel valueTypeModel = new PanelComboBoxModel();

    private final PanelComboBoxModel debitCreditModel = new PanelComboBoxModel();
    /**
     * Field for the number of decimals for float data types.
     */
    private final PanelFormattedNumberField decimalsField
            = new PanelFormattedNumberField(FormattedNumberField.WIDTH_SMALL_NUMBER_FIELD, 0.0, 9.0);
    /**
     * Label for the number of decimals field.
     */
    private final LNLabel decimalsLabel = LNLabel.createCaption(UIText.DE("Anzahl Nachkommastellen:"));

    private final InnerFormPanel debitCreditPanel = new InnerFormPanel();

    /**
     * For SALDO its state picks code 2 or 3; it is ignored for DELTA.
     */
    private final PanelCheckBox carryOverCheckBox = new PanelCheckBox(UIText.DE("mit Periodenübertrag"));

    /**
     * True if user is creating a new account type.
     */
    private boolean creating;
    /**
     * Model for this panel, provided by the dialog using this panel.
     */
    private PanelModel model;
    /**
     * Usability boolean, used in the embedded {@link Usable} widgets.
     */
    private boolean usable;

    /**
     * Change listener for the dialog model.
     */
    private PropertyChangeListener propertyListener = event -> {
        if (event.getPropertyName().equals("accountTypeEditable")) {
            updateHintVisibility();
            if (hintLabel.isVisible()) {
                updateParentPositionHint();
            }
        } else if (event.getPropertyName().equals("debitCreditType")) {
            updateDebitCreditHint();
        } else if (event.getPropertyName().equals("unitType")) {
            updateDecimalsVisibility();
        } else if (event.getPropertyName().equals("valueType")) {
            // Each change of the value type checks carry-over again, so switching to SALDO starts
            // at code 2. It is also checked when switching to DELTA, where the box is hidden and
            // not read.
            selectCarryOver();
            updateCarryOverVisibility();
        } else if (event.getPropertyName().equals("positionModelOID") || event.getPropertyName().equals("parent position")) {
            updateParentPositionHint();
        }
    };

    /**
     * Creates a new UnitAndValueTypeAccountPanel dialog.
     *
     */
    public UnitAndValueTypeAccountPanel() {
        // Without the flag, creating is false, so the panel works in edit mode.
        buildLayout();
    }

    /**
     * Creates a new UnitAndValueTypeAccountPanel dialog.
     *
     * @param creating An boolean, which indicates whether the dialog is used to create a new custom account or edit an existing one.
     */
    public UnitAndValueTypeAccountPanel(boolean creating) {
        this.creating = creating;
        buildLayout();
    }

    /**
     * Method called by the CustomAccountDialog to whether a usable should be set usable.
     *
     * @param usable   The usable.
     * @param editable If the usable is generally allowed to be used.
     * @return True of the usable shall be set to usable, otherwise false.
     */
    @Override
    public boolean shouldSetUsable(Usable usable, boolean editable) {
        // This is unboxed into long only when editable is true, because of the short-circuit
        // below. "positionModelOID" must then be non-null.
        final Long positionModelOid = (Long) model.get("positionModelOID");

        // disable the fields fixed by general or sub ledgers
        if (editable && (isGeneralLedgerUsable(usable, positionModelOid) || isSubLedgerUsable(usable, positionModelOid))) {
            return false;
        } else {
            // don't check usable for the custom account model
            if ((model instanceof CustomAccountDialog.CustomAccountModel) == false) {
            /* do not set unit type usable, if it is set not usable in the model */
                if (usable == unitTypeField) {
                    // This key and "accountTypeEditable" must hold non-null Booleans, since they
                    // are unboxed.
                    boolean accountAddAllowed = (Boolean) model.get("accountTypeUnitTypeEditable");
                    if (!accountAddAllowed) {
                        return false;
                    }
                    boolean accountTypeEditable = (Boolean) model.get("accountTypeEditable");
                    return editable && accountTypeEditable;
                } else if (usable == decimalsField
                        || usable == valueTypeField
                        || usable == debitCreditField
                        || usable == carryOverCheckBox) {
                    boolean accountTypeEditable = (Boolean) model.get("accountTypeEditable");
                    /* do not set decimals field usable, if it is set not usable in the model */
                    boolean accountTypeExist = !creating && model.get("accountType") != null;
                    // Carry-over may be edited while creating, but the decimals, value type and
                    // debit/credit fields also need an existing account type and not creating.
                    if (usable == carryOverCheckBox) {
                        return accountTypeEditable && editable;
                    } else {
                        return accountTypeEditable && editable && accountTypeExist;
                    }
                } else {
                    return editable;
                }
            } else {
                return editable;
            }
        }
    }

    @Override
    public void setUsable(boolean usable) {
        // Passing this panel as the callback makes shouldSetUsable decide each embedded widget's
        // usability.
        LNSwingUtilities.updateUsability(this, this, usable);
        this.usable = usable;
    }

    @Override
    public boolean isUsable() {
        return usable;
    }

    /**
     * Method to generate an AccountType from the data provided in this panel.
     *
     * @return the generated AccountType.
     */
    public AccountType getSelectedAccountType() {
        int decimals;
        if (Util.equals(model.get("unitType"), UnitType.QUANTITY)) {
            decimals = ((FormattedNumber) model.get("decimals")).intValue();
        } else if (Util.equals(model.get("unitType"), UnitType.PERCENTAGE)) {
            decimals = ((FormattedNumber) model.get("decimals")).intValue();
        } else {
            // Currency has no decimals setting, so -1 is passed; with QUANTITY or PERCENTAGE the
            // "decimals" value must be set, or the cast result is unboxed from null.
            decimals = -1;
        }
        return DefaultAccountType.createAccountType(getValueTypeCode(), getUnitTypeCode(), decimals);
    }

    /**
     * Sets the model for the dialog and binds it.
     *
     * @param model The model.
     */
    public void setModel(PanelModel model) {
        // bindModels registers listeners on this model and reads it at once, so the model must be
        // filled before this call.
        this.model = model;
        bindModels();
    }

    /**
     * The name notwithstanding, true here means the widget is locked.
     */
    private boolean isGeneralLedgerUsable(Usable usable, long positionModelOid) {
        return StatisticsUtil.isGeneralLedgerButNotStatisticBook(positionModelOid) &&
                (usable == unitTypeField || usable == valueTypeField || usable == carryOverCheckBox);
    }

    private boolean isSubLedgerUsable(Usable usable, long positionModelOid) {
        return StatisticsUtil.isSubLedger(positionModelOid) &&
                (usable == unitTypeField || usable == carryOverCheckBox);
    }

    private void activateFields() {
        unitTypeField.activate();
        debitCreditField.activate();
        valueTypeField.activate();
    }

    private void bindModels() {
        unitTypeModel.setItemList(UnitType.values());
        unitTypeModel.setModelAndKey(model, "unitType");

        // Only DEBIT and CREDIT are offered, in the enum's declaration order.
        debitCreditModel.setItemList(
                EnumSet.of(DebitCreditType.DEBIT, DebitCreditType.CREDIT).toArray());
        debitCreditModel.setModelAndKey(model, "debitCreditType");

        valueTypeModel.setItemList(UnitAndValueTypeAccountPanel.ValueType.values());
        valueTypeModel.setModelAndKey(model, "valueType");

        unitTypeField.setModel(unitTypeModel);
        debitCreditField.setModel(debitCreditModel);
        valueTypeField.setModel(valueTypeModel);
        carryOverCheckBox.setModelAndKey(model, "valueSaldoperiodicUpdate");

        decimalsField.setModelAndKey(model, "decimals");
        addListeners();
        // Activation comes last, after all widgets have their models.
        activateFields();
    }

    private void addListeners() {
        model.getPropertyChangeFacade().addPropertyChangeListener("valueType", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("unitType", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("positionModelOID", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("parent position", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("accountTypeEditable", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("debitCreditType", propertyListener);
        // The initial updates bring the widgets in line with the current model values, since the
        // listener only reacts to later changes.
        updateDecimalsVisibility();
        updateCarryOverVisibility();
        updateDebitCreditHint();
        updateHintVisibility();
        // The parent position hint is only built when the hint is shown, that is, when the account
        // type is not editable.
        if (hintLabel.isVisible()) {
            updateParentPositionHint();
        }
    }

    /**
     * These codes repeat the ones in UnitType and fromAccountToUnitType. All three places must
     * stay in step or a saved account type reads back as a different unit.
     */
    private byte getUnitTypeCode() {
        if (Util.equals(model.get("unitType"), UnitType.QUANTITY)) {
            return 13;
        } else if (Util.equals(model.get("unitType"), UnitType.CURRENCY)) {
            return 11;
        }
        if (Util.equals(model.get("unitType"), UnitType.PERCENTAGE)) {
            return 12;
        } else {
            throw new IllegalArgumentException("No UnitType Selected");
        }
    }

    private byte getValueTypeCode() {
        if (Util.equals(model.get("valueType"), ValueType.SALDO)) {
            // With carry-over checked, SALDO is written as code 2, otherwise as 3, which is also
            // the enum's own code. Both come back as SALDO in fromAccountToValueType, so the
            // checkbox state is not recovered from an account type there.
            return carryOverCheckBox.isSelected() ? (byte) 2 : (byte) 3;
        } else if (Util.equals(model.get("valueType"), ValueType.DELTA)) {
            return 1;
        } else {
            throw new IllegalArgumentException("No ValueType Selected");
        }
    }

    private void buildLayout() {
        FormLayout debitCreditPanelLayout = FormLayout.createEmbeddedDefault(debitCreditPanel);
        debitCreditPanelLayout.add(0, 0, debitCreditField, FormPanel.HORIZONTAL_FILL);
        debitCreditPanelLayout.add(1, 0, debitCreditHintLabel, FormLayout.EAST);

        hintLabel.setFakePreferredSize(true, false);
        InnerFormPanel mainPanel = new InnerFormPanel();
        FormLayout layout = FormLayout.createEmbeddedDefault(mainPanel);
        layout.add(0, 0, dataTypeLabel, FormPanel.LABEL_WEST);
        layout.add(1, 0, unitTypeField, FormPanel.HORIZONTAL_FILL);
        layout.add(2, 0, decimalsLabel, FormPanel.LABEL_EAST);
        layout.add(3, 0, decimalsField);

        layout.add(0, 1, debitCreditLabel, FormPanel.LABEL_WEST);
        layout.add(1, 1, 2, 1, debitCreditPanel);

        layout.add(0, 2, valueTypeLabel, FormPanel.LABEL_WEST);
        layout.add(1, 2, valueTypeField, FormPanel.HORIZONTAL_FILL);

        layout.add(2, 2, carryOverCheckBox);

        // Hidden decimals and carry-over widgets keep their place in the grid, so the other fields
        // do not shift when visibility changes.
        layout.setHideMode(FormLayout.HideMode.REMOVE_NOTHING);
        layout.addColumnToFillIfSpaceAvailable(3);

        VerticalFormFlowLayout mainLayout = VerticalFormFlowLayout.createEmbeddedDefault(this);
        mainLayout.addRow(hintLabel);
        mainLayout.addRow(mainPanel);
    }

    private void updateHintVisibility() {
        boolean accountTypeEditable = (Boolean) model.get("accountTypeEditable");
        // Show the hint only if the account type is not editable.
        hintLabel.setVisible(!accountTypeEditable);
    }

    private void updateDebitCreditHint() {
        // Any value other than DEBIT, including null, shows the credit sign convention.
        if (DebitCreditType.DEBIT == model.get("debitCreditType")) {
            debitCreditHintLabel.setText(UIText.DE("(+=Soll,-=Haben)"));
        } else {
            debitCreditHintLabel.setText(UIText.DE("(+=Haben,-=Soll)"));
        }
    }

    private void updateDecimalsVisibility() {
        // Only CURRENCY hides the decimals; a null unit type still shows them.
        if (UnitType.CURRENCY == model.get("unitType")) {
            decimalsField.setVisible(false);
            decimalsLabel.setVisible(false);
        } else {
            decimalsField.setVisible(true);
            decimalsLabel.setVisible(true);
        }
    }

    private void updateCarryOverVisibility() {
        // Only DELTA hides carry-over, since it only changes the code written for SALDO.
        if (ValueType.DELTA == model.get("valueType")) {
            carryOverCheckBox.setVisible(false);
        } else {
            carryOverCheckBox.setVisible(true);
        }
    }

    private void selectCarryOver() {
        carryOverCheckBox.setSelected(true);
    }

    /**
     * update displayed parent position text
     */
    private void updateParentPositionHint() {
        final Long positionModelOid = (Long) model.get("positionModelOID");
        Data hintText = Text.NIL;
        final FinancialPositionModelTreeDataNode financialPositionModelNode = StatisticsUtil.getFinancialPositionModelNode(positionModelOid);
        // With no position model node, the hint is cleared to Text.NIL. A node of any other model
        // type throws.
        if (financialPositionModelNode != null) {
            switch (financialPositionModelNode.getConfigContainer().getPositionModelType()) {
                case Sub_Ledger:
                case General_Ledger:
                case TransactionCategory:
                    // For these model types "parent position" must hold a non-null
                    // PositionTreeDataNode.
                    final PositionTreeDataNode parentPositionIdAsNode = (PositionTreeDataNode) model.get("parent position");
                    hintText = UIText.textDE("Einheit und Kontotyp ergeben sich aus der übergeordneten Position '%1'")
                            .param("%1", parentPositionIdAsNode.getNameData()).build();
                    break;
                // Only ledger and transaction category models are handled; any other type ends
                // here with an exception.
                default:
                    throw new IllegalStateException("unsupported position model type is " + financialPositionModelNode.getConfigContainer().getPositionModelType());
            }
        }
        hintLabel.setText(hintText);
    }

    /**
     * An enum used to determine which data type is selected. Has a data type text and a code.
     */
    public enum UnitType {

        CURRENCY(UIText.DE("Währungsbetrag"), (byte) 11),
        QUANTITY(UIText.DE("Dezimalzahl"), (byte) 13),
        PERCENTAGE(UIText.DE("Prozentsatz"), (byte) 12)
        ;

        private UIText displayText;
        private byte code;

        UnitType(@NotNull UIText displayText, byte code) {
            this.displayText = displayText;
            this.code = code;
        }

        /**
         * Gets this data type's unique identifying code, as used in account types.
         *
         * @return An byte with the code.
         */
        public byte getValue() {
            return code;
        }

        @Override
        public String toString() {
            return DisplayDataFormatContextManager.toDisplayString(displayText);
        }

        public static UnitType fromAccountToUnitType(final AccountType accountType) {
            switch (accountType.getUnitType()) {
                case 11:
                    return UnitType.CURRENCY;
                case 13:
                    return UnitType.QUANTITY;
                case 12:
                    return UnitType.PERCENTAGE;
                default:
                    // Codes other than 11, 12 and 13 cannot be shown in this panel.
                    throw new IllegalStateException("Unknown unitType: " + accountType.getUnitType());
            }
        }
    }

    /**
     * An enum used to determine which accounting type is selected. Has a text and a code.
     */
    public enum ValueType {

        DELTA(UIText.DE("Verkehrszahl"), (byte) 1),
        SALDO(UIText.DE("Saldo"), (byte) 3);

        private UIText displayText;
        private byte code;

        ValueType(@NotNull UIText displayText, byte code) {
            this.displayText = displayText;
            this.code = code;
        }

        /**
         * Gets this accounting type's unique identifying code, as used in account types.
         *
         * @return An byte with the code.
         */
        public byte getValue() {
            return code;
        }

        @Override
        public String toString() {
            return DisplayDataFormatContextManager.toDisplayString(displayText);
        }

        public static ValueType fromAccountToValueType(final AccountType accountType) {
            switch (accountType.getValueType()) {
                case 1:
                    return ValueType.DELTA;
                case 3:
                // Code 2 is what getValueTypeCode writes for SALDO with carry-over checked; it
                // maps back to SALDO like 3.
                case 2:
                    return ValueType.SALDO;
                default:
                    // Only codes 1, 2 and 3 are known here.
                    throw new IllegalStateException("Unknown valueType: " + accountType.getValueType());
            }
        }
    }

}
