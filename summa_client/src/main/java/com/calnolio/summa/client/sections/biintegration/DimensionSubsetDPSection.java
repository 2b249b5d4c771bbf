/*
 * Detail panel section for one dimension subset. The top is a toggleable general panel with type,
 * name and short-description fields, and below it is a tab manager holding an elements tab, a
 * name-attribute tab and a description tab. The constructor only builds the layout; initDPSection
 * later binds the fields to model keys and hands this section to the tab manager for its tabs.
 * Activation, deactivation and the usable state are passed on to the tab manager as well. The
 * section's model is a BIDPSectionModel.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.biintegration.DimensionType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

public class DimensionSubsetDPSection extends NonScrollingDPSection {

    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    private final LNLabel nameLabel = LNLabel.createCaption(UIText.DE("Name:"));
    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
    private final LNLabel descriptionLabel = LNLabel.createCaption(UIText.DE("Kurzbeschreibung:"));
    private final PanelStringField descriptionField = new PanelStringField();
    private DPSectionTabManager tabManager;

    public DimensionSubsetDPSection() {
        initLayout();
    }

    /**
     * Derives the help topic from the model's "dimensionType"; if that entry is null, this throws
     * NullPointerException.
     */
    @Nullable
    public HelpID getHelpID() {
        return ((DimensionType) model.get("dimensionType")).createHelpID();
    }

    private void initLayout() {
        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")));
        generalPanel.add(1, 0, typeLabel, FormPanel.HORIZONTAL_FILL);
        generalPanel.add(0, 1, nameLabel, FormPanel.LABEL_WEST);
        generalPanel.add(1, 1, nameField, FormPanel.HORIZONTAL_FILL);
        generalPanel.add(0, 2, descriptionLabel, FormPanel.LABEL_WEST);
        generalPanel.add(1, 2, descriptionField, FormPanel.HORIZONTAL_FILL);
        // The name field is the column that takes spare horizontal space.
        generalPanel.addColToFillIfSpaceAvailable(nameField);
        generalPanel.enableToggling("dimensionSubsetGeneralPanel");
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.
                createForDetailPanel(this);
        layout.addRow(generalPanel);
        // The elements tab goes first. It casts its master section to this class to reach
        // getViewConfig, so it works only inside this section.
        tabManager = new DPSectionTabManager(new ElementDPSectionTab(),
                new DPSectionTab[]{new ElementNameAttributeTab(),
                            new DescriptionDPSectionTab("description",
                                    "name")});
        tabManager.initUI();
        layout.addRow(tabManager.getUIComponent());
    }

    @Override
    public Class getDPSectionModelClass() {
        return BIDPSectionModel.class;
    }

    public Data getTitle() {
        // Returns a Data name as it is, Text.NIL when there is no name, and otherwise wraps the
        // name's toString text, so a plain String name becomes Text.valueOf of that string.
        Object name = model.get("name");
        if (name instanceof Data) {
            return (Data) name;
        }
        return (name == null) ? Text.NIL
                              : Text.valueOf(name.toString());
    }

    @Override
    public void initDPSection() {
        // The type label reads both "type" and "keyOID". All field bindings happen here rather
        // than in the constructor, because the model is only available once the section is
        // initialised.
        typeLabel.setModelAndKey(model, "type", "keyOID");
        nameField.setModelAndKey(model, "name");
        descriptionField.setModelAndKey(model, "shortDescription");
        tabManager.initDPSection(this);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        tabManager.deactivate();
    }

    @Override
    public void activate() {
        super.activate();
        tabManager.activate();
    }

    @Override
    public void setUsableComponents(boolean editable) {
        // The general panel and all tabs switch between editable and read-only together.
        generalPanel.setUsable(editable);
        tabManager.setUsable(editable);
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(context)};
    }

    /**
     * Package-private accessor used by ElementDPSectionTab. The cast assumes the frame's view
     * config is a ClarkAppFrameViewConfig.
     */
    ClarkAppFrameViewConfig getViewConfig() {
        return (ClarkAppFrameViewConfig) context.getAppFrameViewConfig();
    }
}
