/*
 * Builds the explorer-and-detail section for consolidation-area elements. It checks access first,
 * then creates the section. It loads the shared tree data model, wraps it in an explorer view
 * model and then in a sorted view model, and adds the popup controller, navigation, search toolbar
 * and detail panel controller. The steps share one section object, and the result is returned only
 * once everything is attached.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.ModelLocaleSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.explorer.SortedExplorerViewModel;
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
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;

public final class ConsolidationAreaElementSectionGenerator implements SectionGenerator {

  @Override
  public Section generate(SectionGeneratorConfig config, SectionClass sectionClass) throws InsufficientSectionAccessException {

    // Runs before any UI object is made, so a user without access gets
    // InsufficientSectionAccessException and no section is created.
    SectionGenerators.checkImplicitSectionAccessPermissions(
      sectionClass.getName(),
      new SectionGenerators.PermissionChecker(
        SectionGenerators.PermissionChecker.PermissionsToCheck.ORGANISATION_ELEMENT_EXISTS,
        SectionGenerators.PermissionChecker.PermissionsToCheck.HAS_GROUP_PERMISSION
      ),
      TreeDimension.FINANCIAL_AREA);

    // The cast means this generator only works for a ModelLocaleSectionClass; any other section
    // class fails with ClassCastException.
    DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(config, new ModelLocaleNameSupport(((ModelLocaleSectionClass) sectionClass).getWorkspaceElementOID()));
    section.setKey(sectionClass.getKey());
    // Create the explorer
    TreeDataModel treeModel = (TreeDataModel) DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
    // The explorer view model gets the section's explorer context, which ties the tree to this
    // section.
    ExplorerTreeViewModel explorerTreeViewModel = new ExplorerTreeViewModel(treeModel, section.getExplorerContext());
    // The explorer shows the sorted wrapper, while the control model and the popup controller use
    // the unsorted model underneath.
    SortedExplorerViewModel sortedExplorerViewModel = new SortedExplorerViewModel(explorerTreeViewModel);
    section.getExplorer().setViewModel(sortedExplorerViewModel);
    section.getExplorer().setFormatModel(new NodeFormatModel());
    section.getExplorer().setControlModel(explorerTreeViewModel);
    // Shows the root node itself as well as its children.
    section.getExplorer().setRootVisible(true);

    // Create the Controller for the explorer
    explorerTreeViewModel.setUserInteractionController(new ConsolidationAreaElementPopupController(section.getUIContext(), explorerTreeViewModel));

    section.setHelpID(HelpID.create("ConsolidatableElementHolder"));

    // Navigation works from object IDs inside this section.
    section.getExplorer().setNavigationController(new ObjectIDNavigationController(section));

    // The search provider and the toolbar both point at this section, so searching stays within
    // its explorer.
    SectionSearchProvider sectionSearchProvider = new SectionSearchProvider(section, new SectionSearchProvider.OIDSearchParameterProvider(4600));
    section.setToolBar(new ExplorerDetailSectionToolBar(section, sectionSearchProvider));
    // Uses the fixed class-name-to-section table from the detail panel controller.
    section.setDetailPanelController(new ConsolidationAreaElementDetailPanelController());

    section.setSymbol(sectionClass.getSymbol());
    return section;
  }

}
