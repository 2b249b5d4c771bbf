/*
 * Builds the accounting area explorer section. generate first checks implicit access, then creates
 * a detail section. It wraps the accounting area tree data model in view models that add a summary
 * overview node and sort with the consolidatable comparator. Finally it attaches the popup
 * controller, navigation, search toolbar and the accounting area detail panel controller to that
 * section.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea;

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
import com.calnolio.sarah.shared.datamodel.OverviewTreeDataNode;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.misc.SectionGenerators;
import com.calnolio.summa.client.misc.sections.OverviewTDNExplorerTreeViewModel;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaDataModel;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

public class AccountingAreaElementSectionGenerator implements SectionGenerator {

    @Override
    public Section generate(SectionGeneratorConfig config, SectionClass sectionClass) throws InsufficientSectionAccessException {

        // Runs before any widget is created, with the organisation-element-exists check keyed by
        // the section class name.
        SectionGenerators.PermissionChecker accountingPermissionChecker = new SectionGenerators.PermissionChecker(
                SectionGenerators.PermissionChecker.PermissionsToCheck.ORGANISATION_ELEMENT_EXISTS);
        SectionGenerators.checkImplicitSectionAccessPermissions(sectionClass.getName(), accountingPermissionChecker);


        // The cast requires the section class to be a ModelLocaleSectionClass; its workspace
        // element OID drives the section's name support.
        DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(config,
                new ModelLocaleNameSupport(((ModelLocaleSectionClass) sectionClass).getWorkspaceElementOID()));
        section.setKey(sectionClass.getKey());


        TreeDataModel model = (TreeDataModel) DataModelAccess.get(AccountingAreaElementDataModelGenerator.class);

        // The overview node's OID, 1400L, is the same value passed to the search parameter
        // provider below.
        OverviewTreeDataNode overviewTreeDataNode = new OverviewTreeDataNode(
                1400L,
                (NameData) UIName.DE("Zusammenfassung"));

        // Combines the overview node with the explorer tree view of the data model; this one
        // object is used as view source, control model and popup parent below.
        OverviewTDNExplorerTreeViewModel treeViewModel = new OverviewTDNExplorerTreeViewModel(
                section.getExplorerContext(),
                new ExplorerTreeViewModel(model, section.getExplorerContext()),
                overviewTreeDataNode,
                true);
        // Sorting is layered on top of the overview view model, using CONSOLIDATABLE_COMPARATOR.
        SortedExplorerViewModel viewModel = new SortedExplorerViewModel(treeViewModel);
        viewModel.setComparator(AccountingAreaDataModel.CONSOLIDATABLE_COMPARATOR);

        section.getExplorer().setViewModel(viewModel);
        section.getExplorer().setFormatModel(new NodeFormatModel());
        section.getExplorer().setControlModel(treeViewModel);
        // The persistent root flag is set to true while the root itself is hidden.
        section.getExplorer().setRootVisiblePersistent(true);
        section.getExplorer().setRootVisible(false);

        // Context menus are driven by AccountingAreaElementPopupController, which receives the
        // same treeViewModel that serves as control model.
        treeViewModel.setUserInteractionController(new AccountingAreaElementPopupController(
                section.getUIContext(),
                treeViewModel));

        section.setHelpID(HelpID.create("AccountingAreaElementSection"));

        section.getExplorer().setNavigationController(new ObjectIDNavigationController(section));

        ExplorerDetailSectionToolBar toolBar = new ExplorerDetailSectionToolBar(
                section,
                new SectionSearchProvider(section, new SectionSearchProvider.OIDSearchParameterProvider(1400L)));
        section.setToolBar(toolBar);

        // Detail panels come from AccountingAreaElementDetailPanelController and its map from
        // class names to sections.
        section.setDetailPanelController(new AccountingAreaElementDetailPanelController());
        section.setSymbol(sectionClass.getSymbol());

        return section;
    }
}
