/*
 * Provides the license detail-panel section, where a license record is edited through widgets
 * bound by key to the shared section model. initDPSection binds every widget, registers model
 * listeners and builds the layout, so it must run before activate, which uses the OEM selection
 * field it creates. Radio buttons write the license type and product line into the model, and
 * changes to those keys or to the three quantity keys come back through listeners. Those listeners
 * call updateFieldStates, which recomputes from the model and the usable flag which fields are
 * visible, editable and checked. Two buttons copy the activation code to the clipboard and save a
 * license file whose bytes come from the server.
 */
package com.calnolio.adam.client.sections.license;

import static com.calnolio.lisa.license.UILicenseTypeConverter.convert;
import static ln.base_data.i18n.UIText.DE;
import static ln.base_data.i18n.UIText.textDE;

import com.calnolio.adam.shared.communication.servlet.imdb.LicenseServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.license.LicenseType;
import com.calnolio.lisa.license.legacy.LicenseFunctions.ProductLine;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelDayField;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.panelwidgets.PanelStringArea;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.clipboard.StringClipboardContent;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.ui_x.XWindow;

/**
 * Implements Usable.Callback so that generalPanel, which is built with this section as its
 * callback, can ask shouldSetUsable before it changes a child's usable state.
 */
public class LicenseDPSection extends AbstractDPSection implements Usable.Callback {

    private final LNPanel panel = new LNPanel();
    /**
     * Only this panel gets the section as its callback, so shouldSetUsable is consulted for its
     * children, among them createLicenseFileButton.
     */
    private final FormPanel generalPanel = new FormPanel(DE("Allgemein"), true, this);
    private final FormPanel licensePanel = new FormPanel(DE("Lizenz"), true);
    private final FormPanel remarksPanel = new FormPanel(DE("Bemerkungen"), true);

    private final LNLabel typeCaption = LNLabel.createCaption(DE("Typ:"));
    private final LNLabel nameCaption = LNLabel.createCaption(DE("Name:"));
    private final LNLabel licensedToCaption = LNLabel.createCaption(DE("Lizenziert für:"));
    private final LNLabel serialNumberCaption = LNLabel.createCaption(DE("Serien-Nr:"));
    private final LNLabel activationCodeCaption = LNLabel.createCaption(DE("Aktivierungscode:"));

    private final PanelTypeLabel typeNameLabel = PanelTypeLabel.createForElementConfiguration();
    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
    private final PanelStringArea licenseOwnerArea = new PanelStringArea();
    private final PanelLabel serialIdField = new PanelLabel();
    private final PanelLabel activationCodeField = new PanelLabel();
    private final LNButton copyToClipboardButton = new LNButton(DE("In die Zwischenablage"));
    private final LNButton createLicenseFileButton = new LNButton(DE("Lizenzdatei erzeugen"));

