/*
 * Detail-panel section for program-based ETL processes that uses ProgramETLProcessDPSectionModel
 * as its model and supplies one configuration tab.
 */
package com.calnolio.summa.client.etl.fsa;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.help.HelpID;

import org.jetbrains.annotations.Nullable;

public class ProgramETLProcessDPSection extends ETLProcessDPSection {

    /**
     * Created with the section, so every getConfigurationTab call returns this same instance.
     */
    private final ProgramETLProcessNodeConfigurationDPSectionTab configurationTab =
            new ProgramETLProcessNodeConfigurationDPSectionTab();

    @SuppressWarnings("rawtypes")
    public Class getDPSectionModelClass() {
        return ProgramETLProcessDPSectionModel.class;
    }
    

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("ProvisionAppDPSection");
    }
    
    @Override
    protected DPSectionTab getConfigurationTab() {
        return configurationTab;
    }

}
