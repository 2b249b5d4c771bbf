/*
 * Builds the Workspace Manager section as an explorer-detail section whose tree shows the
 * license-filtered workspace data model. One ExplorerTreeViewModel wraps that data model and
 * serves as the explorer's view model, its control model and the holder of the popup controller.
 * The explorer also gets a navigation controller. Toolbar, help ID and detail panel controller are
 * then added. Key and symbol are copied from the section class before the finished section is
 * returned.
 */
package com.calnolio.summa.client.sections.sectionconfiguration.sectiongenerator;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.section.ModelLocaleSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.datamodel.WorkspaceLicenseFilteredDataModel;
import com.calnolio.summa.client.misc.WorkspaceSearchProvider;
import com.calnolio.summa.client.sections.sectionconfiguration.WorkspaceUserActionFactory;
import com.calnolio.summa.client.sections.sectionconfiguration.controllers.WorkspaceManagerDetailPanelController;
import com.calnolio.summa.client.sections.sectionconfiguration.controllers.WorkspaceManagerNavigationController;
import com.calnolio.summa.client.sections.sectionconfiguration.controllers.WorkspaceManagerNodeFormatModel;
import com.calnolio.summa.client.sections.sectionconfiguration.controllers.WorkspaceManagerPopupController;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

/**
 * Generator of the Workspace Manager section that is responsible for
 * configuring complex UI elements in such a way that the Workspace Manager
 * works correctly
 *
 */
public final class WorkspaceManagerSectionGenerator implements SectionGenerator {
  @Override
  public Section generate(SectionGeneratorConfig sectionGeneratorConfig, SectionClass sectionClass) {
    // The cast requires a ModelLocaleSectionClass; any other SectionClass fails here with a
    // ClassCastException. Its workspace element OID feeds the name support.
    DefaultExplorerDetailSection des = new DefaultExplorerDetailSection(sectionGeneratorConfig,
        new ModelLocaleNameSupport(((ModelLocaleSectionClass) sectionClass).getWorkspaceElementOID()));

    // The data model comes from the shared DimensionAccess instance, so every section generated
    // here shows the same license-filtered workspace data.
    WorkspaceLicenseFilteredDataModel workspaceDataModel = DimensionAccess.getInstance()
        .getLicenseFilteredWorkspaceDataModel();
    // The view model is tied to the section's own explorer context, so it must be created after
    // the section.
    ExplorerTreeViewModel explorerTreeViewModel = new ExplorerTreeViewModel(workspaceDataModel,
        des.getExplorerContext());

    // Setup of Explorer
    des.getExplorer().setFormatModel(new WorkspaceManagerNodeFormatModel());
    des.getExplorer().setViewModel(explorerTreeViewModel);
    // The same object is the view and the control model, so display and interaction handling read
    // the same tree state.
    des.getExplorer().setControlModel(explorerTreeViewModel);
    des.getExplorer().showLevels(100);
    des.getExplorer().setRootVisible(true);
    // The popup controller gets both the explorer context and the view model it is installed on.
    explorerTreeViewModel
        .setUserInteractionController(new WorkspaceManagerPopupController(des.getExplorerContext(),
            explorerTreeViewModel));
    // The navigation controller receives the whole section, not just the explorer.
    des.getExplorer().setNavigationController(new WorkspaceManagerNavigationController(des));

    // Setup of other panels
    des.setHelpID(HelpID.create("WorkspaceManagerSection"));
    // The search provider is built for this section, so searches run against its explorer.
    ExplorerDetailSectionToolBar dst = new ExplorerDetailSectionToolBar(des, new WorkspaceSearchProvider(des));
    // The factory's extra user actions are added under the named toolbar group.
    dst.addUserActionsByFactory(WorkspaceUserActionFactory.create(),
        "WorkspaceManagerAdditionalToolbarGroup");
    // The toolbar is set only after its actions have been added.
    des.setToolBar(dst);
    des.setDetailPanelController(new WorkspaceManagerDetailPanelController());

    // Copy section properties
    des.setKey(sectionClass.getKey());
    // Key and symbol are copied from the section class, so the generated section carries its
    // class's identity.
    des.setSymbol(sectionClass.getSymbol());

    return des;
  }

}