    private final LNLabel unlimitedExpirationLabel = LNLabel.createText(DE("unbegrenzt"));
    private final LNRadioButton fullVersionButton = new LNRadioButton(convert(LicenseType.FULL_VERSION));
    private final LNRadioButton educationVersionButton = new LNRadioButton(convert(LicenseType.EDUCATION_VERSION));
    private final LNRadioButton testVersionButton = new LNRadioButton(convert(LicenseType.TEST_VERSION));
    private final LNRadioButton employeeVersionButton = new LNRadioButton(convert(LicenseType.EMPLOYEE_VERSION));
    private final LNRadioButton consultingVersionButton = new LNRadioButton(convert(LicenseType.CONSULTING_VERSION));
    private final LNRadioButton partnerVersionButton = new LNRadioButton(convert(LicenseType.PARTNER_VERSION));
    private final PanelDayField expirationDayField = new PanelDayField();
    private final PanelCheckBox activatedCheckBox = new PanelCheckBox(DE("aktiviert"));
    private final LNRadioButton calnoLioOneButton = new LNRadioButton(Text.valueOf("CalnoLio.one"));
    private final LNRadioButton calnoLioCoButton = new LNRadioButton(Text.valueOf("CalnoLio.CO"));
    private final LNRadioButton calnoLioLcButton = new LNRadioButton(Text.valueOf("CalnoLio.LC"));
    private final LNRadioButton calnoLioLcCoButton = new LNRadioButton(Text.valueOf("CalnoLio.LC/CO"));
    private final LNRadioButton calnoLioEquityButton = new LNRadioButton(Text.valueOf("CalnoLio.EQ"));
    private final LNRadioButton calnoLioTestSystemButton = new LNRadioButton(Text.valueOf("CalnoLio.TestSystem"));
    /**
     * The company count field accepts values from 1 to 1000, and 1000 is treated elsewhere as
     * unlimited.
     */
    private final PanelFormattedNumberField companyBensField = new PanelFormattedNumberField(1.0, 1000.0);
    private final PanelFormattedNumberField fullUsersField = new PanelFormattedNumberField(1.0, 1000.0);
    /**
     * Read-only users may be zero, so this field starts from a formatted zero and its minimum is
     * 0.0 rather than 1.0.
     */
    private final PanelFormattedNumberField readOnlyUsersField =
            new PanelFormattedNumberField(new FormattedNumber(0, 0, true), 0.0, 1000.0);
    private final LNCheckBox companyBensUnlimitedBox = new LNCheckBox(DE("unbegrenzt"));
    private final LNCheckBox fullUsersUnlimitedBox = new LNCheckBox(DE("unbegrenzt"));
    private final LNCheckBox readOnlyUsersUnlimitedBox = new LNCheckBox(DE("unbegrenzt"));
    private final PanelCheckBox oemVersionBox = new PanelCheckBox(DE("OEM-Version"));
    /**
     * Not final because it needs the model, which exists only when initDPSection runs; it stays
     * null until then.
     */
    private ListSelectionField oemVersionSelection;
    private final PanelStringArea descriptionArea = new PanelStringArea();

    /**
     * These keys name the quantity properties both for binding the fields and for matching
     * property change events, so each must equal the model's property name.
     */
    private static final String companyBensKey = "companyBens";
    private static final String fullUsersKey = "fullUsers";
    private static final String readOnlyUsersKey = "readOnlyUsers";

    /**
     * Last value passed to setUsableComponents; updateFieldStates ANDs it into every enable
     * decision, so quantity widgets stay locked while the section is read-only.
     */
    private boolean usable;

