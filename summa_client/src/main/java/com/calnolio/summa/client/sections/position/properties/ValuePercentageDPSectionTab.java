/*
 * Tab for a position's value percentage settings: whether a percentage is calculated, against
 * which base account, whether it is always shown as positive, and whether the setting is taken
 * over from the parent position. The checkboxes are bound straight to model keys, while the type
 * combo and the key isCalculateValuePercentage are kept in step by the inner
 * ValuePercentageEventHandler, which listens both to the combo and to model changes. initDPSection
 * registers that handler and fires several keys once, so the widgets start from the model's
 * current values. The account field is filled lazily behind a please-wait dialog the first time
 * calculation is shown, and activate only activates it after that.
 */
package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.LNComboBox;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;
import java.util.Optional;

import ln.base_data.i18n.UIText;
import ln.ui_x.XWindow;

import static ln.base_data.i18n.UIText.DE;

/**
 * The DPSectionTab, which provides the UI functionality to edit the settings for the value percentage calculation of
 * an account.
 */
public final class ValuePercentageDPSectionTab extends ValueHolderPropertyDPSectionTab {

    /**
     * Index 0 means "do not calculate" and index 1 means "calculate"; the handler depends on this
     * order both when setting the combo index and when comparing the selected label.
     */
    private static final UIText[] TYPE_LABELS = new UIText[] {
            DE("Wertanteil in % nicht berechnen"),
            DE("Wertanteil in % berechnen")
    };

    /**
     * An event for this key takes the same branch as isCalculateValuePercentage, but it is passed
     * to updateCalculationVisibility as not being the main property.
     */
    private static final String CALCULATE_ON_INVALID_WINDOW_KEY = "isCalculateValuePercentageOnInvalidWindow";

    private final PanelCheckBox derivedByParentCheckBox =
            new PanelCheckBox(DE("Einstellung von der übergeordneten Position übernehmen"));
    private final PanelCheckBox alwaysPositiveCheckBox =
            new PanelCheckBox(DE("Wertanteil immer positiv darstellen"));
    private final LNLabel typeLabel = LNLabel.createCaption(DE("Typ:"));
    private final LNLabel baseLabel = LNLabel.createCaption(DE("Basis:"));
    private final ListSelectionField typeSelection = new ListSelectionField(TYPE_LABELS);
    private final AccountSelectionField accountSelection = new AccountSelectionField();

    /**
     * One handler serves as the combo's action listener and as the property listener for every
     * registered model key.
     */
    private final ValuePercentageEventHandler changeListener = new ValuePercentageEventHandler();

    /**
     * Set once the lazy initialization of the account field has been started, so later visibility
     * changes never start it again.
     */
    private boolean accountSelectionInitialized = false;

    public ValuePercentageDPSectionTab() {
        super(DE("Wertanteil in %"));
    }

    /**
     * Layout: the derive checkbox on row 0, type and base rows with their captions on rows 1 and
     * 2, and the always-positive checkbox on row 3.
     */
    public void initUI() {
        typeSelection.addActionListener(changeListener);
        this.add(0, 0, 2, 1, derivedByParentCheckBox);
        this.add(0, 1, this.typeLabel, FormAlignment.LABEL_WEST);
        this.add(1, 1, this.typeSelection);
        this.add(0, 2, this.baseLabel);
        this.add(1, 2, this.accountSelection);
        this.add(0, 3, 2, 1, alwaysPositiveCheckBox);
    }

    @Override
    public void initDPSection(DPSection section) {
        super.initDPSection(section);

        // Binding makes these checkboxes read and write the model keys directly, without passing
        // through the handler.
        derivedByParentCheckBox.setModelAndKey(getModel(), "isDerivedByParent");
        alwaysPositiveCheckBox.setModelAndKey(getModel(), "shownAlwaysPositive");

        typeSelection.addActionListener(changeListener);
        // The handler acts on isDerivedByParent, isCalculateValuePercentage,
        // CALCULATE_ON_INVALID_WINDOW_KEY and canDeriveValuePercentageContainerByParent; events
        // for the other registered keys pass through without effect.
        getModel().getPropertyChangeFacade().addPropertyChangeListener(
                "ValuePercentageValueHolder", changeListener);
        getModel().getPropertyChangeFacade().addPropertyChangeListener(
                "isDerivedByParent", changeListener);
        getModel().getPropertyChangeFacade().addPropertyChangeListener(
                "isCalculateValuePercentage", changeListener);
        getModel().getPropertyChangeFacade().addPropertyChangeListener(
                CALCULATE_ON_INVALID_WINDOW_KEY, changeListener);
        getModel().getPropertyChangeFacade().addPropertyChangeListener(
                "multiplyByMinusOne", changeListener
        );
        getModel().getPropertyChangeFacade().addPropertyChangeListener(
                "shownAlwaysPositive", changeListener
        );

        getModel().getPropertyChangeFacade().addPropertyChangeListener(
                "canDeriveValuePercentageContainerByParent", changeListener);
        // Fires the keys once after registration so the handler sets visibility, usability and the
        // derive checkbox from the values already in the model.
        getModel().firePropertyChange(CALCULATE_ON_INVALID_WINDOW_KEY);
        getModel().firePropertyChange("ValuePercentageValueHolder");
        getModel().firePropertyChange("isDerivedByParent");
        getModel().firePropertyChange("canDeriveValuePercentageContainerByParent");

    }

    public void activate() {
        // The field is activated only after its lazy initialization has started and only if it is
        // not already active, so activating the tab before calculation was ever shown leaves it
        // alone.
        if (accountSelectionInitialized && !accountSelection.isActivated()) {
            accountSelection.activate();
        }
        typeSelection.activate();
    }

