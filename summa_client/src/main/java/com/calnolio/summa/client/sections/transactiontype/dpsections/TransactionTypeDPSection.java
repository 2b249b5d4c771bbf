/*
 * Builds the detail-panel section for a single transaction type. The general panel nests a form
 * with the type label and name field above a colour panel. The colour panel has three exclusive
 * radio buttons writing 1, 2 or 3 to the model's "color" and a checkbox bound to "showAlways". The
 * colour panel is visible only while the model's "PROPERTIES_EDITABLE" is true, checked once at
 * init and again on each change event. Below the panel, a tab manager holds the attribute tab and
 * a description tab. Widgets are created in the constructor, while model binding, layout and
 * listener registration happen in initDPSection, with buildLayout first because it creates
 * tabManager.
 */
package com.calnolio.summa.client.sections.transactiontype.dpsections;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.LocalizableFieldModel;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.sections.transactiontype.dpsections.models.TransactionTypeDPSectionModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.SwingConstants;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

public class TransactionTypeDPSection extends NonScrollingDPSection implements Usable.Callback {
    private final FormPanel formPanel = new FormPanel(UIText.DE("Allgemein"), true, this);
    private final DefaultLNTabbedPaneModel tabbedPaneModel = new DefaultLNTabbedPaneModel();
    /**
     * Created in the constructor, with its placement set in initDPSection.
     */
    private final LNTabbedPane tabbedPane;
    /**
     * A field rather than a local, so updateColorPanelVisibility can show or hide the whole colour
     * block.
     */
    private final InnerFormPanel colorPanel;
    private final LNRadioButton defaultColorButton;
    private final LNRadioButton redColorButton;
    private final LNRadioButton greyColorButton;
    /**
     * The radio button models are created in the constructor, attached to their buttons in
     * buildLayout and bound to the model key only afterwards in initDPSection.
     */
    private final PanelRadioButtonModel defaultColorModel;
    private final PanelRadioButtonModel redColorModel;
    private final PanelRadioButtonModel greyColorModel;
    private final PanelCheckBox showAlwaysCheckBox;
    private LocalizableNameField nameField;
    private DPSectionTabManager tabManager;
    private PanelTypeLabel typeLabel;
    private final PropertyChangeListener editableListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            // The name is checked again even though the listener is registered for this property
            // only.
            if (event.getPropertyName().equals("PROPERTIES_EDITABLE")) {
                TransactionTypeDPSection.this.updateColorPanelVisibility();
            }

        }
    };

    public TransactionTypeDPSection() {
        this.tabbedPane = new LNTabbedPane(this.tabbedPaneModel);
        this.colorPanel = new InnerFormPanel();
        this.defaultColorButton = new LNRadioButton(UIText.DE("Standard"));
        this.redColorButton = new LNRadioButton(UIText.DE("rot"));
        this.greyColorButton = new LNRadioButton(UIText.DE("grau"));
        this.defaultColorModel = new PanelRadioButtonModel();
        this.redColorModel = new PanelRadioButtonModel();
        this.greyColorModel = new PanelRadioButtonModel();
        this.showAlwaysCheckBox = new PanelCheckBox(UIText.DE("automatisches Ausblenden von Zeilen und Spalten mit Nullwerten unterdrücken"));
    }


    public void initDPSection() {
        PanelLocalizableNameDataModel localizableNameDataModel = new PanelLocalizableNameDataModel(this.model, "name", AttributableDimensionType.TRANSACTIONTYPE);
        this.nameField = new LocalizableNameField((LocalizableFieldModel) localizableNameDataModel, this.context);
        this.tabbedPane.setTabPlacement(SwingConstants.TOP);
        this.typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(this.getDetailPanelContext());
        this.typeLabel.setModelAndKey(this.model, "typeLabelKey", "oidKey");
        // buildLayout attaches the radio models to their buttons, and the lines below then bind
        // those same models to the model.
        this.buildLayout();
        // Each radio model is tied to "color" with its own value: 1 for "Standard", 2 for "rot"
        // and 3 for "grau". Choosing "rot" therefore stores 2.
        this.defaultColorModel.setModelAndKey(this.model, "color", (byte) 1);
        this.redColorModel.setModelAndKey(this.model, "color", (byte) 2);
        this.greyColorModel.setModelAndKey(this.model, "color", (byte) 3);
        this.showAlwaysCheckBox.setModelAndKey(this.model, "showAlways");
        this.tabManager.initDPSection(this);
        // The listener handles later changes, and the direct call below sets the initial
        // visibility, because no event fires for the value already present.
        this.model.getPropertyChangeFacade().addPropertyChangeListener("PROPERTIES_EDITABLE", this.editableListener);
        this.updateColorPanelVisibility();
    }

    public void activate() {
        // Unlike the group and category sections, this section also calls the base activate and
        // deactivate before forwarding to its own widgets.
        super.activate();
        this.tabManager.activate();
        this.nameField.activate();
        this.typeLabel.activate();
    }

    public void deactivate() {
        super.deactivate();
        this.tabManager.deactivate();
        this.nameField.deactivate();
        this.typeLabel.deactivate();
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(this.context)};
    }

    /**
     * The title is fixed, and the type's name appears only in the tooltip.
     */
    public Data getTitle() {
        return (Data) UIText.DE("Konfiguration");
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("TransactionTypeDPSection");
    }

    public Data getTooltip() {
        // Resolves the name as the title does in the sibling sections: Data is used as is, null
        // becomes Text.NIL and any other object becomes its toString text. The name X gives
        // "Konfiguration der Bewegungsart 'X'".
        Object name = this.model.get("name");
        Data caption = name instanceof Data ? (Data) name : (name == null ? (Data) Text.NIL : (Data) Text.valueOf(name.toString()));
        return (Data) UIText.textDE("Konfiguration der Bewegungsart '%1'").param("%1", caption).build();
    }

    public void setUsableComponents(boolean setUsable) {
        // The form panel covers the type label, the name field and the colour panel, and the tab
        // manager covers the tabs.
        this.formPanel.setUsable(setUsable);
        this.tabManager.setUsable(setUsable);
    }

    public Class getDPSectionModelClass() {
        return TransactionTypeDPSectionModel.class;
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean shouldBeUsable) {
        // The type label gets the inverse of the requested usability, and every other component
        // gets it unchanged.
        if (usable == this.typeLabel) {
            return !shouldBeUsable;
        } else {
            return shouldBeUsable;
        }
    }

    private void buildLayout() {
        this.defaultColorButton.setModel(this.defaultColorModel);
        this.redColorButton.setModel(this.redColorModel);
        this.greyColorButton.setModel(this.greyColorModel);
        // Each button's text is coloured to match the colour it selects, with blue for the
        // default.
        this.defaultColorButton.setForeground(LookAndFeel.COLOR_FOREGROUND_BLUE);
        this.redColorButton.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
        this.greyColorButton.setForeground(LookAndFeel.COLOR_FOREGROUND_GREY);
        // The button group lets only one colour be selected at a time.
        ButtonGroup colorButtonGroup = new ButtonGroup();
        colorButtonGroup.add(this.defaultColorButton);
        colorButtonGroup.add(this.redColorButton);
        colorButtonGroup.add(this.greyColorButton);
        InnerFormPanel colorPanelLeft = new InnerFormPanel();
        HorizontalFormFlowLayout colorPanelRadioButtonsLayout = HorizontalFormFlowLayout.createForRadioButtons(colorPanelLeft);
        colorPanelRadioButtonsLayout.addColumn(this.defaultColorButton);
        colorPanelRadioButtonsLayout.addColumn(this.redColorButton);
        colorPanelRadioButtonsLayout.addColumn(this.greyColorButton);
        // Sharing one width controller for column 0 of both the main form and the colour panel
        // keeps the "Typ:", "Name:" and "Farbe:" captions the same width, even though they sit in
        // separate panels.
        FormLayout.ColumnWidthController columnWidthController = new FormLayout.ColumnWidthController();

        InnerFormPanel form = new InnerFormPanel();

        FormLayout mainLayout = FormLayout.createEmbeddedDefault(form);
        mainLayout.setColumnWidthController(0, columnWidthController);

        FormLayout colorPanelLayout = FormLayout.createEmbeddedDefault(this.colorPanel);
        colorPanelLayout.setColumnWidthController(0, columnWidthController);
        colorPanelLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Farbe:")));
        colorPanelLayout.add(1, 0, colorPanelLeft);
        // The checkbox spans both columns of the colour panel's second row.
        colorPanelLayout.add(0, 1, 2, 1, this.showAlwaysCheckBox);

        // The attribute tab is passed as the separate first tab. The description tab edits the
        // "descriptionMediaDocument" key and uses "name" for its text.
        this.tabManager = new DPSectionTabManager(AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.TRANSACTIONTYPE), new DPSectionTab[]{new DescriptionDPSectionTab("descriptionMediaDocument", "name")});

        mainLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")));
        mainLayout.add(1, 0, this.typeLabel, FormAlignment.HORIZONTAL_FILL);
        mainLayout.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
        mainLayout.add(1, 1, this.nameField, FormAlignment.HORIZONTAL_FILL);
        // The name field's column takes the spare width in the nested form.
        mainLayout.addColumnToFillIfSpaceAvailable(this.nameField);

        this.formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        // The nested form fills the width of row 0, and the colour panel sits below it in row 1.
        this.formPanel.add(0, 0, form, FormLayout.HORIZONTAL_FILL);
        this.formPanel.add(0, 1, this.colorPanel);
        this.formPanel.addColToFillIfSpaceAvailable(0);
        this.formPanel.enableToggling("TransactionTypGeneralPanel");

        this.tabManager.initUI();

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(this.formPanel);
        layout.addRow(this.tabManager.getUIComponent());
        // The tab area may shrink to 30, so the general form keeps its height first.
        layout.setCrunchableRow(this.tabManager.getUIComponent(), 30);

    }

    private void updateColorPanelVisibility() {
        // The model must hold a Boolean under this key, because it is unboxed directly.
        Boolean editable = (Boolean) this.model.get("PROPERTIES_EDITABLE");
        this.colorPanel.setVisible(editable.booleanValue());
    }

}