    /**
     * Registered for the licenseType and isOEMVersion keys, so the name check passes for both
     * registrations and the expiration and OEM widgets are refreshed.
     */
    private final PropertyChangeListener licenseTypeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if (event.getPropertyName().equals("licenseType") || event.getPropertyName().equals("isOEMVersion")) {
                updateFieldStates();
            }
        }
    };

    /**
     * Registered only for the three quantity keys, so the final branch is reached only if it is
     * attached to another key; every accepted key leads to the same full refresh.
     */
    private final PropertyChangeListener quantityListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if (event.getPropertyName().equals(companyBensKey)) {
                updateFieldStates();
            } else if (event.getPropertyName().equals(fullUsersKey)) {
                updateFieldStates();
            } else if (event.getPropertyName().equals(readOnlyUsersKey)) {
                updateFieldStates();
            } else {
                throw new IllegalStateException("snh: " + event.getPropertyName());
            }
        }
    };

    /**
     * One listener serves both buttons and all four checkboxes, dispatching on the event source; a
     * source not listed here throws, so a new widget given this listener needs its own branch.
     */
    private final ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == copyToClipboardButton) {
                copyActivationCode();
            } else if (e.getSource() == createLicenseFileButton) {
                createLicenseFile();
            } else if (e.getSource() == companyBensUnlimitedBox) {
                // Checking the box stores 1000, the unlimited value, and unchecking stores the
                // field minimum of 1; the model change fires quantityListener, which locks the
                // field while the value is 1000.
                int newVal = companyBensUnlimitedBox.isSelected() ? 1000 : 1;
                model.set(companyBensKey, new FormattedNumber(newVal, 0, true));
            } else if (e.getSource() == fullUsersUnlimitedBox) {
                int newVal = fullUsersUnlimitedBox.isSelected() ? 1000 : 1;
                model.set(fullUsersKey, new FormattedNumber(newVal, 0, true));
            } else if (e.getSource() == readOnlyUsersUnlimitedBox) {
                // Unchecking goes back to 0 here, matching this field's lower bound of 0.0 instead
                // of 1.
                int newVal = readOnlyUsersUnlimitedBox.isSelected() ? 1000 : 0;
                model.set(readOnlyUsersKey, new FormattedNumber(newVal, 0, true));
            } else if (e.getSource() == oemVersionBox) {
                // Writing isOEMVersion also fires licenseTypeListener, which shows or hides
                // oemVersionSelection; the direct refresh after it applies the same result.
                model.set("isOEMVersion", oemVersionBox.isSelected());
                updateFieldStates();
            } else {
                throw new IllegalStateException("snh: " + e.getSource());
            }
        }
    };

    /**
     * Binding must come before initLayout, which reads oemVersionSelection's preferred size, and
     * the final updateFieldStates needs every bound value and oemVersionSelection in place.
     */
    public void initDPSection() {
        nameField.setModelAndKey(model, "name");
        licenseOwnerArea.setModelAndKey(model, "licenseOwner");
        serialIdField.setModelAndKey(model, "serialID");
        activationCodeField.setModelAndKey(model, "activationCode");
        typeNameLabel.setModelAndKey(model, "typeNameKey", "oidKey");
        // Each PanelRadioButtonModel ties one button to a single licenseType value, so selecting
        // it writes that constant into the model and a model change selects the matching button.
        fullVersionButton.setModel(new PanelRadioButtonModel(model, "licenseType", LicenseType.FULL_VERSION));
        educationVersionButton.setModel(new PanelRadioButtonModel(model, "licenseType", LicenseType.EDUCATION_VERSION));
        testVersionButton.setModel(new PanelRadioButtonModel(model, "licenseType", LicenseType.TEST_VERSION));
        employeeVersionButton.setModel(new PanelRadioButtonModel(model, "licenseType", LicenseType.EMPLOYEE_VERSION));
        consultingVersionButton
                .setModel(new PanelRadioButtonModel(model, "licenseType", LicenseType.CONSULTING_VERSION));
        partnerVersionButton.setModel(new PanelRadioButtonModel(model, "licenseType", LicenseType.PARTNER_VERSION));
        // The group keeps one license type button selected at a time; the order of adding follows
        // the vertical order used in the layout.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(fullVersionButton);
        buttonGroup.add(consultingVersionButton);
        buttonGroup.add(testVersionButton);
        buttonGroup.add(employeeVersionButton);
        buttonGroup.add(partnerVersionButton);
        buttonGroup.add(educationVersionButton);
        // The product line buttons work the same way as the license type buttons but write to the
        // applicationType key.
        calnoLioOneButton.setModel(new PanelRadioButtonModel(model, "applicationType",
                ProductLine.CALNOLIO_ONE));
        calnoLioCoButton.setModel(new PanelRadioButtonModel(model, "applicationType",
                ProductLine.CALNOLIO_CO));
        calnoLioLcButton.setModel(new PanelRadioButtonModel(model, "applicationType",
                ProductLine.CALNOLIO_LC));
        calnoLioLcCoButton.setModel(new PanelRadioButtonModel(model, "applicationType",
                ProductLine.CALNOLIO_LC_CO));
        calnoLioEquityButton.setModel(new PanelRadioButtonModel(model, "applicationType",
                ProductLine.CALNOLIO_EQUITY));
        calnoLioTestSystemButton.setModel(new PanelRadioButtonModel(model, "applicationType",
                ProductLine.CALNOLIO_TEST_SYSTEM));
        // The OEM choices come from availableOemVersions as read once here, so a later change of
        // that list is not loaded into the combo box by this section.
        PanelComboBoxModel oemVersionModel = new PanelComboBoxModel(model, "oemVersion");
        oemVersionModel.setItemList((List) model.get("availableOemVersions"));
        oemVersionSelection = new ListSelectionField(oemVersionModel);
        oemVersionBox.setModelAndKey(model, "isOEMVersion");
        ButtonGroup applicationButtonGroup = new ButtonGroup();
        applicationButtonGroup.add(calnoLioOneButton);
        applicationButtonGroup.add(calnoLioCoButton);
        applicationButtonGroup.add(calnoLioLcButton);
        applicationButtonGroup.add(calnoLioLcCoButton);
        applicationButtonGroup.add(calnoLioEquityButton);
        applicationButtonGroup.add(calnoLioTestSystemButton);
        expirationDayField.setModelAndKey(model, "expirationDay");
        activatedCheckBox.setModelAndKey(model, "activated");
        companyBensField.setModelAndKey(model, companyBensKey);
        fullUsersField.setModelAndKey(model, fullUsersKey);
        readOnlyUsersField.setModelAndKey(model, readOnlyUsersKey);
        // One listener serves all three quantity keys and tells them apart by property name.
        model.getPropertyChangeFacade().addPropertyChangeListener(companyBensKey, quantityListener);
        model.getPropertyChangeFacade().addPropertyChangeListener(fullUsersKey, quantityListener);
        model.getPropertyChangeFacade().addPropertyChangeListener(readOnlyUsersKey, quantityListener);
        // Clamping comes first so that quantities above the new product line's limits are lowered
        // before the widgets are recomputed. If fullUsers is 1000 and the new line's
        // getMaxFullUsers is 5, the value becomes 5, the field unlocks and the unlimited box
        // clears.
        model.getPropertyChangeFacade().addPropertyChangeListener("applicationType", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                clampQuantities();
                updateFieldStates();
            }
        });
        descriptionArea.setModelAndKey(model, "description");
        model.getPropertyChangeFacade().addPropertyChangeListener("licenseType", licenseTypeListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("isOEMVersion", licenseTypeListener);
        initLayout();
        updateFieldStates();
    }

    @Override
    public void activate() {
        updateFieldStates();
        oemVersionSelection.activate();
    }

    @Override
    public void deactivate() {
        // Pairs with activate so that the OEM selection only works while the section is shown.
        oemVersionSelection.deactivate();
    }

    @Override
    public Data getTitle() {
        return DE("Lizenz");
    }

    @Override
    public Data getTooltip() {
        return DE("Lizenz");
    }

    @Override
    public void setUsableComponents(boolean newValue) {
        usable = newValue;
        generalPanel.setUsable(usable);
        licensePanel.setUsable(usable);
        remarksPanel.setUsable(usable);
        calnoLioTestSystemButton.setUsable(usable && SecurityManager.current().hasPermission(
                        SarahPermissions.LicenseCalnoLioInternalModulesPermission));
        // The quantity widgets are then set again from the new usable value, after the panels have
        // set all of their children.
        updateFieldStates();
    }

    @Override
    public Class getDPSectionModelClass() {
        return LicenseDPSectionModel.class;
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean newValue) {
        // For every component other than the license file button the requested state is applied as
        // is.
        if (usable == createLicenseFileButton) {
            return !newValue && isTestSystemAllowed();
        }
        return newValue;
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        // The lambda hands the model over on demand instead of as a fixed value.
        return new DetailPanelTitleComponent[] { new TaskableDetailPanelTitleComponent(context, () -> model),
                new ChangeEventDetailPanelTitleComponent(context) };
    }

    private void initLayout() {
        // Only these two buttons, the three unlimited boxes and the OEM box use actionListener;
        // any other source would reach the throwing branch.
        copyToClipboardButton.addActionListener(actionListener);
        createLicenseFileButton.addActionListener(actionListener);

        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        generalPanel.add(0, 0, typeCaption);
        // The type label spans columns 1 to 3 of row 0, and name and license owner take the left
        // columns below it, with serial number, activation code and the two buttons in columns 2
        // and 3.
        generalPanel.add(1, 0, 3, 1, typeNameLabel, FormPanel.HORIZONTAL_FILL);
        generalPanel.addColToFillIfSpaceAvailable(nameField);
        generalPanel.add(0, 1, nameCaption, FormPanel.LABEL_WEST);
        generalPanel.add(1, 1, nameField, FormPanel.HORIZONTAL_FILL);
        generalPanel.add(2, 1, serialNumberCaption);
        generalPanel.add(3, 1, serialIdField);
        generalPanel.add(0, 2, licensedToCaption, FormPanel.LABEL_WEST);
        // The owner area spans rows 2 to 4 so that it lines up with the activation code row and
        // both buttons.
        generalPanel.add(1, 2, 1, 3, licenseOwnerArea, FormPanel.BOTH_FILL);
        generalPanel.add(2, 2, activationCodeCaption);
        generalPanel.add(3, 2, activationCodeField);
        generalPanel.add(2, 3, copyToClipboardButton);
        generalPanel.add(2, 4, createLicenseFileButton, FormPanel.HORIZONTAL_FILL);
        // The string is the key under which this panel's toggle state is kept.
        generalPanel.enableToggling("LicenseGeneralPanel");

        companyBensField.setPreferredWidth(40);
        fullUsersField.setPreferredWidth(40);
        readOnlyUsersField.setPreferredWidth(40);

        companyBensUnlimitedBox.addActionListener(actionListener);
        fullUsersUnlimitedBox.addActionListener(actionListener);
        readOnlyUsersUnlimitedBox.addActionListener(actionListener);

        oemVersionBox.addActionListener(actionListener);
        // Gives the OEM checkbox the same height as the combo box beside it, so the row does not
        // change height when updateFieldStates shows or hides the combo box.
        oemVersionBox.setMinimumSize(new Dimension(0, oemVersionSelection.getPreferredSize().height));

        FormLayout layoutManager = licensePanel.getFormLayout();
        layoutManager.add(0, 0, LNLabel.createCaption(DE("Lizenz-Typ:")), FormAlignment.LABEL_WEST);
        layoutManager.add(1, 0, fullVersionButton);
        layoutManager.add(1, 1, consultingVersionButton);
        layoutManager.add(1, 2, testVersionButton);
        layoutManager.add(1, 3, employeeVersionButton);
        layoutManager.add(1, 4, partnerVersionButton);
        layoutManager.add(1, 5, educationVersionButton);

        layoutManager.add(0, 6, LNLabel.createCaption(DE("Gültig bis:")), FormAlignment.LABEL_WEST);
        // The expiration field and the unlimited label share cell (1, 6); updateFieldStates always
        // makes exactly one of them visible.
        layoutManager.add(1, 6, expirationDayField);
        layoutManager.add(1, 6, unlimitedExpirationLabel);
        layoutManager.add(1, 7, activatedCheckBox);

        layoutManager.add(2, 0, LNLabel.createCaption(DE("Anwendung:")), FormAlignment.LABEL_WEST);
        layoutManager.add(3, 0, calnoLioOneButton);
        layoutManager.add(3, 1, calnoLioCoButton);
        layoutManager.add(3, 2, calnoLioLcButton);
        layoutManager.add(3, 3, calnoLioLcCoButton);
        layoutManager.add(3, 4, calnoLioEquityButton);
        layoutManager.add(3, 5, calnoLioTestSystemButton);
        // The OEM checkbox and its selection share row 6 with the expiration date.
        layoutManager.add(3, 6, oemVersionBox);
        layoutManager.add(4, 6, oemVersionSelection);
        // Each quantity row has a caption in column 4, the number field in column 5 and its
        // unlimited box in column 6, next to product line buttons two to four.
        layoutManager.add(4, 2, LNLabel.createCaption(DE("Anzahl Buchungskreise:")), FormAlignment.LABEL_WEST);
        layoutManager.add(5, 2, companyBensField);
        layoutManager.add(6, 2, companyBensUnlimitedBox, FormAlignment.EAST);
        layoutManager.add(4, 3, LNLabel.createCaption(DE("Anzahl Benutzer mit Schreib- und Leserechten:")),
                FormAlignment.LABEL_WEST);
        layoutManager.add(5, 3, fullUsersField);
        layoutManager.add(6, 3, fullUsersUnlimitedBox, FormAlignment.EAST);
        layoutManager.add(4, 4, LNLabel.createCaption(DE("Anzahl Benutzer mit Leserechten:")),
                FormAlignment.LABEL_WEST);
        layoutManager.add(5, 4, readOnlyUsersField);
        layoutManager.add(6, 4, readOnlyUsersUnlimitedBox, FormAlignment.EAST);

        layoutManager = remarksPanel.getFormLayout();
        layoutManager.add(0, 0, descriptionArea, FormAlignment.BOTH_FILL);
        // Column and row 0 take the free space so that the description area grows with the panel.
        layoutManager.addColumnToFillIfSpaceAvailable(0);
        layoutManager.addRowToFillIfSpaceAvailable(0);

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(panel);
        layout.addRow(generalPanel);
        layout.addRow(licensePanel);
        // Only the remarks panel gets a fillable row, so extra height goes to the description and
        // the other two panels keep their preferred size.
        layout.addFillableRow(remarksPanel);
        // the section itself holds the content; the frame scrolls it
        setLayout(new BorderLayout());
        add(panel, BorderLayout.CENTER);
    }

    /**
     * Reads the license type, product line, the three quantities and the OEM flag from the model
     * and casts each of them, so all must be set before this runs. It is the only place that sets
     * visibility, usability and checkbox state for these widgets, and every listener ends here.
     */
    private void updateFieldStates() {
        LicenseType licenseType = (LicenseType) model.get("licenseType");
        // Types that expire show the date field; all others show the fixed unlimited text in the
        // same cell.
        boolean isTimeExpirable = licenseType.isLegacyLicenseTypeExpirable();
        expirationDayField.setVisible(isTimeExpirable);
        unlimitedExpirationLabel.setVisible(!isTimeExpirable);

        ProductLine applicationType = (ProductLine) model.get("applicationType");
        int companyBensVal = (((FormattedNumber) model.get(companyBensKey)).intValue());
        int fullUsersVal = (((FormattedNumber) model.get(fullUsersKey))).intValue();
        int readOnlyUsersVal = (((FormattedNumber) model.get(readOnlyUsersKey))).intValue();
        // Any product line other than the five listed here, for example CALNOLIO_ONE, disables the
        // company count field and its unlimited box.
        final boolean companyBensEnabled =
                usable
                        && (applicationType.equals(ProductLine.CALNOLIO_CO)
                                || applicationType.equals(ProductLine.CALNOLIO_LC)
                                || applicationType.equals(ProductLine.CALNOLIO_LC_CO)
                                || applicationType.equals(ProductLine.CALNOLIO_EQUITY) || applicationType
                                    .equals(ProductLine.CALNOLIO_TEST_SYSTEM));
        // Controls the two user quantity fields and their boxes; it uses the same product lines as
        // the company count.
        final boolean quantitiesEnabled =
                usable
                        && (applicationType.equals(ProductLine.CALNOLIO_CO)
                                || applicationType.equals(ProductLine.CALNOLIO_LC)
                                || applicationType.equals(ProductLine.CALNOLIO_LC_CO)
                                || applicationType.equals(ProductLine.CALNOLIO_EQUITY) || applicationType
                                    .equals(ProductLine.CALNOLIO_TEST_SYSTEM));
        // a value of 1000 stands for "unlimited"
        companyBensField.setUsable(companyBensEnabled && companyBensVal < 1000);
        // A field holding 1000 stays locked even when quantities are allowed, because only its box
        // may leave the unlimited value; unchecking the box writes a normal value and unlocks it.
        fullUsersField.setUsable(quantitiesEnabled && fullUsersVal < 1000);
        readOnlyUsersField.setUsable(quantitiesEnabled && readOnlyUsersVal < 1000);

        // The boxes depend only on the product line and usable, so an unlimited quantity can still
        // be changed back through its box.
        companyBensUnlimitedBox.setUsable(companyBensEnabled);
        fullUsersUnlimitedBox.setUsable(quantitiesEnabled);
        readOnlyUsersUnlimitedBox.setUsable(quantitiesEnabled);
        // The boxes are set from the model values, not the other way round, so a value of 1000
        // that arrives by loading or clamping shows as checked.
        companyBensUnlimitedBox.setSelected(companyBensVal == 1000);
        fullUsersUnlimitedBox.setSelected(fullUsersVal == 1000);
        readOnlyUsersUnlimitedBox.setSelected(readOnlyUsersVal == 1000);

        // Unboxing fails with a NullPointerException if isOEMVersion has never been set in the
        // model.
        boolean oemSelected = (Boolean) model.get("isOEMVersion");
        oemVersionSelection.setVisible(oemSelected);
    }

    /**
     * Lowers each quantity above the current product line's maximum to that maximum and leaves
     * lower values alone; it never raises a value. Each set fires quantityListener, which
     * refreshes the widgets.
     */
    private void clampQuantities() {
        ProductLine applicationType = (ProductLine) model.get("applicationType");
        int companyBensVal = (((FormattedNumber) model.get(companyBensKey)).intValue());
        int fullUsersVal = (((FormattedNumber) model.get(fullUsersKey))).intValue();
        int readOnlyUsersVal = (((FormattedNumber) model.get(readOnlyUsersKey))).intValue();
        // The limits come from the ProductLine constant, so changing a product line's maximum
        // affects only this clamping and not the fixed 1 to 1000 range of the fields.
        int maxCompanyBensVal = applicationType.getMaxLegalEntities();
        int maxFullUsersVal = applicationType.getMaxFullUsers();
        int maxReadOnlyUsersVal = applicationType.getMaxReadOnlyUsers();
        if (companyBensVal > maxCompanyBensVal) {
            model.set(companyBensKey, new FormattedNumber(maxCompanyBensVal, 0, true));
        }
        if (fullUsersVal > maxFullUsersVal) {
            model.set(fullUsersKey, new FormattedNumber(maxFullUsersVal, 0, true));
        }
        if (readOnlyUsersVal > maxReadOnlyUsersVal) {
            model.set(readOnlyUsersKey, new FormattedNumber(maxReadOnlyUsersVal, 0, true));
        }
    }

    /**
     * Returns false only for the test-system product line when the current user lacks the internal
     * modules permission; every other product line, including null through Util.equals, is
     * allowed.
     */
    private boolean isTestSystemAllowed() {
        if (Util.equals((ProductLine) model.get("applicationType"), ProductLine.CALNOLIO_TEST_SYSTEM)) {
            return SecurityManager.current().hasPermission(
                            SarahPermissions.LicenseCalnoLioInternalModulesPermission);
        }
        return true;
    }

    private void copyActivationCode() {
        // The activation code is taken from the label's displayed data and turned into a display
        // string before it is placed on the clipboard.
        StringClipboardContent clipboardContent =
                new StringClipboardContent(DisplayDataFormatContextManager.toDisplayString(activationCodeField
                        .getTextAsData()));
        clipboardContent.toClipboard();
    }

    private void createLicenseFile() {
        // The license is identified by the explorer node currently shown in the model, which must
        // be a DefaultDPSectionModel.
        final IdentifiableView licenseNode = ((DefaultDPSectionModel) model).getCurrentExplorerNode();
        try {
            LicenseServlet ls = (LicenseServlet) ServletAccess.get(LicenseServlet.class);
            // The file contents are fetched from the server before the save dialog opens, so a
            // server error is shown and no dialog appears.
            byte[] bytes = ls.createLicenseFile8_0(licenseNode.getObjectID());
            XWindow window = getXWindow();
            // The chooser suggests the license's name with the sl extension, and the checked file
            // comes back as null when no file is chosen or accepted.
            File targetFile = LisaFileSupport.checkFileForWriting(LisaFileSupport.displaySaveFileChooser(licenseNode.getName(),
                    new String[] { "sl" }, 0, DE("Lizenzdatei speichern"), window), "sl", window, false, true);
            if (targetFile == null) {
                // Nothing is written and no message appears in that case, and the downloaded bytes
                // are dropped.
                return;
            }
            writeLicenseFile(targetFile, bytes);
            Data message = textDE("Die Lizenzdatei '%1' wurde erfolgreich erzeugt!").param("%1", Text.safeValueOf(targetFile.getName())).build();
            LNOptionPane.showInformationMessage(this, DE("Lizenzdatei"), message);
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(context, e);
        } catch (IOException e) {
            LNExceptionDialogCreator.newDialog(context).withTitle(DE("I/O-Fehler")).withMessage(DE("Fehler beim Erzeugen der Lizenzdatei!")).withThrowable(e).show();
        }
    }

    /**
     * Replaces any existing file with exactly the given bytes.
     */
    private void writeLicenseFile(final File targetFile, final byte[] bytes) throws IOException {
        if (targetFile.exists()) {
            targetFile.delete();
        }
        FileOutputStream out = new FileOutputStream(targetFile);
        try {
            out.write(bytes);
            out.flush();
        } finally {
            out.close();
        }
    }
}
