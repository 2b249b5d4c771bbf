/*
 * Builds the detail-panel section for a period dimension subset: a collapsible general panel with
 * type, name and short description bound to the model, above a tab manager with an element tab,
 * the attribute tab and a description tab. initDPSection binds the fields, creates the manager,
 * initialises its tabs and then builds the layout. activate, deactivate and setUsableComponents
 * forward to the manager, so they need initDPSection to have run. Help ID and title are both read
 * from the model.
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

public class PeriodDimensionSubsetDPSection extends NonScrollingDPSection {

    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    private final LNLabel nameLabel = LNLabel.createCaption(UIText.DE("Name:"));
    /**
     * Built during field initialisation, so it uses the inherited context as it stands at
     * construction.
     */
    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
    private final LNLabel shortDescriptionLabel = LNLabel.createCaption(UIText.DE("Kurzbeschreibung:"));
    private final PanelStringField shortDescriptionField = new PanelStringField();
    private DPSectionTabManager tabManager;

    @Nullable
    @Override
    public HelpID getHelpID() {
        // Uses the same per-dimension-type help ID that the attribute tab's help link opens.
        return ((DimensionType) model.get("dimensionType")).createHelpID();
    }

    @Override
    public Class getDPSectionModelClass() {
        return BIDPSectionModel.class;
    }

    /**
     * A Data value is returned unchanged, null gives Text.NIL, and anything else is wrapped as
     * text of its toString(); for example, a plain String "Months" becomes Text "Months".
     */
    public Data getTitle() {
        Object value = model.get("name");
        if(value instanceof Data){
            return (Data) value;
        }

        return value == null ? (Data) Text.NIL : (Data) Text.valueOf(value.toString());
    }

    public void initDPSection() {
        // The type label reads both the "type" and "keyOID" model keys.
        typeLabel.setModelAndKey(model, "type", "keyOID");
        nameField.setModelAndKey(model, "name");
        shortDescriptionField.setModelAndKey(model, "shortDescription");

        tabManager = new DPSectionTabManager(new PeriodElementDPSectionTab(), new DPSectionTab[] {
                new PeriodAttributeDPSectionTab(),
                new DescriptionDPSectionTab("description", "name")
        });

        // Tabs get the section, and with it the model, before their UI is built; buildLayout comes
        // last because it places the manager's UI component.
        tabManager.initDPSection(this);
        tabManager.initUI();
        buildLayout();
    }

    @Override
    public void deactivate() {
        // The section is deactivated first, then each tab through the manager.
        super.deactivate();
        tabManager.deactivate();
    }

    @Override
    public void activate() {
        super.activate();
        tabManager.activate();
    }

    @Override
    public void setUsableComponents(final boolean usable) {
        // Usability applies to the general panel and, through the manager, to every tab.
        this.generalPanel.setUsable(usable);
        this.tabManager.setUsable(usable);
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        // Returns a new one-element array with a change-event title component on every call.
        return new DetailPanelTitleComponent[] {
                new ChangeEventDetailPanelTitleComponent(context)
        };
    }

    private void buildLayout() {
        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")));
        generalPanel.add(1, 0, typeLabel, FormPanel.HORIZONTAL_FILL);
        generalPanel.add(0, 1, nameLabel, FormPanel.LABEL_WEST);
        generalPanel.add(1, 1, nameField, FormPanel.HORIZONTAL_FILL);
        generalPanel.add(0, 2, shortDescriptionLabel, FormPanel.LABEL_WEST);
        generalPanel.add(1, 2, shortDescriptionField, FormPanel.HORIZONTAL_FILL);
        // The name column takes any spare width.
        generalPanel.addColToFillIfSpaceAvailable(nameField);
        // The string passed here is the key under which this panel's toggle is registered.
        generalPanel.enableToggling("periodDimensionSubsetGeneralPanel");
        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

        // Stacks the general panel above the tab area.
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(generalPanel);
        layout.addRow(tabManager.getUIComponent());
    }

    ClarkAppFrameViewConfig getViewConfig(){
        // The cast requires the context's view config to be a ClarkAppFrameViewConfig.
        return (ClarkAppFrameViewConfig) context.getAppFrameViewConfig();
    }
}
