/*
 * Builds the import configuration section as an explorer and detail section, after first checking
 * implicit access permissions. A single ImportTreeViewModel over the shared tree data model is the
 * state that ties the parts together. The explorer shows it through a sorting wrapper and uses it
 * as its control model. The popup controller and the detail panel controller work on that same
 * instance, so all of them see the same tree. The permission check must come first, because its
 * exception has to stop generation before any section object exists.
 */
package com.calnolio.summa.client.sections.importconfiguration.sectiongenerator;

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
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.misc.SectionGenerators;
import com.calnolio.summa.client.sections.importconfiguration.ImportDetailPanelController;
import com.calnolio.summa.client.sections.importconfiguration.ImportSectionNavigationController;
import com.calnolio.summa.client.sections.importconfiguration.ImportTreeViewModel;
import com.calnolio.summa.client.sections.importconfiguration.SuSaImportPopupController;
import com.calnolio.summa.shared.communication.datamodel.SuSaImportDataModelGenerator;

/**
 * The {@link SectionGenerator} generating {@link DefaultExplorerDetailSection
 * DefaultExplorerDetailSections}.
 */
public final class SuSaImportSectionGenerator implements SectionGenerator {

  @Override
  public Section generate(SectionGeneratorConfig config, SectionClass sectionClass)
          throws InsufficientSectionAccessException {
    // Throws InsufficientSectionAccessException before anything is built. The check passes the
    // valuation-level permission kind together with the time level and financial area dimensions.
    SectionGenerators.checkImplicitSectionAccessPermissions(
            sectionClass.getName(),
            new SectionGenerators.PermissionChecker(
                    SectionGenerators.PermissionChecker.PermissionsToCheck.VALUATION_LEVEL_EXISTS),
                    TreeDimension.TIME_LEVEL, TreeDimension.FINANCIAL_AREA);

    // The cast assumes every section class given to this generator is a ModelLocaleSectionClass;
    // any other type ends in a ClassCastException here. Its workspace element OID feeds the name
    // support.
    DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(config,
            new ModelLocaleNameSupport(
                    ((ModelLocaleSectionClass) sectionClass).getWorkspaceElementOID()));

    section.setKey(sectionClass.getKey());

    @SuppressWarnings("unchecked")
    TreeDataModel dataModel = (TreeDataModel) DataModelAccess.get(SuSaImportDataModelGenerator.class);
    // This one tree view model is reused below as the sorted explorer view model, as the control
    // model, and by the popup and detail panel controllers.
    ImportTreeViewModel treeViewModel = new ImportTreeViewModel(dataModel, section.getEDSContext());
    // Sorting is layered on top through the wrapper, so the tree view model itself stays unsorted.
    section.setExplorerViewModel(new SortedExplorerViewModel(treeViewModel));
    section.getExplorer().setFormatModel(new NodeFormatModel());
    section.getExplorer().setControlModel(treeViewModel);

    // With the root hidden, its children appear as the top level of the explorer.
    section.getExplorer().setRootVisible(false);

    // The popup controller receives the same tree view model, so its actions work on the nodes
    // shown in the explorer.
    treeViewModel.setUserInteractionController(new SuSaImportPopupController(treeViewModel, section.getUIContext()));
    section.getExplorer().setNavigationController(new ImportSectionNavigationController(section));

    // set section context help
    section.setHelpID(HelpID.create("SuSaImportSection"));

    // set toolbar
    ExplorerDetailSectionToolBar toolBar = new ExplorerDetailSectionToolBar(section, new SectionSearchProvider(section, new SectionSearchProvider.OIDSearchParameterProvider(2250L)));
    section.setToolBar(toolBar);

    // The detail panel is driven by the shared tree view model, so it follows the node chosen in
    // the explorer.
    ImportDetailPanelController detailPanelController = new ImportDetailPanelController(treeViewModel);
    section.setDetailPanelController(detailPanelController);

    section.setSymbol(sectionClass.getSymbol());

    return section;
  }

}
