/*
 * Tab that hosts a consolidation circle status configuration panel for one status type. The panel
 * is created in initUI and bound to the section's model and context in initDPSection, so initUI
 * must run first; activation needs no work.
 */
package com.calnolio.summa.client.sections.legalconsolidation.consolidationcircle.dpsections;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.summa.client.sections.legalconsolidation.consolidationcircle.ConsolidationCircleStatusConfigPanel;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

final class ConsolidationCircleStatusConfigTab extends DPSectionTab {
    private ConsolidationCircleStatusConfigPanel statusConfigPanel;
    /**
     * Handed to the panel when initUI creates it.
     */
    private final String statusType;

    ConsolidationCircleStatusConfigTab(@NotNull Data name, String statusType) {
        super(true, name);
        this.statusType = statusType;
    }

    protected void initDPSection(DPSection dpSection) {
        this.statusConfigPanel.setModelAndContextAndInit(dpSection.getDPSectionModel(), dpSection.getDetailPanelContext());
    }

    protected void activate() {
    }

    protected void deactivate() {
    }

    protected void initUI() {
        this.statusConfigPanel = new ConsolidationCircleStatusConfigPanel(this.statusType);
        this.getContentPanelLayout().add(0, 0, this.statusConfigPanel);
    }
}
