/*
 * Builds the valuation-level section for the application frame. After a permission check, it
 * creates an explorer-and-detail section and binds the valuation-level tree data model to the
 * section's explorer through one tree view model. It then attaches popup, navigation, search, help
 * and detail-panel pieces. That single view model feeds the sorted explorer view, the explorer's
 * control model and the popup controller, so all three work on the same tree.
 */
package com.calnolio.summa.client.sections.valuationlevel.sectiongenerator;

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
import com.calnolio.summa.client.misc.SectionGenerators;
import com.calnolio.summa.client.sections.valuationlevel.controllers.ValuationLevelDetailPanelController;
import com.calnolio.summa.client.sections.valuationlevel.controllers.ValuationLevelPopupController;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelDataModelGenerator;

/**
 * The generator for the ValuationLevel Section
 *
 */
public final class ValuationLevelSectionGenerator implements SectionGenerator {

  /**
   * {@inheritDoc}
   */
  @Override
  public Section generate(SectionGeneratorConfig config, SectionClass sc) throws InsufficientSectionAccessException {
    // check if user has permissions for valuation levels
    SectionGenerators.checkImplicitSectionAccessPermissions(sc.getName(), new SectionGenerators.PermissionChecker(
        SectionGenerators.PermissionChecker.PermissionsToCheck.VALUATION_LEVEL_EXISTS));

    // The cast assumes the section class is a ModelLocaleSectionClass; any other type fails here
    // with a ClassCastException, after the permission check but before any section exists.
    DefaultExplorerDetailSection section =
        new DefaultExplorerDetailSection(config, new ModelLocaleNameSupport(((ModelLocaleSectionClass) sc)
            .getWorkspaceElementOID()));
    section.setKey(sc.getKey());
    TreeDataModel model = DataModelAccess.get(ValuationLevelDataModelGenerator.class);
    // Must come after the section is created, because the view model needs the section's explorer
    // context; the data model itself is looked up by its generator class.
    ExplorerTreeViewModel controlModel = new ExplorerTreeViewModel(model, section.getExplorerContext());

    section.setExplorerViewModel(new SortedExplorerViewModel(controlModel));
    section.getExplorer().setFormatModel(new NodeFormatModel());
    section.getExplorer().setControlModel(controlModel);
    // With the root hidden, the root's children appear as the top-level entries.
    section.getExplorer().setRootVisible(false);

    // The popup controller gets the same explorer context and control model as the explorer, so it
    // works on the tree being displayed.
    controlModel.setUserInteractionController(new ValuationLevelPopupController(section.getExplorerContext(),
        controlModel));
    section.getExplorer().setNavigationController(new ObjectIDNavigationController(section));

    section.setHelpID(HelpID.create("ValuationLevelSection"));
    // The search parameter provider is given the fixed value 1100L, which is passed through
    // unchanged.
    section.setToolBar(new ExplorerDetailSectionToolBar(section, new SectionSearchProvider(section,
        new SectionSearchProvider.OIDSearchParameterProvider(1100L))));

    section.setDetailPanelController(new ValuationLevelDetailPanelController());
    section.setSymbol(sc.getSymbol());
    // Each call builds and returns a new section object.
    return section;
  }
}
