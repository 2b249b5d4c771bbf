/*
 * Builds and drives the person detail panel. initDPSection creates the remarks editor and the flag
 * sheet, lays out the general, flags and remarks panels, binds each field to a model key, and
 * registers one listener on five of those keys. That listener keeps three derived displays in step
 * with the model: the letter salutation label, the birthday text label, and which of two
 * overlapping address field sets is visible. Two toolbar buttons share one action listener that
 * copies the print address or the e-mail text to the system clipboard. activate and deactivate
 * switch the salutation combo model and the remarks document source on and off in mirrored order,
 * and rely on initDPSection having run first.
 */
package com.calnolio.adam.client.sections.sales;

import com.calnolio.adam.shared.AdamKeys;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelDayField;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.panelwidgets.PanelStringArea;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.panelwidgets.PanelZipCodeField;
import com.calnolio.lisa.util.clipboard.StringClipboardContent;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.AbstractNumberField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.sarah.client.tree.PanelModelSarahMediaDocumentSource;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.SwingConstants;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Detail Panel Section for persons
 *
 */
public class PersonDPSection extends NonScrollingDPSection implements Usable.Callback {

    // Panels used by Section
    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true, this);
    /**
     * Like generalPanel, this panel is handed this section, which implements Usable.Callback;
     * remarksPanel is built without that argument.
     */
    private final FormPanel flagsPanel = new FormPanel(UIText.DE("Flags"), true, this);
    private final FormPanel remarksPanel = new FormPanel(UIText.DE("Bemerkungen"), true);

    /**
     * Holds the country, zip and city fields of both the manual and the automatic address in the
     * same grid cells, plus the copy-address button; updateAddressVisibility decides which set
     * shows.
     */
    private final InnerFormPanel addressPanel = new InnerFormPanel();

    // Fields for general panel
    private final ListSelectionField salutField = new ListSelectionField();
    /**
     * Combo model for salutField, bound to the salut key in initDPSection and limited in
     * buildLayout to the MALE and FEMALE values; activate and deactivate switch it on and off
     * together with the section.
     */
    private final PanelComboBoxModel salutModel = new PanelComboBoxModel();
    private final PanelStringField titleField = new PanelStringField();
    private final PanelStringField lastNameField = new PanelStringField();
    private final PanelStringField firstNameField = new PanelStringField();
    /**
     * Display of the letter salutation, recomputed by updateSalutation whenever salut, title or
     * lastName changes.
     */
    private final LNLabel salutationLabel = new LNLabel();

    private final PanelStringArea positionArea = new PanelStringArea();
    private final PanelStringArea streetArea = new PanelStringArea();
    private final PanelStringField cityField = new PanelStringField();
    private final PanelStringField countryField = new PanelStringField();
    private final PanelZipCodeField zipCodeField = new PanelZipCodeField();
    /**
     * The four automatic widgets mirror the automaticAddress keys; buildLayout makes them
     * non-editable and shouldSetUsable returns false for them, so they only show values.
     */
    private final PanelStringArea automaticStreetArea = new PanelStringArea();
    private final PanelStringField automaticCityField = new PanelStringField();
    private final PanelStringField automaticCountryField = new PanelStringField();
    private final PanelZipCodeField automaticZipField = new PanelZipCodeField();

    /**
     * Holds two radio buttons that both bind the Boolean addressTypeAutomatic key: automaticButton
     * stands for TRUE, individualButton for FALSE.
     */
    private final InnerFormPanel addressTypePanel = new InnerFormPanel();
    private final PanelRadioButtonModel automaticModel = new PanelRadioButtonModel();
    private final PanelRadioButtonModel individualModel = new PanelRadioButtonModel();
    private final LNRadioButton automaticButton = new LNRadioButton(UIText.DE("Automatisch"));
    private final LNRadioButton individualButton = new LNRadioButton(UIText.DE("Individuell"));

    private final PanelStringArea departmentArea = new PanelStringArea();
    private final PanelStringArea phoneArea = new PanelStringArea();
    private final PanelStringArea emailArea = new PanelStringArea();
    /**
     * Sits with birthDayLabel inside birthDayPanel; the label echoes the chosen date as text in
     * parentheses.
     */
    private final PanelDayField birthDayField = new PanelDayField();
    private final LNLabel birthDayLabel = new LNLabel();
    private final InnerFormPanel birthDayPanel = new InnerFormPanel();

    private final PanelStringField consultantField = new PanelStringField();
    /**
     * Caption under consultantField telling that several consultants are separated by a semicolon;
     * setUsableComponents shows it only while the section is usable.
     */
    private final LNLabel consultantHintLabel = LNLabel.createCaption();
    private final InnerFormPanel consultantPanel = new InnerFormPanel();

    private final InnerFormPanel emailFormatPanel = new InnerFormPanel();
    /**
     * htmlModel and textModel share the emailFormatType key; initDPSection binds htmlModel to byte
     * value 1 and textModel to byte value 2.
     */
    private final PanelRadioButtonModel htmlModel = new PanelRadioButtonModel();
    private final PanelRadioButtonModel textModel = new PanelRadioButtonModel();
    private final LNRadioButton htmlButton = new LNRadioButton(UIText.DE("HTML"));
    private final LNRadioButton textButton = new LNRadioButton(UIText.DE("Text"));
    /**
     * The two copy buttons share actionListener, which tells them apart by event source;
     * shouldSetUsable returns true for them even when other components are not usable.
     */
    private final LNButton copyEmailButton =
            LNButton.createToolbarButton(Text.NIL, Symbol.COPY_16,
                    UIText.DE("In die Zwischenablage kopieren"));
    private final LNButton copyAddressButton =
            LNButton.createToolbarButton(Text.NIL, Symbol.COPY_16,
                    UIText.DE("In die Zwischenablage kopieren"));

    /**
     * Assigned only in initDPSection, from the mediaDocument and lastName keys, so activate and
     * deactivate depend on that method having run.
     */
    private PanelModelSarahMediaDocumentSource mediaDocumentSource;
    private EditableHTMLEditor htmlEditor;

    // Panels for the Flags
    private FlagSheetPanel flagSheetPanel;

    /**
     * Registered for the five keys this switch names; any other property name falls through and
     * does nothing. All three salutation inputs lead to the same refresh because the letter
     * salutation is built from them together.
     */
    private PropertyChangeListener propertyListener = event -> {
        switch (event.getPropertyName()) {
            case "birthDayDate":
                updateBirthDay();
                break;
            case "salut":
            case "title":
            case "lastName":
                updateSalutation();
                break;
            case "addressTypeAutomatic":
                updateAddressVisibility();
                break;
        }
    };
    /**
     * For the address button, the model's printAddress value is read as an array of lines; each
     * copied line ends with a newline, and the result goes to the clipboard even when it is empty.
     */
    private ActionListener actionListener = event -> {
        if (event.getSource() == copyAddressButton) {
            final String[] lines = (String[]) model.get("printAddress");
            final StringBuilder text = new StringBuilder();
            int startIndex = 0;

            // Check if we have at least name, firstName and a line
            // that should be used for the address
            if (!individualButton.isSelected() && lines.length > 1) {
                // Reached only with the automatic address type and at least two lines: the first
                // two print lines are swapped, so lines[1] is copied before lines[0]. With five
                // lines [a, b, c, d, e] the text becomes b, a, d, e and c is dropped; with four
                // lines [a, b, c, d] it becomes b, a, c, d.
                final String[] firstAndLastName = new String[]{lines[1], lines[0]};

                // two first lines contain first-/lastName
                text.append(firstAndLastName[0]).append("\n").append(firstAndLastName[1])
                        .append("\n");

                // If we have 5 address lines total, we start at 3rd one,
                // otherwise, we start at 2nd
                startIndex = (lines.length == 5) ? 3 : 2;
            }

            // startIndex stays 0 when the individual type is selected or there is at most one
            // line, so then every non-blank line is copied in its given order. Lines holding only
            // whitespace are skipped here, unlike the two name lines appended above, which are
            // copied as they are.
            for (int i = startIndex; i < lines.length; i++) {
                // if line is not empty
                if (lines[i].trim().length() > 0) {
                    text.append(lines[i]).append("\n");
                }
            }
            final StringClipboardContent clipboardContent =
                    new StringClipboardContent(text.toString());
            clipboardContent.toClipboard();
        } else if (event.getSource() == copyEmailButton) {
            // The e-mail text is trimmed; if nothing remains, the clipboard is left untouched.
            final String email = emailArea.getText().trim();

            if (email.length() > 0) {
                final StringClipboardContent clipboardContent = new StringClipboardContent(email);
                clipboardContent.toClipboard();
            }
        }
    };

    @Override
    public void activate() {
        // salutModel is activated before the document source, which receives the section model;
        // deactivate undoes both in reverse order.
        salutModel.activate();

        mediaDocumentSource.activate(model);
    }

    @Override
    public void deactivate() {
        mediaDocumentSource.deactivate(model);

        salutModel.deactivate();
    }

    @Override
    public void initDPSection() {
        // The document source, editor and flag sheet must exist before buildLayout, which places
        // htmlEditor in remarksPanel and flagSheetPanel in flagsPanel.
        mediaDocumentSource = new PanelModelSarahMediaDocumentSource("mediaDocument",
                "lastName");
        htmlEditor = new EditableHTMLEditor(context, mediaDocumentSource,
                new DefaultSarahHTMLEditorConfig());
        flagSheetPanel = FlagSheetPanel.createForSection(model, context);

        // Build the main layout
        buildLayout();

        // Set the models for the fields
        salutModel.setModelAndKey(model, "salut");
        // Fields are bound after the layout is built. The key strings here are the same ones the
        // listener and the update methods read, so they must change together.
        titleField.setModelAndKey(model, "title");
        lastNameField.setModelAndKey(model, "lastName");
        firstNameField.setModelAndKey(model, "firstName");
        positionArea.setModelAndKey(model, "position");
        departmentArea.setModelAndKey(model, "department");
        phoneArea.setModelAndKey(model, "phone");
        emailArea.setModelAndKey(model, "email");
        birthDayField.setModelAndKey(model, "birthDayDate");
        consultantField.setModelAndKey(model, "consultant");
        // The semicolon is passed as parameter %1 rather than written into the caption text.
        consultantHintLabel.setText(
                UIText.textDE("mehrere Betreuer durch Semikolon (%1) trennen")
                        .param("%1", Text.valueOf(";")).build());
        // Both radio models bind the same key with opposite values; with the ButtonGroup from
        // buildLayout, only one of the two buttons is selected at a time.
        automaticModel.setModelAndKey(model, "addressTypeAutomatic",
                Boolean.TRUE);
        individualModel.setModelAndKey(model, "addressTypeAutomatic",
                Boolean.FALSE);
        automaticStreetArea.setModelAndKey(model, "automaticAddressStreet");
        automaticCityField.setModelAndKey(model, "automaticAddressCity");
        automaticCountryField.setModelAndKey(model, "automaticAddressCountry");
        automaticZipField.setModelAndKey(model, "automaticAddressZip");
        streetArea.setModelAndKey(model, "streetName");
        cityField.setModelAndKey(model, "city");
        countryField.setModelAndKey(model, "country");
        zipCodeField.setModelAndKey(model, "zipCode");
        htmlModel.setModelAndKey(model, "emailFormatType",
                (byte) 1);
        textModel.setModelAndKey(model, "emailFormatType",
                (byte) 2);

        // other initialization
        model.getPropertyChangeFacade().addPropertyChangeListener(
                "salut", propertyListener);
        // The one shared listener is registered once per key; its switch routes each key to the
        // matching update method.
        model.getPropertyChangeFacade().addPropertyChangeListener(
                "title", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener(
                "lastName", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener(
                "addressTypeAutomatic", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener(
                "birthDayDate", propertyListener);

        // The listener reacts only to later changes, so the birthday label, the salutation and the
        // address visibility are filled once here from the values already in the model.
        updateBirthDay();

        // Update salutation
        updateSalutation();

        // Update the visible address fields according to the saved
        // value for addressTypeAutomatic
        updateAddressVisibility();
    }

    /**
     * Names DefaultDPSectionModel as the model class for this section; the raw Class return type
     * carries no generic bound.
     */
    public Class getDPSectionModelClass() {
        return DefaultDPSectionModel.class;
    }

    @NotNull
    @Override
    public Data getTitle() {
        return UIText.DE("Details");
    }

    @Override
    public void setUsableComponents(boolean usable) {
        // Usability is passed on to the three form panels; the consultant hint is hidden, not
        // disabled, while the section is not usable.
        generalPanel.setUsable(usable);
        flagsPanel.setUsable(usable);
        remarksPanel.setUsable(usable);
        consultantHintLabel.setVisible(usable);
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean usableComponents) {
        // Returns false for the four automatic address widgets whatever the flag; otherwise true
        // for the two copy buttons regardless of usableComponents, and usableComponents for
        // everything else. Example: phoneArea with usableComponents false gives false,
        // copyEmailButton gives true, automaticZipField with true still gives false.
        return !(usable == automaticZipField || usable == automaticCityField
                || usable == automaticStreetArea || usable == automaticCountryField)
                &&
                (usable == copyAddressButton || usable == copyEmailButton || usableComponents);
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        // A new array is built on each call; the task component gets a supplier that reads the
        // model field when it is called, not when the array is built.
        return new DetailPanelTitleComponent[]{
                new TaskableDetailPanelTitleComponent(context, () -> model),
                new ChangeEventDetailPanelTitleComponent(context)
        };
    }

    @Override
    public void uiScaleContextChanged(UIScaleContext context) {
        // Repeats the sizing done in buildLayout with scaled values, for example salutField's
        // preferred width becomes context.scaleValue(70) instead of a fixed 70, while current
        // heights are kept.
        super.uiScaleContextChanged(context);
        zipCodeField
                .setMinimumSize(AbstractNumberField.WIDTH_SMALL_NUMBER_FIELD.getPixels(),
                        zipCodeField.getMinimumSize().height);
        automaticZipField.setMinimumSize(AbstractNumberField.WIDTH_SMALL_NUMBER_FIELD.getPixels(),
                automaticZipField.getMinimumSize().height);
        countryField.setMinimumSize(context.scaleValue(25), countryField.getMinimumSize().height);
        automaticCountryField
                .setMinimumSize(context.scaleValue(25), countryField.getMinimumSize().height);
        salutField.setPreferredSize(new Dimension(context.scaleValue(70),
                salutField.getPreferredSize().height));
        // flagsPanel gets the same scaled 350 by 100 base as both its preferred and its minimum
        // size.
        flagsPanel
                .setPreferredSize(new Dimension(context.scaleValue(350), context.scaleValue(100)));
        flagsPanel
                .setMinimumSize(new Dimension(context.scaleValue(350), context.scaleValue(100)));
    }

    /**
     * Build the main layout for the section using the above created components.
     */
    private void buildLayout() {

        // salutationPanel holds the name and address rows and positionPanel the contact rows; both
        // end up side by side in generalPanel.
        final InnerFormPanel salutationPanel = new InnerFormPanel();
        final InnerFormPanel positionPanel = new InnerFormPanel();

        automaticZipField.setMinimumSize(AbstractNumberField.WIDTH_SMALL_NUMBER_FIELD.getPixels(),
                automaticZipField.getMinimumSize().height);
        zipCodeField.setMinimumSize(AbstractNumberField.WIDTH_SMALL_NUMBER_FIELD.getPixels(),
                zipCodeField.getMinimumSize().height);
        // Unscaled base sizes; uiScaleContextChanged replaces them with scaled ones when the scale
        // context changes.
        countryField.setMinimumSize(25, countryField.getMinimumSize().height);
        countryField.setHorizontalAlignment(SwingConstants.CENTER);
        automaticCountryField.setMinimumSize(25, countryField.getMinimumSize().height);
        automaticCountryField.setHorizontalAlignment(SwingConstants.CENTER);
        salutField.setPreferredSize(new Dimension(70,
                salutField.getPreferredSize().height));
        // The automatic address widgets only display values; input goes through the manual fields.
        automaticCityField.setEditable(false);
        automaticCountryField.setEditable(false);
        automaticZipField.setEditable(false);
        automaticStreetArea.setEditable(false);

        // Only MALE and FEMALE are offered in the salutation combo.
        salutModel.setItemList(new AdamKeys.Sales.Salut[]{AdamKeys.Sales.Salut.MALE,
                AdamKeys.Sales.Salut.FEMALE});
        salutField.setModel(salutModel);

        HorizontalFormFlowLayout birthDayFlowLayout = HorizontalFormFlowLayout
                .createEmbeddedDefault
                (birthDayPanel);
        birthDayFlowLayout.addColumn(birthDayField);
        birthDayFlowLayout.addColumn(birthDayLabel);

        VerticalFormFlowLayout consultantFlowLayout = VerticalFormFlowLayout
                .createEmbeddedDefault
                        (consultantPanel);
        consultantFlowLayout.addRow(consultantField);
        consultantFlowLayout.addRow(consultantHintLabel);

        automaticButton.setModel(automaticModel);
        individualButton.setModel(individualModel);
        // The ButtonGroup makes the two address-type buttons mutually exclusive; the e-mail format
        // buttons get the same treatment below.
        ButtonGroup addressTypeGroup = new ButtonGroup();
        addressTypeGroup.add(automaticButton);
        addressTypeGroup.add(individualButton);

        FormLayout addressTypeLayout = FormLayout.createEmbeddedDefault(addressTypePanel);
        addressTypeLayout.add(0, 0, automaticButton);
        addressTypeLayout.add(1, 0, individualButton);
        addressTypeLayout.setHorizontalGapBefore(individualButton, FormGap.GAP_BETWEEN_COLUMNS);

        htmlButton.setModel(htmlModel);
        textButton.setModel(textModel);
        ButtonGroup emailFormatGroup = new ButtonGroup();
        emailFormatGroup.add(htmlButton);
        emailFormatGroup.add(textButton);

        FormLayout emailFormatLayout = FormLayout.createEmbeddedDefault(emailFormatPanel);
        emailFormatLayout.add(0, 0, htmlButton);
        emailFormatLayout.add(1, 0, textButton);
        emailFormatLayout.setHorizontalGapBefore(textButton, FormGap.GAP_BETWEEN_COLUMNS);

        // Build flags panel
        flagsPanel.setPreferredSize(new Dimension(350, 100));
        flagsPanel.setMinimumSize(new Dimension(350, 100));
        // flagSheetPanel fills its single cell vertically; its row and column may grow with spare
        // space and be crunched when space runs short.
        flagsPanel.add(0, 0, flagSheetPanel, FormAlignment.VERTICAL_FILL);
        flagsPanel.addColToFillIfSpaceAvailable(0);
        flagsPanel.setColToCrunchIfNecessary(0, 40);
        flagsPanel.addRowToFillIfSpaceAvailable(0);
        flagsPanel.setRowToCrunchIfNecessary(0, 40);

        remarksPanel.add(0, 0, htmlEditor, FormAlignment.BOTH_FILL);
        remarksPanel.addColToFillIfSpaceAvailable(0);
        remarksPanel.setColToCrunchIfNecessary(0, 40);
        remarksPanel.addRowToFillIfSpaceAvailable(0);
        remarksPanel.setRowToCrunchIfNecessary(0, 10);

        // Both copy buttons get the same listener, which branches on the event source.
        copyAddressButton.addActionListener(actionListener);
        copyEmailButton.addActionListener(actionListener);

        FormLayout addressLayout = FormLayout.createEmbeddedDefault(addressPanel);
        // Manual and automatic fields are added to the same cells (0,0) to (2,0); only the set
        // made visible by updateAddressVisibility shows, and the copy button in column 3 serves
        // both.
        addressLayout.add(0, 0, countryField);
        addressLayout.add(1, 0, zipCodeField);
        addressLayout.add(2, 0, cityField, FormAlignment.HORIZONTAL_FILL);
        addressLayout.add(0, 0, automaticCountryField);
        addressLayout.add(1, 0, automaticZipField);
        addressLayout.add(2, 0, automaticCityField, FormAlignment.HORIZONTAL_FILL);
        addressLayout.add(3, 0, copyAddressButton);

        // Build salutation panel
        final FormLayout salutationPanelLayout = FormLayout.createEmbeddedDefault(salutationPanel);

        salutationPanelLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Anrede:")),
                FormAlignment.LABEL_WEST);
        salutationPanelLayout.add(1, 0, salutField, FormAlignment.HORIZONTAL_FILL);
        salutationPanelLayout.add(2, 0, LNLabel.createCaption(UIText.DE("Titel:")),
                FormAlignment.LABEL_WEST);
        salutationPanelLayout.add(3, 0, titleField, FormAlignment.HORIZONTAL_FILL);

        salutationPanelLayout.add(0, 1, LNLabel.createCaption(UIText.DE("Nachname:")),
                FormAlignment.LABEL_WEST);
        // Name rows span columns 1 to 3, so they line up under both the salutation combo and the
        // title field.
        salutationPanelLayout.add(1, 1, 3, 1, lastNameField, FormAlignment.HORIZONTAL_FILL);
        salutationPanelLayout.add(0, 2, LNLabel.createCaption(UIText.DE("Vorname:")),
                FormAlignment.LABEL_WEST);
        salutationPanelLayout.add(1, 2, 3, 1, firstNameField, FormAlignment.HORIZONTAL_FILL);

        salutationPanelLayout.add(0, 3, LNLabel.createCaption(UIText.DE("Briefanrede:")),
                FormAlignment.LABEL_WEST);
        salutationPanelLayout.add(1, 3, 3, 1, salutationLabel, FormAlignment.HORIZONTAL_FILL);

        salutationPanelLayout.add(0, 4, LNLabel.createCaption(UIText.DE("Straße:")),
                FormAlignment.LABEL_WEST);
        // Both street areas share cell (1,4), as the other address fields share cells in
        // addressPanel.
        salutationPanelLayout.add(1, 4, 3, 1, automaticStreetArea, FormAlignment.BOTH_FILL);
        salutationPanelLayout.add(1, 4, 3, 1, streetArea, FormAlignment.BOTH_FILL);
        salutationPanelLayout
                .add(0, 5, LNLabel.createCaption(UIText.DE("Land / PLZ / Ort:")));
        salutationPanelLayout.add(1, 5, 3, 1, addressPanel, FormAlignment.HORIZONTAL_FILL);
        salutationPanelLayout.add(1, 6, 3, 1, addressTypePanel, FormAlignment.HORIZONTAL_FILL);

        // Columns 1 and 3 take spare width equally, with weight 1.0 each.
        salutationPanelLayout.addColumnToFillIfSpaceAvailable(1, 1.0);
        salutationPanelLayout.addColumnToFillIfSpaceAvailable(3, 1.0);

        // Build position panel
        final FormLayout positionPanelLayout = FormLayout.createEmbeddedDefault(positionPanel);

        positionPanelLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Position:")),
                FormAlignment.LABEL_WEST);
        positionPanelLayout.add(1, 0, positionArea, FormAlignment.HORIZONTAL_FILL);

        positionPanelLayout
                .add(0, 1, LNLabel.createCaption(UIText.DE("Abteilung:")), FormAlignment.LABEL_WEST);
        positionPanelLayout.add(1, 1, departmentArea, FormAlignment.HORIZONTAL_FILL);

        positionPanelLayout
                .add(0, 2, LNLabel.createCaption(UIText.DE("Telefon/Fax:")),
                        FormAlignment.LABEL_WEST);
        positionPanelLayout.add(1, 2, phoneArea, FormAlignment.HORIZONTAL_FILL);

        positionPanelLayout
                .add(0, 3, LNLabel.createCaption(UIText.DE("E-Mail:")), FormAlignment.LABEL_WEST);
        positionPanelLayout.add(1, 3, emailArea, FormAlignment.HORIZONTAL_FILL);
        // The copy button sits to the right of the e-mail area in its own column.
        positionPanelLayout.add(2, 3, copyEmailButton);
        positionPanelLayout
                .add(0, 4, LNLabel.createCaption(UIText.DE("E-Mail-Format:")),
                        FormAlignment.LABEL_WEST);
        positionPanelLayout.add(1, 4, emailFormatPanel, FormAlignment.HORIZONTAL_FILL);

        positionPanelLayout
                .add(0, 5, LNLabel.createCaption(UIText.DE("Geburtsdatum:")),
                        FormAlignment.LABEL_WEST);
        positionPanelLayout.add(1, 5, birthDayPanel);

        positionPanelLayout
                .add(0, 6, LNLabel.createCaption(UIText.DE("Betreuer:")), FormAlignment.LABEL_WEST);
        positionPanelLayout.add(1, 6, consultantPanel, FormAlignment.HORIZONTAL_FILL);

        positionPanelLayout.addColumnToFillIfSpaceAvailable(1);

        // Build general panel
        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        generalPanel.add(0, 0, salutationPanel, FormAlignment.BOTH_FILL);
        generalPanel.add(1, 0, positionPanel, FormAlignment.BOTH_FILL);
        generalPanel.addColToFillIfSpaceAvailable(0, 1.0);
        generalPanel.addColToFillIfSpaceAvailable(1, 1.0);
        generalPanel.addRowToFillIfSpaceAvailable(0);
        generalPanel.setHorizontalGapBefore(positionPanel, FormGap.GAP_BETWEEN_COLUMNS);
        // Toggling is keyed by the simple class name, PersonDPSection.
        generalPanel.enableToggling(PersonDPSection.class.getSimpleName());

        final FormLayout sectionLayout = FormLayout.createEmbeddedDefault(this);

        // generalPanel spans both columns of the first row; below it flagsPanel takes column 0 and
        // remarksPanel column 1, which receives the spare width and height.
        sectionLayout.add(0, 0, 2, 1, generalPanel, FormAlignment.HORIZONTAL_FILL);
        sectionLayout.add(0, 1, flagsPanel, FormAlignment.VERTICAL_FILL);
        sectionLayout.add(1, 1, remarksPanel, FormAlignment.BOTH_FILL);
        sectionLayout.addColumnToFillIfSpaceAvailable(remarksPanel);
        sectionLayout.addRowToFillIfSpaceAvailable(remarksPanel);
    }

    private void updateAddressVisibility() {

        // A null addressTypeAutomatic is treated as false, so the manual fields show. The eight
        // setVisible calls keep exactly one address set visible: the four automatic widgets when
        // the value is true, the four manual ones otherwise.
        final boolean automaticAddressFieldsVisible =
                model.get("addressTypeAutomatic") == null ? false :
                        (Boolean) model.get("addressTypeAutomatic");

        automaticZipField.setVisible(automaticAddressFieldsVisible);
        automaticCityField.setVisible(automaticAddressFieldsVisible);
        automaticStreetArea.setVisible(automaticAddressFieldsVisible);
        automaticCountryField.setVisible(automaticAddressFieldsVisible);
        zipCodeField.setVisible(!automaticAddressFieldsVisible);
        cityField.setVisible(!automaticAddressFieldsVisible);
        streetArea.setVisible(!automaticAddressFieldsVisible);
        countryField.setVisible(!automaticAddressFieldsVisible);
    }

    private void updateBirthDay() {
        // A NIL date clears the label; any other date shows its getDayAsText result wrapped in
        // parentheses by the %1 template.
        final Date birthDay = (Date) model.get("birthDayDate");

        if (birthDay.isNIL()) {
            birthDayLabel.setText(Text.NIL);
        } else {
            birthDayLabel
                    .setText(UIText.textGlobal("(%1)").param("%1", birthDay.getDayAsText()).build
                            ());
        }
    }

    private void updateSalutation() {
        // The letter salutation comes from the Salut value given the title and last name;
        // firstName is not used, and changes to it do not trigger this method.
        final AdamKeys.Sales.Salut salut = (AdamKeys.Sales.Salut) model.get("salut");
        final String title = (String) model.get("title");
        final String lastName = (String) model.get("lastName");
        final Data salutation = salut.getLetterSalutData(title, lastName);
        salutationLabel.setText(salutation);
    }
}
