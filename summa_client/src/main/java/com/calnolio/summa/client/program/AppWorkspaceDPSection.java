/*
 * Workspace variant of the app node section that uses the permission-based section model and shows
 * only the title panel component, without the change-event and taskable components.
 */
package com.calnolio.summa.client.program;

import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AppWorkspaceDPSection extends AppNodeDPSection {
    
    @Override
    public Class getDPSectionModelClass() {
        return AppProgramWorkspaceDPSectionModel.class;
    }
    
    @NotNull
    @Override
    protected List<DetailPanelTitleComponent> getTitlePanelComponents() {
        return Collections.singletonList(getOrCreateTitlePanelComponent());
    }
    
}
