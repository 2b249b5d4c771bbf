/*
 * Reuses the feature project section, but declares ConditionedCommitDPSectionModel as its model
 * class.
 */
package com.calnolio.adam.client.sections.feature;

import com.calnolio.adam.client.sections.develop.FeatureProjectDPSection;

public class TicketProjectDPSection extends FeatureProjectDPSection {

    @Override
    public Class getDPSectionModelClass() {
        return ConditionedCommitDPSectionModel.class;
    }
}
