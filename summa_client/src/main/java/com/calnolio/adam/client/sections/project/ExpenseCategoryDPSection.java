/*
 * Detail panel for an expense category: a general form with name, VAT share, and the active and
 * default flags, with a description area below it. The components are created and laid out when
 * the panel is constructed. initDPSection then binds them to the model by string keys, and
 * ExpenseCategoryDPSectionModel is the model class supplied. Enabling or disabling the two form
 * panels switches all inputs at once.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.panelwidgets.PanelStringArea;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

/**
 * Default detail panel for an expense category.
 */
public class ExpenseCategoryDPSection extends NonScrollingDPSection {

    private FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
    private FormPanel descriptionPanel = new FormPanel(UIText.DE("Beschreibung"), true);
    private LNLabel nameCaption = LNLabel.createCaption(UIText.DE("Name der Spesenkategorie:"));
    private LNLabel vatCaption = LNLabel.createCaption(UIText.DE("Umsatzsteueranteil:"));
    private PanelStringArea descriptionField = new PanelStringArea();
    /**
     * Field initializers run after the superclass constructor, so context must already be set by
     * then for this field to receive it.
     */
    private PanelDataField nameField = new PanelDataField(context, Name.TYPE);
    private PanelCheckBox activeCheckBox = new PanelCheckBox(UIText.DE("Diese Spesenkategorie ist aktiv."));
    private PanelCheckBox defaultCategoryCheckBox = new PanelCheckBox(UIText.DE("Diese Spesenkategorie ist eine Standardkategorie."));
    private PanelFormattedNumberField vatPercentageField = new PanelFormattedNumberField(0.0, 1.0);

    /**
     * Creates a new instance.
     */
    public ExpenseCategoryDPSection() {
        // The constructor body runs after the field initializers, so every component exists before
        // it is placed.
        buildLayout();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Class getDPSectionModelClass() {
        // The framework is told to use this model class, which grants write or read access
        // depending on a permission.
        return ExpenseCategoryDPSectionModel.class;
    }

    @Override
    public Data getTitle() {
        return UIText.DE("Spesenkategorie");
    }

    /**
     * Initializes the detail panel.
     */
    @Override
    public void initDPSection() {
        // bind ui elements to the model
        nameField.setModelAndKey(model, "expenseCategoryName");
        // The keys are plain strings, so a renamed model property must also be renamed here; the
        // compiler does not check them.
        descriptionField.setModelAndKey(model, "expenseCategoryDescription");
        activeCheckBox.setModelAndKey(model, "expenseCategoryActivated");
        defaultCategoryCheckBox.setModelAndKey(model, "expenseCategoryDefaultCat");
        vatPercentageField.setModelAndKey(model, "expenseCategoryPercentage");
    }

    /**
     * Sets whether the components of this detail panel should be usable.
     * 
     * @param usable flag to set
     */
    @Override
    public void setUsableComponents(boolean usable) {
        // Every input sits inside one of these two panels, so switching both covers the whole
        // section.
        generalPanel.setUsable(usable);
        descriptionPanel.setUsable(usable);
    }

    /**
     * Builds the layout.
     */
    private void buildLayout() {
        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        // The first two arguments are column and row: captions go in column 0 and inputs in column
        // 1.
        generalPanel.add(0, 0, nameCaption, FormAlignment.LABEL_WEST);
        generalPanel.add(1, 0, nameField, FormAlignment.HORIZONTAL_FILL);
        generalPanel.add(0, 1, vatCaption, FormAlignment.LABEL_WEST);
        generalPanel.add(1, 1, vatPercentageField, FormAlignment.HORIZONTAL_FILL);
        // Each check box spans both columns, in rows 2 and 3 below the VAT row.
        generalPanel.add(0, 2, 2, 1, activeCheckBox, FormAlignment.HORIZONTAL_FILL);
        generalPanel.add(0, 3, 2, 1, defaultCategoryCheckBox, FormAlignment.HORIZONTAL_FILL);
        // Extra horizontal space goes to the name field's column.
        generalPanel.addColToFillIfSpaceAvailable(nameField);

        descriptionPanel.add(0, 0, descriptionField, FormAlignment.BOTH_FILL);
        descriptionPanel.addColToFillIfSpaceAvailable(descriptionField);
        // The description area grows in both directions when there is space.
        descriptionPanel.addRowToFillIfSpaceAvailable(descriptionField);

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(this);
        layout.addRow(generalPanel);
        // Only the description panel is a fillable row, so extra height goes to it while the
        // general panel keeps its size.
        layout.addFillableRow(descriptionPanel);
    }

}
