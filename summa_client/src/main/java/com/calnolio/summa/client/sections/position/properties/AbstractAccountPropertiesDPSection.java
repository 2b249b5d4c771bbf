/*
 * Builds the general properties page for an account in the position tree: a type label, a
 * localizable name field and three color radio buttons bound to one model key. It also embeds the
 * extra tabs held by the section helper. initDPSection must run first, because it creates the name
 * field and type label that initLayout places and that activate, deactivate and
 * setUsableComponents later use. Usability requests pass through shouldSetUsable, which keeps the
 * name field locked for position accounts and lets the type label only ever be switched off on
 * other accounts.
 */
package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.LocalizableFieldModel;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Properties page of the position tree.
 */
public abstract class AbstractAccountPropertiesDPSection extends NonScrollingDPSection implements Usable.Callback {

    /**
     * Model key shared by all three color buttons; each button writes its own byte value under
     * this key.
     */
    private static final String colorKey = "color";

    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true, this);

    private LocalizableNameField nameField;

    private final LNRadioButton standardButton = new LNRadioButton(UIText.DE("Standard"));
    private final LNRadioButton redButton = new LNRadioButton(UIText.DE("rot"));
    private final LNRadioButton greyButton = new LNRadioButton(UIText.DE("grau"));

    private final PanelRadioButtonModel standardModel = new PanelRadioButtonModel();
    private final PanelRadioButtonModel redModel = new PanelRadioButtonModel();
    private final PanelRadioButtonModel greyModel = new PanelRadioButtonModel();

    private PanelTypeLabel typeLabel;
    /**
     * Provides the additional tabs below the general panel and is initialized, activated and made
     * usable together with this section.
     */
    private final AccountPropertiesTabs sectionHelper = new AccountPropertiesTabs();

    @Override
    public void initDPSection() {
        // Runs before the fields are created so the helper's tabs exist when initLayout adds its
        // UI component.
        sectionHelper.initDPSection(this);

        final PanelLocalizableNameDataModel localizableNameModel = new PanelLocalizableNameDataModel(model, "name",
                AttributableDimensionType.VALUEHOLDER);
        // The name field and type label must exist before initLayout, which places them in the
        // general panel.
        this.nameField = new LocalizableNameField((LocalizableFieldModel) localizableNameModel, context);
        this.typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(getDetailPanelContext());

        initLayout();

        // set models
        standardModel.setModelAndKey(model, AbstractAccountPropertiesDPSection.colorKey, (byte) 1);
        // The three buttons share one key and differ only in the stored byte (1 standard, 2 red, 3
        // grey); the button group set up in initLayout keeps at most one of them selected.
        redModel.setModelAndKey(model, AbstractAccountPropertiesDPSection.colorKey, (byte) 2);
        greyModel.setModelAndKey(model, AbstractAccountPropertiesDPSection.colorKey, (byte) 3);

        // The type label reads its text and the object ID from two separate model keys.
        typeLabel.setModelAndKey(model, "accountTypeString", "accountOIDString");
    }

    @Override
    public void activate() {
        sectionHelper.activate();
        nameField.activate();
        typeLabel.activate();
    }

    @Override
    public void deactivate() {
        sectionHelper.deactivate();
        nameField.deactivate();
        typeLabel.deactivate();
    }

    @NotNull
    @Override
    public Data getTitle() {
        return UIText.DE("Eigenschaften");
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("AccountPropertiesDPSection");
    }

    @NotNull
    public Data getTooltip() {
        return UIText.DE("Eigenschaften");
    }

    /**
     * The type label is not passed here, so its state changes only through shouldSetUsable.
     */
    @Override
    public void setUsableComponents(final boolean usable) {
        generalPanel.setUsable(usable);
        sectionHelper.setUsable(usable);
        nameField.setUsable(usable);
    }

    /**
     * For position accounts the name field always stays locked and every other component follows
     * the request. For other accounts the type label is allowed to change only when it is
     * currently usable and is being disabled, so it can be switched off but never back on; every
     * other component follows the request.
     */
    @Override
    public boolean shouldSetUsable(final Usable component, final boolean usable) {
        final AccountPropertiesDPSectionModel accountModel = (AccountPropertiesDPSectionModel) model;
        if (accountModel.isPositionAccount()) {
            return usable && !Util.equals(component, nameField);
        } else {
            if (component == typeLabel) {
                return !usable && component.isUsable();
            } else {
                return usable;
            }
        }
    }

    public Class getDPSectionModelClass() {
        return AccountPropertiesDPSectionModel.class;
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[] { new ChangeEventDetailPanelTitleComponent(context) };
    }

    public DetailPanelContext getContext() {
        return context;
    }

    /**
     * Lays out three rows (type, name, color), with column 1 taking spare width and shrinking down
     * to 100 when space is short.
     */
    private void initLayout() {
        standardButton.setModel(standardModel);
        redButton.setModel(redModel);
        greyButton.setModel(greyModel);

        standardButton.setForeground(LookAndFeel.COLOR_FOREGROUND_BLUE);
        redButton.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
        greyButton.setForeground(LookAndFeel.COLOR_FOREGROUND_GREY);

        // The button group makes the three color buttons mutually exclusive.
        final ButtonGroup group = new ButtonGroup();
        group.add(standardButton);
        group.add(redButton);
        group.add(greyButton);

        final InnerFormPanel colorPanel = new InnerFormPanel();
        final HorizontalFormFlowLayout colorLayout = HorizontalFormFlowLayout.createForRadioButtons(colorPanel);
        colorLayout.addColumn(standardButton);
        colorLayout.addColumn(redButton);
        colorLayout.addColumn(greyButton);

        generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")));
        generalPanel.add(1, 0, typeLabel, FormPanel.HORIZONTAL_FILL);

        generalPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormPanel.LABEL_WEST);
        generalPanel.add(1, 1, nameField, FormPanel.HORIZONTAL_FILL);

        generalPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Farbe:")), FormPanel.LABEL_WEST);
        generalPanel.add(1, 2, colorPanel, FormPanel.WEST);
        generalPanel.addColToFillIfSpaceAvailable(1);
        generalPanel.setColToCrunchIfNecessary(1, 100);

        // The name row may shrink down to 20 when vertical space runs out.
        generalPanel.setRowToCrunchIfNecessary(nameField, 20);

        generalPanel.enableToggling("AccountPropertiesGeneralPanel");
        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

        // The general panel goes on top, with the helper's tab component stacked below it.
        final VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(generalPanel);
        layout.addRow(sectionHelper.getUIComponent());
    }

}
