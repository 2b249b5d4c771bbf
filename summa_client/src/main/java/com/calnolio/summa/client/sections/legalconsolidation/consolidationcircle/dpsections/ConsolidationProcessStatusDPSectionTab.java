/*
 * Builds a detail-panel tab that puts a collapsed status form panel above a nested tab manager
 * holding three ConsolidationCircleStatusConfigTab instances, each bound to its own model key. The
 * lifecycle calls initDPSection, activate and deactivate go straight to that manager, so initUI
 * must run first, because it is the only place the manager is created.
 */
package com.calnolio.summa.client.sections.legalconsolidation.consolidationcircle.dpsections;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;

import ln.base_data.i18n.UIText;

final class ConsolidationProcessStatusDPSectionTab extends DPSectionTab {
    private final FormPanel statusFormPanel = new FormPanel(UIText.DE("Status des Konsolidierungsprozesses"), false);
    private DPSectionTabManager tabManager;

    ConsolidationProcessStatusDPSectionTab() {
        super(UIText.DE("Status des Konsolidierungsprozesses"), true);
    }

    @Override
    protected void initDPSection(DPSection dpSection) {
        tabManager.initDPSection(dpSection);
    }

    @Override
    protected void activate() {
        tabManager.activate();
    }

    @Override
    protected void deactivate() {
        tabManager.deactivate();
    }

    @Override
    public void setUsable(boolean isUsable) {
        super.setUsable(isUsable);
        if (tabManager != null) {
            tabManager.setUsable(isUsable);
        }
    }

    @Override
    protected void initUI() {
        final VerticalFormFlowLayout gl = VerticalFormFlowLayout.createForDetailPanel(this);

        ConsolidationCircleStatusConfigTab capitalProcessStatusTab = new ConsolidationCircleStatusConfigTab(UIText.DE("Kapitalkonsolidierung"), "capitalProcessStatusConfig");
        ConsolidationCircleStatusConfigTab debtProcessStatusTab = new ConsolidationCircleStatusConfigTab(UIText.DE("Schuldenkonsolidierung"), "debtsProcessStatusConfig");
        ConsolidationCircleStatusConfigTab incomeExpenseProcessStatusTab = new ConsolidationCircleStatusConfigTab(UIText.DE("Aufwands- und Ertragskonsolidierung"), "incomeExpenseProcessStatusConfig");

        tabManager = new DPSectionTabManager(
                capitalProcessStatusTab,
                debtProcessStatusTab, incomeExpenseProcessStatusTab);
        // The manager builds its tab UI here, before its component is fetched for the layout rows
        // below.
        tabManager.initUI();
        statusFormPanel.getFormLayout().setCollapsed(true);
        gl.addRow(statusFormPanel);
        
        gl.addRow(tabManager.getUIComponent());
        // Only the manager's row is made crunchable, with weight 30; the status panel row above is
        // added with a plain addRow and gets no such setting.
        gl.setCrunchableRow(tabManager.getUIComponent(), 30);
    }    
}
