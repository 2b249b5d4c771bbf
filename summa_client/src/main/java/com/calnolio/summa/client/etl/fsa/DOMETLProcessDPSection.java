/*
 * Concrete ETL process section that supplies an ETLProcessNodeConfigurationDPSectionTab as its
 * configuration tab, names ETLProcessDPSectionModel as its model class and sets its help entry.
 */
package com.calnolio.summa.client.etl.fsa;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.help.HelpID;

import org.jetbrains.annotations.Nullable;

public class DOMETLProcessDPSection extends ETLProcessDPSection {

    private ETLProcessNodeConfigurationDPSectionTab configurationTab;

    public DOMETLProcessDPSection() {
        super();
        // Created here so getConfigurationTab can return it when the base class builds its tab
        // manager in initDPSection.
        configurationTab = new ETLProcessNodeConfigurationDPSectionTab();
    }


    public Class getDPSectionModelClass() {
        return ETLProcessDPSectionModel.class;
    }

    @Override
    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("ProvisionScriptDPSection");
    }

    @Override
    protected DPSectionTab getConfigurationTab() {
        return this.configurationTab;
    }
}
