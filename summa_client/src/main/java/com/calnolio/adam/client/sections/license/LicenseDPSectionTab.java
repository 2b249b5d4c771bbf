/*
 * Shows and edits the license terms of a detail-panel section, reading and writing every value
 * through the section's shared model by key. initDPSection binds the selectors, number fields and
 * OEM check box to model keys and registers the listeners, so it must run before activate, whose
 * refreshState reads those keys. The three "unlimited" check boxes work against the value 1000:
 * ticking one writes 1000 into its count, and refreshState ticks a box and locks its field
 * whenever the count equals 1000. Changing the product clamps the counts to that product's limits,
 * and the chosen license type picks the activation-code validity text.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.license.LicenseType;
import com.calnolio.lisa.license.legacy.LicenseFunctions;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.i18n.UIText;

public class LicenseDPSectionTab extends DPSectionTab {
    private static final String companyBensKey = "companyBens";
    private static final String fullUsersKey = "fullUsers";
    private static final String readOnlyUsersKey = "readOnlyUsers";
    private static final UIText unlimitedText = UIText.DE("unbegrenzt");
    private static final UIText sixMonthsText = UIText.DE("6 Monate ab Anforderung");
    private static final UIText oneMonthText = UIText.DE("1 Monat ab Anforderung, Lizenz wird nach Anforderung automatisch gesperrt.");

    private final LNLabel licenseTypeLabel = LNLabel.createCaption(UIText.DE("Lizenztyp:"));
    private final LNLabel productLabel = LNLabel.createCaption(UIText.DE("Produkt:"));
    private final LNLabel activationCodeValidityLabel = LNLabel.createCaption(UIText.DE("Gültigkeit des Aktivierungscodes:"));
    private final LNLabel validityTextLabel = new LNLabel();
    private final LNLabel companyCountLabel = LNLabel.createCaption(UIText.DE("Anzahl Buchungskreise:"));
    private final LNLabel fullUsersLabel = LNLabel.createCaption(UIText.DE("Anzahl Benutzer mit Schreib- und Leserechten:"));
    private final LNLabel readOnlyUsersLabel = LNLabel.createCaption(UIText.DE("Anzahl Benutzer mit Leserechten:"));

    private final ListSelectionField licenseTypeSelector = new ListSelectionField();
    private final ListSelectionField productSelector = new ListSelectionField();

    private final PanelFormattedNumberField companyBensField = new PanelFormattedNumberField(1.0, 1000.0);
    private final PanelFormattedNumberField fullUsersField = new PanelFormattedNumberField(1.0, 1000.0);
    private final PanelFormattedNumberField readOnlyUsersField = new PanelFormattedNumberField(new FormattedNumber(0L, 0, true), 0.0, 1000.0);

    private final LNCheckBox companyBensCheckBox = new LNCheckBox(unlimitedText);
    private final LNCheckBox fullUsersCheckBox = new LNCheckBox(unlimitedText);
    private final LNCheckBox readOnlyUsersCheckBox = new LNCheckBox(unlimitedText);
    private final PanelCheckBox oemVersionCheckBox = new PanelCheckBox(UIText.DE("OEM-Version"));
    private final ListSelectionField oemVersionSelector = new ListSelectionField();

    private DPSectionModel sectionModel;
    /**
     * Count or license-type changes only re-derive the widget state, while a product change first
     * lowers the counts to the new product's limits so the refresh reads the clamped values.
     */
    private PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("companyBens") || evt.getPropertyName().equals("fullUsers") || evt.getPropertyName().equals("readOnlyUsers") || evt.getPropertyName().equals("licenceTypeEnum")) {
                refreshState();
            } else if (evt.getPropertyName().equals("applicationType")) {
                clampToProductLimits();
                refreshState();
            }
        }
    };
    /**
     * Handles only the check boxes: events from oemVersionSelector, which is also registered here,
     * match no branch and are ignored.
     */
    private final ActionListener actionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
            if (event.getSource() == companyBensCheckBox) {
                // Unticking falls back to 1, the minimum of companyBensField, so a
                // ticked-then-unticked box yields 1 rather than the value before ticking.
                int newCompanyBens = companyBensCheckBox.isSelected() ? 1000 : 1;
                sectionModel.set(companyBensKey, new FormattedNumber(newCompanyBens, 0, true));
            }
            else if (event.getSource() == fullUsersCheckBox) {
                int newFullUsers = fullUsersCheckBox.isSelected() ? 1000 : 1;
                sectionModel.set(fullUsersKey, new FormattedNumber(newFullUsers, 0, true));
            }
            else if (event.getSource() == readOnlyUsersCheckBox) {
                // Unlike the other two counts, the floor here is 0, matching readOnlyUsersField's
                // range of 0 to 1000.
                int newReadOnlyUsers = readOnlyUsersCheckBox.isSelected() ? 1000 : 0;
                sectionModel.set(readOnlyUsersKey, new FormattedNumber(newReadOnlyUsers, 0, true));
            }
            else if (event.getSource() == oemVersionCheckBox) {
                sectionModel.set("isOEMVersion", oemVersionCheckBox.isSelected());
                refreshState();
            }
        }
    };

    public LicenseDPSectionTab() {
        super(UIText.DE("Lizenz"));
    }

    /**
     * Framework hook that vetoes enabling a widget: a count field stays locked while its model
     * value is exactly 1000 or no licensed product line is selected, and the three check boxes
     * follow the product-line rule alone. Any other widget keeps the requested state. For example,
     * fullUsers at 1000 returns false even when isUsable is true.
     */
    @Override
    public boolean shouldSetUsable(Usable usable, boolean isUsable) {
        if (usable == companyBensField) {
            boolean unlimited = ((FormattedNumber)sectionModel.get(companyBensKey)).intValue() == 1000;
            return !unlimited && isUsable && hasLicensedProductLine();
        } else if (usable == fullUsersField) {
            boolean unlimited = ((FormattedNumber)sectionModel.get(fullUsersKey)).intValue() == 1000;
            return !unlimited && isUsable && hasLicensedProductLine();
        } else if (usable == readOnlyUsersField) {
            boolean unlimited = ((FormattedNumber)sectionModel.get(readOnlyUsersKey)).intValue() == 1000;
            return !unlimited && isUsable && hasLicensedProductLine();
        } else if (usable == companyBensCheckBox || usable == fullUsersCheckBox || usable == readOnlyUsersCheckBox) {
            return hasLicensedProductLine() && isUsable;
        }
        return isUsable;
    }

    /**
     * Each combo box model is tied to one model key, and its item list is read once here from the
     * matching "available…" key. A later change to those lists is not picked up. Listeners are
     * registered on the five keys that affect the derived state.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void initDPSection(DPSection dpSection) {
        sectionModel = dpSection.getDPSectionModel();

        PanelComboBoxModel oemVersionSelectorModel = new PanelComboBoxModel(dpSection.getDPSectionModel(), "oemVersion");
        oemVersionSelectorModel.setItemList((List)dpSection.getDPSectionModel().get("availableOemVersions"));
        oemVersionSelector.setModel(oemVersionSelectorModel);
        oemVersionCheckBox.setModelAndKey(dpSection.getDPSectionModel(), "isOEMVersion");

        PanelComboBoxModel productSelectorModel = new PanelComboBoxModel(dpSection.getDPSectionModel(), "applicationType");
        productSelectorModel.setItemList((List)dpSection.getDPSectionModel().get("availableProductLines"));
        productSelector.setModel(productSelectorModel);
        PanelComboBoxModel licenseTypeModel = new PanelComboBoxModel(dpSection.getDPSectionModel(), "licenceTypeEnum");
        licenseTypeModel.setItemList((List)dpSection.getDPSectionModel().get("availableLicenseTypes"));
        licenseTypeSelector.setModel(licenseTypeModel);

        oemVersionSelector.addActionListener(actionListener);
        oemVersionCheckBox.addActionListener(actionListener);
        companyBensCheckBox.addActionListener(actionListener);
        fullUsersCheckBox.addActionListener(actionListener);
        readOnlyUsersCheckBox.addActionListener(actionListener);

        companyBensField.setModelAndKey(dpSection.getDPSectionModel(), companyBensKey);
        fullUsersField.setModelAndKey(dpSection.getDPSectionModel(), fullUsersKey);
        readOnlyUsersField.setModelAndKey(dpSection.getDPSectionModel(), readOnlyUsersKey);

        dpSection.getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener("companyBens", propertyListener);
        dpSection.getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener("fullUsers", propertyListener);
        dpSection.getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener("readOnlyUsers", propertyListener);
        dpSection.getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener("applicationType", propertyListener);
        dpSection.getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener("licenceTypeEnum", propertyListener);
    }

    /**
     * Refreshes after activating the selectors so check boxes, locks and validity text match the
     * model on every showing of the tab.
     */
    protected void activate() {
        oemVersionSelector.activate();
        licenseTypeSelector.activate();
        productSelector.activate();

        refreshState();
    }

    protected void deactivate() {
        oemVersionSelector.deactivate();
        licenseTypeSelector.deactivate();
        productSelector.deactivate();
    }

    /**
     * Lays out a five-column grid: labels and selectors in columns 0 and 1, counts in columns 2 to
     * 4, one row per count. The validity row spans all five columns. The OEM selector starts
     * hidden until refreshState finds isOEMVersion set.
     */
    protected void initUI() {
        oemVersionSelector.setVisible(false);
        validityTextLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        InnerFormPanel fillerPanel = new InnerFormPanel();
        HorizontalFormFlowLayout fillerLayout = HorizontalFormFlowLayout.createEmbeddedDefault(fillerPanel);
        fillerLayout.addColumn(activationCodeValidityLabel, FormAlignment.LABEL_WEST);
        fillerLayout.addFillableColumn(validityTextLabel);

        add(0, 0, licenseTypeLabel, FormAlignment.LABEL_WEST);
        add(1, 0, licenseTypeSelector);
        add(2, 0, companyCountLabel);
        add(3, 0, companyBensField, FormAlignment.HORIZONTAL_FILL);
        add(4, 0, companyBensCheckBox, FormAlignment.EAST);

        add(0, 1, productLabel, FormAlignment.LABEL_WEST);
        add(1, 1, productSelector);
        add(2, 1, fullUsersLabel);
        add(3, 1, fullUsersField, FormAlignment.HORIZONTAL_FILL);
        add(4, 1, fullUsersCheckBox, FormAlignment.EAST);

        add(0, 2, oemVersionCheckBox);
        add(1, 2, oemVersionSelector);
        add(2, 2, readOnlyUsersLabel);
        add(3, 2, readOnlyUsersField, FormAlignment.HORIZONTAL_FILL);
        add(4, 2, readOnlyUsersCheckBox, FormAlignment.EAST);

        add(0, 3, 5, 1, fillerPanel, FormAlignment.HORIZONTAL_FILL);
    }

    /**
     * Re-derives all dependent state from the model and should be called after any change to
     * counts, product, license type or the OEM flag. The value 1000 both locks a field and ticks
     * its box, so a count typed as 1000 is shown as unlimited.
     */
    private void refreshState() {
        int companyBensValue = ((FormattedNumber) sectionModel.get(companyBensKey)).intValue();
        int fullUsersValue = ((FormattedNumber) sectionModel.get(fullUsersKey)).intValue();
        int readOnlyUsersValue = ((FormattedNumber) sectionModel.get(readOnlyUsersKey)).intValue();

        boolean enableTextFields = isUsable() && hasLicensedProductLine();
        boolean productSelected = isUsable() && hasLicensedProductLine();
        companyBensField.setUsable(enableTextFields && companyBensValue < 1000);
        fullUsersField.setUsable(productSelected && fullUsersValue < 1000);
        readOnlyUsersField.setUsable(productSelected && readOnlyUsersValue < 1000);

        companyBensCheckBox.setUsable(enableTextFields);
        fullUsersCheckBox.setUsable(productSelected);
        readOnlyUsersCheckBox.setUsable(productSelected);

        companyBensCheckBox.setSelected(companyBensValue == 1000);
        fullUsersCheckBox.setSelected(fullUsersValue == 1000);
        readOnlyUsersCheckBox.setSelected(readOnlyUsersValue == 1000);

        // isOEMVersion must hold a Boolean: unboxing a null value here throws.
        boolean isOEMVersion = (Boolean)sectionModel.get("isOEMVersion");
        oemVersionSelector.setVisible(isOEMVersion);

        // Full and consulting licenses show the unlimited text, and partner, education and
        // employee licenses the six-month text. Any other type, including no selection, falls
        // through to the one-month text.
        LicenseType selectedType = (LicenseType) licenseTypeSelector.getSelectedItem();
        if (selectedType == LicenseType.FULL_VERSION || selectedType == LicenseType.CONSULTING_VERSION) {
            validityTextLabel.setText(unlimitedText);
        } else if (selectedType == LicenseType.PARTNER_VERSION || selectedType == LicenseType.EDUCATION_VERSION || selectedType == LicenseType.EMPLOYEE_VERSION) {
            validityTextLabel.setText(sixMonthsText);
        } else {
            validityTextLabel.setText(oneMonthText);
        }
    }

    /**
     * Returns true only for the nine product lines listed. applicationType must be set, since
     * equals is called on it. Every field and check box for the counts is locked while this is
     * false.
     */
    private boolean hasLicensedProductLine() {
        LicenseFunctions.ProductLine productLine = (LicenseFunctions.ProductLine) sectionModel.get("applicationType");
        return productLine.equals(LicenseFunctions.ProductLine.CALNOLIO_CO) || productLine.equals(LicenseFunctions.ProductLine.CALNOLIO_LC) ||
                productLine.equals(LicenseFunctions.ProductLine.CALNOLIO_LC_CO) || productLine.equals(LicenseFunctions.ProductLine.CALNOLIO_EQUITY) ||
                productLine.equals(LicenseFunctions.ProductLine.CALNOLIO_OFFICE_CRM) || productLine.equals(LicenseFunctions.ProductLine.CALNOLIO_SCRIPT_ENGINE) ||
                productLine.equals(LicenseFunctions.ProductLine.CALNOLIO_UPDATE_SERVER) || productLine.equals(LicenseFunctions.ProductLine.CALNOLIO_ADAM) ||
                productLine.equals(LicenseFunctions.ProductLine.CALNOLIO_TEST_SYSTEM);
    }

    /**
     * Lowers each count that exceeds the new product's maximum and never raises one. The
     * legal-entity limit is floored at 1: a product reporting 0 gives a ceiling of 1, so a
     * companyBens of 5 becomes 1. The user limits are used as reported.
     */
    private void clampToProductLimits() {
        LicenseFunctions.ProductLine productLine = (LicenseFunctions.ProductLine) sectionModel.get("applicationType");
        int companyBens = ((FormattedNumber) sectionModel.get(companyBensKey)).intValue();
        int fullUsers = ((FormattedNumber) sectionModel.get(fullUsersKey)).intValue();
        int readOnlyUsers = ((FormattedNumber) sectionModel.get(readOnlyUsersKey)).intValue();

        int maxLegalEntities = Math.max(1, productLine.getMaxLegalEntities());
        int maxFullUsers = productLine.getMaxFullUsers();
        int maxReadOnlyUsers = productLine.getMaxReadOnlyUsers();

        if (companyBens > maxLegalEntities) {
            sectionModel.set(companyBensKey, new FormattedNumber(maxLegalEntities, 0, true));
        }
        if (fullUsers > maxFullUsers) {
            sectionModel.set(fullUsersKey, new FormattedNumber(maxFullUsers, 0, true));
        }
        if (readOnlyUsers > maxReadOnlyUsers) {
            sectionModel.set(readOnlyUsersKey, new FormattedNumber(maxReadOnlyUsers, 0, true));
        }
    }
}
