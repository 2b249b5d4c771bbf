/*
 * Builds the explorer-and-detail section for BI integration. It checks section access first, then
 * creates the section. It connects a tree model, fetched from the data model registry, to the
 * explorer through one view model. That view model acts as both the view model and the control
 * model. Finally it attaches popup handling, navigation, help, a detail panel controller, the
 * section symbol, and a toolbar with search.
 */
package com.calnolio.summa.client.misc.sections;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.ModelLocaleSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.misc.SectionSearchProvider;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.misc.SectionGenerators;
import com.calnolio.summa.client.sections.biintegration.BIIntegrationDetailPanelController;
import com.calnolio.summa.client.sections.biintegration.BIIntegrationPopupController;
import com.calnolio.summa.shared.communication.datamodel.BIIntegrationDataModelGenerator;

public class BIIntegrationSectionGenerator implements SectionGenerator {
  
  @Override
  public Section generate(SectionGeneratorConfig config, SectionClass sectionClass) throws InsufficientSectionAccessException {
    // Runs before anything is created, so no section is built when this check rejects access.
    SectionGenerators.checkImplicitSectionAccessPermissions(sectionClass.getName(), TreeDimension.TIME_LEVEL);
    
    DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(
        config,
        new ModelLocaleNameSupport(((ModelLocaleSectionClass)sectionClass).getWorkspaceElementOID()));
    
    section.setKey(sectionClass.getKey());
    
    // The registered model for this generator must be a TreeDataModel for the cast to succeed.
    TreeDataModel dataModel = (TreeDataModel) DataModelAccess.get(BIIntegrationDataModelGenerator.class);
    ExplorerTreeViewModel explorerViewModel = new ExplorerTreeViewModel(dataModel, section.getExplorerContext());
    section.getExplorer().setViewModel(explorerViewModel);
    section.getExplorer().setFormatModel(new NodeFormatModel());
    // The same view model object also serves as the control model, so display and interaction
    // share one model.
    section.getExplorer().setControlModel(explorerViewModel);
    // Hides the model root so its children appear as the top-level entries.
    section.getExplorer().setRootVisible(false);
    // The popup controller needs the finished view model and the section's UI context, so it is
    // set only after both exist.
    explorerViewModel.setUserInteractionController(new BIIntegrationPopupController(explorerViewModel, section.getUIContext()));
    
    section.getExplorer().setNavigationController(new ObjectIDNavigationController(section));
    section.setHelpID(HelpID.create("BIIntegrationSection"));
    
    BIIntegrationDetailPanelController controller = new BIIntegrationDetailPanelController();
    section.setDetailPanelController(controller);
    
    section.setSymbol(sectionClass.getSymbol());
    
    // The toolbar's search works through this provider, which is bound to this section.
    SectionSearchProvider searchProvider = new SectionSearchProvider(section, new SectionSearchProvider.OIDSearchParameterProvider(4100L));
    section.setToolBar(new ExplorerDetailSectionToolBar(section, searchProvider));
    
    return section;
  }
}
