/*
 * Builds a detail panel section with a general panel (type, name, icon and format rows) stacked
 * above a tab area. The tab area holds a performance tab, a description tab and an auto-hiding
 * attribute tab. initDPSection must run first, because it creates the tab manager that activate,
 * deactivate and setUsableComponents forward to. Each of those lifecycle calls reaches the general
 * panel first and the tab manager second.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.ComponentRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.ConsolidatableHierarchyGeneralPanel;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.PanelContextBuilder;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

public class BusinessUnitGroupIndividualDPSection extends NonScrollingDPSection {

    private final ConsolidatableHierarchyGeneralPanel generalPanel = new ConsolidatableHierarchyGeneralPanel();

    private DPSectionTabManager tabManager;

    @Override
    public void initDPSection() {
        PanelContextBuilder contextBuilder = new PanelContextBuilder()
                .setComponentRows(
                        ComponentRow.TYPE,
                        ComponentRow.NAME,
                        ComponentRow.ICON,
                        ComponentRow.FORMAT
                );

        // The general panel gets the section's own model and context, so it works on the same
        // element as the tabs.
        this.generalPanel.init(this.model, this.context, contextBuilder.createPanelContext());

        // The performance tab is passed on its own, apart from the array. The description tab is
        // bound to the descriptionMediaDocument and name model keys, and the attribute tab is
        // created with auto-hide for consolidation units.
        this.tabManager = new DPSectionTabManager(
                new PerformanceDPSectionTab(),
                new DPSectionTab[]{
                        new DescriptionDPSectionTab("descriptionMediaDocument", "name"),
                        AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS)
                }
        );

        // Binds the tab manager to this section before buildLayout asks it for its UI.
        this.tabManager.initDPSection(this);

        this.buildLayout();
    }

    @Override
    public void activate() {
        this.generalPanel.activate();
        this.tabManager.activate();
    }

    @Override
    public void deactivate() {
        this.generalPanel.deactivate();
        this.tabManager.deactivate();
    }

    @Nullable
    @Override
    public HelpID getHelpID() {
        return HelpID.create("HierarchyBusinessUnitGroupIndividualDPSection");
    }

    @Override
    public Class getDPSectionModelClass() {
        return DefaultConsolidationDPSectionModel.class;
    }

    @Override
    public void setUsableComponents(boolean usable) {
        this.generalPanel.setUsable(usable);
        this.tabManager.setUsable(usable);

        // Both child parts are switched before the superclass applies the change to the section
        // itself.
        super.setUsableComponents(usable);
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(this.context)};
    }

    @Override
    public Data getTitle() {
        // A name that is already Data is returned as is. Any other object is returned through its
        // string form, and a missing name yields Text.NIL.
        Object o = this.model.get("name");
        if (o instanceof Data) {
            return (Data) o;
        } else {
            return (o == null) ? Text.NIL : Text.valueOf(o.toString());
        }
    }

    private void buildLayout() {
        // initUI must run before getUIComponent is called. Rows are stacked with the general panel
        // on top and the tabs below it.
        this.tabManager.initUI();

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(this.generalPanel);
        layout.addRow(this.tabManager.getUIComponent());
    }

}
