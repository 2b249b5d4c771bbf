/*
 * Edits a sales tax configuration in a detail-panel tab by binding a percentage field, a base
 * period selector, a relative payment date field and a partial-expense checkbox with its
 * percentage to keys of the shared section model. initDPSection stores the model and binds the
 * widgets, so it has to run before activate. activate registers one property listener for four
 * model keys, loads the base modes and syncs the UI, then hooks the base selector; deactivate
 * undoes the registrations. The property listener keeps the fields consistent: it shows or hides
 * the expense fields, clears the expense flag at a zero share, reloads the base modes when the
 * financial area changes and swaps the date formatter when the base changes.
 */
package com.calnolio.summa.client.sections.salestax;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelPercentageNumberField;
import com.calnolio.lisa.panelwidgets.PanelRelativeDateField;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

final class SalesTaxConfigTab extends DPSectionTab
{
    /**
     * Assigned in initDPSection; every listener and helper below reads it, so none of them may run
     * before that call.
     */
    private DPSectionModel model;
    private final PanelPercentageNumberField percentageField = new PanelPercentageNumberField();
    private final PanelComboBoxModel baseModel = new PanelComboBoxModel();
    private final ListSelectionField baseSelector = new ListSelectionField(baseModel);
    private final PanelRelativeDateField relativeDateField = new PanelRelativeDateField(
        PanelRelativeDateField.RELATIVE_MONTH);
    private final PanelCheckBox expenseCheckBox = new PanelCheckBox(
        (Data) UIText.DE("Vorsteuer ist nur teilweise abzugsf\u00e4hig"));
    private final LNLabel expenseLabel = LNLabel.createCaption((Data) UIText.DE("Nichtabzugsf\u00e4higer Anteil:"));
    private final PanelPercentageNumberField expensePercentageField = new PanelPercentageNumberField();
    /**
     * One listener serves the four keys registered in activate; any other property name throws
     * IllegalArgumentException, so registering a new key needs a new branch here.
     */
    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt)
        {
            if (Util.equals(evt.getPropertyName(), "expenseActivated")) {
                updateExpenseVisibility();
            } else if (Util.equals(evt.getPropertyName(), "expensePercentage")) {
                PercentageNumber percentage = (PercentageNumber) evt.getNewValue();
                // A share of zero means nothing is non-deductible, so the expense flag is switched
                // off; for example, entering 0 % unticks the checkbox through its model key.
                if (percentage.doubleValue() == 0) {
                    model.set("expenseActivated", false);
                }
            } else if (Util.equals(evt.getPropertyName(), "financialArea")) {
                loadBasePeriodModes();
            } else if (Util.equals(evt.getPropertyName(), "base")) {
                updateRelativeFormatter();
            } else {
                throw new IllegalArgumentException("snh: unknown property: " + evt.getPropertyName());
            }
        }
    };
    /**
     * Choosing another base resets relativeDate to that mode's zero value, so the date field
     * always holds a value of the newly selected mode.
     */
    private final ActionListener baseListener = new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
            BasePeriodMode mode = (BasePeriodMode) baseSelector.getSelectedItem();
            model.set("relativeDate", mode.createZeroValue());
        }
    };

    /**
     * Unticking the box clears the expense account and sets the share to 0.0; ticking it leaves
     * both values unchanged for the user to fill in.
     */
    private final ActionListener expenseToggleListener = new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
            if (!expenseCheckBox.isSelected()) {
                model.set("expenseAccount", null);
                model.set("expensePercentage", SalesTaxDPSectionModel.toPercentage(0.0));
            }
        }
    };

    SalesTaxConfigTab()
    {
        super((Data) UIName.DE("Konfiguration"));
    }

    protected void initDPSection(DPSection dpSection)
    {
        model = dpSection.getDPSectionModel();
        percentageField.setModelAndKey(model, "percentage");
        baseModel.setModelAndKey(model, "base");
        relativeDateField.setModelAndKey(model, "relativeDate");
        expenseCheckBox.setModelAndKey(model, "expenseActivated");
        expensePercentageField.setModelAndKey(model, "expensePercentage");
        // Registered once here rather than in activate, so this listener stays attached across
        // activate and deactivate cycles.
        expenseCheckBox.addActionListener(expenseToggleListener);
    }

    protected void activate()
    {
        model.getPropertyChangeFacade().addPropertyChangeListener("expenseActivated", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("expensePercentage", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("base", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("financialArea", propertyListener);
        // The combo model is activated before loadBasePeriodModes fills its item list.
        baseModel.activate();
        // Order matters: loading the modes may replace the base, and updateRelativeFormatter must
        // then read the final base.
        loadBasePeriodModes();
        updateExpenseVisibility();
        updateRelativeFormatter();
        // Added only after the selector is filled and the base is settled, so the setup steps
        // above run without triggering a relativeDate reset.
        baseSelector.addActionListener(baseListener);
    }

    protected void deactivate()
    {
        // Unhooks everything that activate registered, so a later activate does not add the
        // listeners twice.
        baseSelector.removeActionListener(baseListener);
        baseModel.deactivate();
        model.getPropertyChangeFacade().removePropertyChangeListener("expenseActivated", propertyListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("expensePercentage", propertyListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("base", propertyListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("financialArea", propertyListener);
    }

    protected void initUI()
    {
        // Only the minimum widths are fixed at 50 and 150 pixels; a height of 0 leaves the height
        // to the layout.
        percentageField.setMinimumSize(new Dimension(50, 0));
        relativeDateField.setMinimumSize(new Dimension(150, 0));
        expensePercentageField.setMinimumSize(new Dimension(50, 0));

        FormLayout layout = getContentPanelLayout();
        layout.add(0, 0, LNLabel.createCaption((Data) UIText.DE("Prozentsatz:")), FormPanel.LABEL_WEST);
        layout.add(1, 0, percentageField);

        layout.add(0, 1, LNLabel.createCaption((Data) UIText.DE("Basis:")), FormLayout.LABEL_WEST);
        layout.add(1, 1, baseSelector, FormLayout.HORIZONTAL_FILL);

        layout.add(0, 2, LNLabel.createCaption((Data) UIText.DE("Zahlung an das Finanzamt:")), FormPanel.LABEL_WEST);
        layout.add(1, 2, relativeDateField, FormPanel.HORIZONTAL_FILL);

        // The checkbox spans both columns of row 3, with the label and share field in row 4 below
        // it.
        layout.add(0, 3, 2, 1, expenseCheckBox, FormPanel.HORIZONTAL_FILL);

        layout.add(0, 4, expenseLabel, FormPanel.LABEL_WEST);
        layout.add(1, 4, expensePercentageField);
    }

    private void updateExpenseVisibility()
    {
        // Unboxes the model value, so expenseActivated must hold a non-null Boolean. The checkbox
        // font is bold while the box is ticked.
        boolean activated = (Boolean) model.get("expenseActivated");
        expensePercentageField.setVisible(activated);
        expenseLabel.setVisible(activated);
        expenseCheckBox.setFont(expenseCheckBox.isSelected() ? LookAndFeel.FONT_STANDARD_BOLD
            : LookAndFeel.FONT_STANDARD);
    }

    private void loadBasePeriodModes()
    {
        // The list is rebuilt on every call, for example after the financial area changes.
        List<BasePeriodMode> modes = BasePeriodMode.createAvailablePeriodBaseModeList(true);
        baseModel.setItemList(modes);
        baseSelector.updateUI();
        // If the stored base is not among the available modes, the first mode is selected, so the
        // list must not be empty.
        if (!modes.contains((BasePeriodMode) model.get("base"))) {
            model.set("base", modes.get(0));
        }
    }

    private void updateRelativeFormatter()
    {
        BasePeriodMode mode = (BasePeriodMode) model.get("base");
        // The relative date field's display format follows the currently selected base mode.
        relativeDateField.setFormatter(mode.getRelativeFormatter());
    }
}
