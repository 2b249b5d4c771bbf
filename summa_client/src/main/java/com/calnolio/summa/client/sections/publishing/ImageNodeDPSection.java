/*
 * Non-scrolling detail section for image nodes. It shows a toggleable general panel with type,
 * name and publishing state above a tab manager holding the image content tab, a usages tab and a
 * description tab. The constructor creates the tabs and builds the whole layout. initDPSection
 * later hands the section to the tab manager and binds the general widgets to model keys.
 * activate, deactivate and setUsableComponents are forwarded to the tab manager, and also to the
 * state combo or the general panel.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.misc.UsagesTab;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.shared.publishing.PublishingState;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

public class ImageNodeDPSection extends NonScrollingDPSection {
    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
    private final ListSelectionField stateField = new ListSelectionField();
    private final PanelLabel lastChangeLabel = new PanelLabel();
    
    /**
     * Created in the constructor and used for initialisation, activation, usability and layout of
     * all tabs.
     */
    private final DPSectionTabManager tabManager;
    
    
    public ImageNodeDPSection() {
        // The content tab is passed on its own, and the usages and description tabs go in the
        // array. The description tab is bound to "descriptionMediaDocument" and "name".
        tabManager = new DPSectionTabManager(new ImageNodeContentDPSectionTab(), 
                new DPSectionTab[] {
                    new UsagesTab(), 
                    new DescriptionDPSectionTab(
                            "descriptionMediaDocument", 
                            "name")
                });
        
        // Must run after tabManager is assigned, because buildGeneralPanel calls
        // tabManager.initUI.
        buildGeneralPanel();
    }


    /**
     * The section model class is DefaultDPSectionModel.
     */
    public Class getDPSectionModelClass() {
        return DefaultDPSectionModel.class;
    }
    
    
    @Override
    public void setUsableComponents(boolean isUsable) {
        generalPanel.setUsable(isUsable);
        tabManager.setUsable(isUsable);
    }
    
    
    @Override
    public void initDPSection() {
        // The tab manager is given this section before the general widgets are bound.
        tabManager.initDPSection(this);
        
        // The type label reads both "key_type" and "oid" from the model.
        typeLabel.setModelAndKey(getDPSectionModel(), "key_type", "oid");
        nameField.setModelAndKey(getDPSectionModel(), "name");
        lastChangeLabel.setModelAndKey(getDPSectionModel(), "keyLastChangeInfo");
        
        PanelComboBoxModel stateFieldModel = new PanelComboBoxModel(getDPSectionModel(), "keyState");
        // The state combo offers every PublishingState constant.
        stateFieldModel.setItemList(PublishingState.values());
        stateField.setModel(stateFieldModel);
    }
    
    
    @Override
    public void activate() {
        tabManager.activate();
        // The tabs are activated before the state combo; deactivate keeps the same order.
        stateField.activate();
    }
    
    
    @Override
    public void deactivate() {
        tabManager.deactivate();
        stateField.deactivate();
    }
    
    private void buildGeneralPanel() {
        InnerFormPanel statePanel = new InnerFormPanel();
        // The state combo and the last-change label sit side by side in one row.
        HorizontalFormFlowLayout stateLayout = HorizontalFormFlowLayout.createEmbeddedDefault(statePanel);
            stateLayout.addColumn(stateField);
            stateLayout.addColumn(lastChangeLabel);
        
        generalPanel.enableToggling("ImageNodeGeneralPanel");
            generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
            generalPanel.add(1, 0, typeLabel, FormAlignment.HORIZONTAL_FILL);
            generalPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
            generalPanel.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);
            generalPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Status:")), FormAlignment.LABEL_WEST);
            generalPanel.add(1, 2, statePanel, FormAlignment.HORIZONTAL_FILL);
            generalPanel.addColToFillIfSpaceAvailable(1);
        // The tab UI is built here, before its component is added to the flow below.
        tabManager.initUI();
        
        // Stacks the general panel above the tab area.
        VerticalFormFlowLayout flow = VerticalFormFlowLayout.createForDetailPanel(this);
        flow.addRow(generalPanel);
        flow.addRow(tabManager.getUIComponent());
    }
}
