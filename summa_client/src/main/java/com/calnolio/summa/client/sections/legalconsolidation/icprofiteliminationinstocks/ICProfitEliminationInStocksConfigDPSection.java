/*
 * Shows the general configuration of IC profit elimination in stocks, with a
 * StandardLegalConsolidationConfigPanel on top and a tab manager below holding DefaultValuesTab,
 * DeviatingValuesTab and a description tab. Every lifecycle call is passed on to both parts, and
 * the section declares RelationLegalConsolidationConfigDPSectionModel as its model class.
 */
package com.calnolio.summa.client.sections.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.client.sections.legalconsolidation.StandardLegalConsolidationConfigPanel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

public final class ICProfitEliminationInStocksConfigDPSection extends NonScrollingDPSection {

    private final StandardLegalConsolidationConfigPanel configPanel = new StandardLegalConsolidationConfigPanel();
    private DPSectionTabManager tabManager;

    public ICProfitEliminationInStocksConfigDPSection() {
        buildLayout();
    }

    @Override
    public void initDPSection() {
        // The tabs are initialised with this section first; the config panel then receives the
        // inherited model and context fields directly.
        tabManager.initDPSection(this);

        configPanel.initDPSection(model, context);
    }

    @Override
    public void activate() {
        // Both parts are activated and deactivated in the same order, config panel first, then the
        // tabs.
        configPanel.activate();
        tabManager.activate();
    }

    @Override
    public void deactivate() {
        configPanel.deactivate();
        tabManager.deactivate();
    }

    @Override
    public Data getTitle() {
        return UIText.DE("Allgemein");
    }

    @Nullable
    @Override
    public HelpID getHelpID() {
        return HelpID.create("ICProfitEliminationInStocksConfigDPSection");
    }

    @Override
    public void setUsableComponents(boolean isUsable) {
        configPanel.setUsableComponents(isUsable);
        // tabManager is assigned only in buildLayout, which the constructor body calls, so this
        // check covers any call that arrives before that body has run.
        if (tabManager != null) {
            tabManager.setUsable(isUsable);
        }
    }

    @Override
    public Class getDPSectionModelClass() {
        return RelationLegalConsolidationConfigDPSectionModel.class;
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(context)};
    }

    private void buildLayout() {
        tabManager = new DPSectionTabManager(
                new DefaultValuesTab(),
                new DeviatingValuesTab(),
                new DescriptionDPSectionTab("descriptionMediaDocument", "name"));

        tabManager.initUI();

        final VerticalFormFlowLayout formLayout = VerticalFormFlowLayout.createForDetailPanel(this);
        // Both rows are crunchable, the config panel with 20 and the tabs with 30; the tab row has
        // to be added before setCrunchableRow can refer to its component.
        formLayout.addCrunchableRow(configPanel, 20);
        formLayout.addRow(tabManager.getUIComponent());
        formLayout.setCrunchableRow(tabManager.getUIComponent(), 30);
    }

}
