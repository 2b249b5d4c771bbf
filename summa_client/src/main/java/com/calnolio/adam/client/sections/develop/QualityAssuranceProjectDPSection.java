/*
 * Project section variant for the quality assurance team that only changes the title and the
 * project panel.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.adam.client.sections.project.ProjectPanel;
import com.calnolio.adam.shared.develop.DevTeamType;

import ln.base_data.Data;

import static ln.base_data.i18n.UIText.DE;

public class QualityAssuranceProjectDPSection extends FeatureProjectDPSection {

    @Override
    public Data getTitle() {
        return (Data) DE("Team Qualitätssicherung");
    }

    @Override
    protected ProjectPanel createProjectPanel() {
        // Builds the panel with the QUALITY_ASSURANCE team's assigned-users and time-report keys,
        // and is called from the base constructor during layout.
        return new ProjectPanel(1, DevTeamType.QUALITY_ASSURANCE.getAssignedUsersKey(), DevTeamType.QUALITY_ASSURANCE.getLimitedTimeReportKey());
    }
    
}
