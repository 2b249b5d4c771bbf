/*
 * Builds the explorer/detail section for consolidation circles after checking that the user may
 * open it. The explorer shows the shared legal consolidation tree data model through an
 * ExplorerTreeViewModel, wrapped in a SortedExplorerViewModel for display. Menus, detail panels,
 * navigation, search and the toolbar each get their own controller, bound to the same section or
 * explorer context. Each call creates a new section and new view models; only the data model is
 * fetched from DataModelAccess.
 */
package com.calnolio.summa.client.sections.legalconsolidation.consolidationcircle.sectiongenerator;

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
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.misc.SectionGenerators;
import com.calnolio.summa.client.sections.legalconsolidation.LegalConsolidationDetailPanelController;
import com.calnolio.summa.client.sections.legalconsolidation.LegalConsolidationMenuController;
import com.calnolio.summa.client.sections.legalconsolidation.LegalConsolidationSectionNavigationController;
import com.calnolio.summa.shared.communication.datamodel.LegalConsolidationTreeDataModelGenerator;

public final class ConsolidationCircleSectionGenerator implements SectionGenerator {

    @Override
    public Section generate(SectionGeneratorConfig ctx, SectionClass sectionClass)
            throws InsufficientSectionAccessException {

        // This runs before anything is built, so a user without the required permission (an
        // existing valuation level is checked) gets InsufficientSectionAccessException and no
        // section is created.
        SectionGenerators.checkImplicitSectionAccessPermissions(sectionClass.getName(),
                new SectionGenerators.PermissionChecker(SectionGenerators.PermissionChecker.PermissionsToCheck.VALUATION_LEVEL_EXISTS));

        // The generator relies on being registered for ModelLocaleSectionClass; any other
        // SectionClass fails this cast with ClassCastException.
        ModelLocaleSectionClass mlsc = (ModelLocaleSectionClass) sectionClass;
        DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(ctx,
                new ModelLocaleNameSupport(mlsc.getWorkspaceElementOID())
        );
        section.setKey(sectionClass.getKey());

        TreeDataModel dataModel = (TreeDataModel) DataModelAccess.get(LegalConsolidationTreeDataModelGenerator.class);

        ExplorerTreeViewModel viewModel = new ExplorerTreeViewModel(dataModel, section.getExplorerContext());

        SortedExplorerViewModel sortedViewModel = new SortedExplorerViewModel(viewModel);
        // The explorer displays the sorted wrapper, while the unsorted view model serves as
        // control model and also carries the menu controller set below.
        section.getExplorer().setViewModel(sortedViewModel);
        section.getExplorer().setControlModel(viewModel);
        section.getExplorer().showLevels(2);
        viewModel.setUserInteractionController(new LegalConsolidationMenuController(section.getExplorerContext(), viewModel));
        section.getExplorer().setFormatModel(new NodeFormatModel());
        section.setDetailPanelController(new LegalConsolidationDetailPanelController());
        section.getExplorer().setNavigationController(new LegalConsolidationSectionNavigationController(section));

        section.setHelpID(HelpID.create("ConsolidationCircleSection"));


        // Searches go through an OID search parameter provider configured with the constant 3400;
        // the toolbar receives this provider, so its search works on this section.
        SectionSearchProvider sectionSearchProvider = new SectionSearchProvider(section, new SectionSearchProvider.OIDSearchParameterProvider(3400L));
        ExplorerDetailSectionToolBar toolbar = new ExplorerDetailSectionToolBar(section, sectionSearchProvider);

        section.setToolBar(toolbar);
        section.setSymbol(sectionClass.getSymbol());

        return section;
    }
}
