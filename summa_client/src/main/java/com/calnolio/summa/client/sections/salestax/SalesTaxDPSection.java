/*
 * Shows one sales tax configuration in the detail panel: a collapsible general panel with its type
 * label and name field, above a tab manager holding config, account, usages and description tabs.
 * initDPSection builds the layout, binds both fields to the model by key, and then initialises the
 * tabs. Activation, deactivation and usability are passed on to the tab manager, which is created
 * only in buildUI.
 */
package com.calnolio.summa.client.sections.salestax;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

import org.jetbrains.annotations.Nullable;

public final class SalesTaxDPSection extends NonScrollingDPSection {
    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
    /**
     * Assigned only in buildUI, so activate, deactivate and setUsableComponents expect
     * initDPSection to have run first.
     */
    private DPSectionTabManager tabManager;

    @Override
    public Class getDPSectionModelClass() {
        return SalesTaxDPSectionModel.class;
    }

    @Override
    public void initDPSection() {
        // The UI must exist before binding, because the tab manager is created inside buildUI.
        this.buildUI();
        this.typeLabel.setModelAndKey(this.model, "key_type", "oid");
        this.nameField.setModelAndKey(this.model, "name");
        this.tabManager.initDPSection(this);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        this.tabManager.deactivate();
    }

    @Override
    public void activate() {
        super.activate();
        this.tabManager.activate();
    }

    @Nullable
    @Override
    public HelpID getHelpID() {
        return HelpID.create("SalesTaxDPSection");
    }

    @Override
    public Data getTitle() {
        return UIText.DE("Umsatz-/Vorsteuerkonfiguration");
    }

    @Override
    public void setUsableComponents(boolean editable) {
        this.generalPanel.setUsable(editable);
        this.tabManager.setUsable(editable);
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(this.context)};
    }

    private void buildUI() {
        // SalesTaxConfigTab is passed separately from the array of the other three tabs.
        this.tabManager = new DPSectionTabManager(new SalesTaxConfigTab(),
                new DPSectionTab[]{new SalesTaxAccountTab(), new SalesTaxUsagesTab(), new DescriptionDPSectionTab("descriptionMediaDocument", "name")});

        // The row counter places the type on row 0 and the name on row 1, with captions in column
        // 0.
        int row = 0;
        this.generalPanel.add(0, row, LNLabel.createCaption(UIText.DE("Typ:")));
        this.generalPanel.add(1, row, this.typeLabel, FormAlignment.HORIZONTAL_FILL);
        this.generalPanel.addColToFillIfSpaceAvailable(this.typeLabel);

        ++row;
        this.generalPanel.add(0, row, LNLabel.createCaption(UIText.DE("Name:")),
                FormAlignment.LABEL_WEST);
        this.generalPanel.add(1, row, this.nameField, FormAlignment.HORIZONTAL_FILL);
        this.generalPanel.enableToggling("SalesTaxGeneralPanel");

        this.tabManager.initUI();

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(this.generalPanel);
        layout.addRow(this.tabManager.getUIComponent());
        // Only the tab area may shrink when space is short; the general panel keeps its size.
        layout.setCrunchableRow(this.tabManager.getUIComponent(), 30);
    }
}
