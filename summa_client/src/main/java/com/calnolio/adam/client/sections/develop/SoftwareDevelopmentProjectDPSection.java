/*
 * Defines the detail panel section for the software development team. It reuses the feature
 * project section and changes only the title and the project panel, which it binds to the
 * SOFTWARE_DEVELOPMENT team's assigned-users key and limited-time-report key.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.adam.client.sections.project.ProjectPanel;
import com.calnolio.adam.shared.develop.DevTeamType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class SoftwareDevelopmentProjectDPSection extends FeatureProjectDPSection {

    @Override
    public Data getTitle() {
        return UIText.DE("Team Softwareentwicklung");
    }

    @Override
    protected ProjectPanel createProjectPanel() {
        return new ProjectPanel(1,
                DevTeamType.SOFTWARE_DEVELOPMENT.getAssignedUsersKey(),
                DevTeamType.SOFTWARE_DEVELOPMENT.getLimitedTimeReportKey());
    }
}