    public void deactivate() {
        if (accountSelection.isActivated()) {
            accountSelection.deactivate();
        }
        typeSelection.deactivate();
    }

    @Override
    public boolean shouldSetUsable(Usable component, boolean usable) {
        // The type combo, the account field and the always-positive checkbox are usable when the
        // section is usable and either the setting is not derived or it cannot be derived. For
        // example, usable with derived true and derivable true gives false, while derived true and
        // derivable false gives true.
        if (component == alwaysPositiveCheckBox
                || component == typeSelection
                || component == accountSelection) {
            return usable && !(Boolean) getModel().get("isDerivedByParent")
                    || usable
                    && !(Boolean) getModel().get("canDeriveValuePercentageContainerByParent");
        }
        return usable;
    }

    @Override
    public void uiScaleContextChanged(UIScaleContext context) {
        super.uiScaleContextChanged(context);

        // Gives the type combo the account field's sizes after each scale change, so both fields
        // line up in the second column.
        typeSelection.setPreferredSize(accountSelection.getPreferredSize());
        typeSelection.setMinimumSize(accountSelection.getMinimumSize());
    }

    private void setDerivedCheckBoxVisible(boolean visible) {
        this.derivedByParentCheckBox.setVisible(visible);
    }

    /**
     * Copies the settings held under KEY_prant_valuePercentageContainer into the model keys;
     * called when the setting switches to derived.
     */
    private void translateContainerToModel() {
        ValuePercentageConfigurationContainer container =
                (ValuePercentageConfigurationContainer) getModel().get("KEY_prant_valuePercentageContainer");
        PropertiesDPSectionUtils.translateValueContainerToDPSectionModel(container, getModel(), false);
    }

    private void updateCalculationVisibility(boolean visible, boolean isMainProperty) {
        baseLabel.setVisible(visible);
        // Called before the field is made visible, so the first showing with calculation on starts
        // the lazy load.
        initAccountSelection(visible, isMainProperty);
        accountSelection.setVisible(visible);
        alwaysPositiveCheckBox.setVisible(visible);
        // Inherited pack resizes the window unless the tab runs in an EDS context.
        pack();
    }

    private void initAccountSelection(boolean visible, boolean isMainProperty) {
        if (visible && !accountSelectionInitialized) {
            Runnable initRunnable = () -> {
                // Offers every position model type except SPIEGEL as a possible base account.
                EnumSet<StatisticsUtil.LedgerFinancialPositionModelType> types =
                        EnumSet.complementOf(EnumSet.of(StatisticsUtil.LedgerFinancialPositionModelType.SPIEGEL));
                accountSelection.initSelectionField(
                        (ClarkAppFrameViewConfig) getContext().getAppFrameViewConfig(),
                        AccountSelectionFieldConfig.create(
                                StatisticsUtil.getAllPositionModelOIDs(types),
                                true, true),
                        AccountSelectionFieldValidatorFactory.createAccountsAndCalculatedPositionsValidator(),
                        getModel(),
                        "ValuePercentageValueHolder"
                );

                accountSelection.activate();
            };
            // The field setup and its activation run inside initRunnable, shown behind a
            // please-wait dialog with the given message.
            PleaseWaitFactory.showDialog(getContext(), DE("Kontenauswahl wird initialisiert..."), initRunnable, null);

            accountSelectionInitialized = true;
        }
    }

    private class ValuePercentageEventHandler implements PropertyChangeListener, ActionListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Re-applies the current usable state so shouldSetUsable locks or unlocks the
            // dependent controls; turning derivation on also loads the parent's settings into the
            // model.
            if (evt.getPropertyName().equals("isDerivedByParent")) {
                setUsable(isUsable());
                // The new value must be a non-null Boolean, because it is unboxed here.
                if ((boolean) evt.getNewValue()) {
                    translateContainerToModel();
                }
            } else if (evt.getPropertyName().equals("isCalculateValuePercentage")
                    || evt.getPropertyName().equals(CALCULATE_ON_INVALID_WINDOW_KEY)) {
                // Reads the flag from the model rather than from the event, because the
                // CALCULATE_ON_INVALID_WINDOW_KEY event carries a different property's value.
                Boolean isCalculated = (Boolean) getModel().get("isCalculateValuePercentage");

                updateCalculationVisibility(isCalculated,
                        evt.getPropertyName().equals("isCalculateValuePercentage"));
                // Keeps the combo in step with the model: true selects index 1 ("berechnen"),
                // false index 0.
                typeSelection.setSelectedIndex(isCalculated ? 1 : 0);

                if (isCalculated) {
                    // Packs the owning window, if there is one, because turning calculation on
                    // shows the base row and the checkbox.
                    Optional.ofNullable(getXWindowOrNull()).ifPresent(XWindow::pack);
                }
            } else if (evt.getPropertyName().equals("canDeriveValuePercentageContainerByParent")) {
                // Hides the derive checkbox when the model says the setting cannot be derived from
                // a parent.
                setDerivedCheckBoxVisible((Boolean) getModel().get("canDeriveValuePercentageContainerByParent"));
            }

        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Only the first label maps to false; any other selected label sets calculation to
            // true.
            if (e.getSource() == typeSelection) {
                UIText label = (UIText) ((LNComboBox) e.getSource()).getSelectedItem();
                getModel().set("isCalculateValuePercentage",
                        label.equals(TYPE_LABELS[0]) ? false : true);

                // Turning calculation off also clears the base account, so no stale base remains
                // for a disabled calculation.
                if (!(boolean) getModel().get("isCalculateValuePercentage")) {
                    getModel().set("ValuePercentageValueHolder", null);
                }
            }
        }
    }
}
