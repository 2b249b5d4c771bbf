/*
 * Builds the account overview section. The implicit access check runs first and throws
 * InsufficientSectionAccessException before any part of the section is created. An
 * AccountViewModel built on the section's explorer context then serves two roles: wrapped in a
 * SortedExplorerViewModel with its own comparator, it is the view model, and unwrapped, it is the
 * control model. After that the generator attaches a three-column format model, a dimension header
 * panel, menu, detail and navigation controllers, and a toolbar whose AccountViewSearchProvider
 * reads the same app frame view config.
 */
package com.calnolio.summa.client.sections.accountview.sectiongenerator;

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
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.summa.client.misc.SectionGenerators;
import com.calnolio.summa.client.misc.SectionGenerators.PermissionChecker;
import com.calnolio.summa.client.misc.SectionGenerators.PermissionChecker.PermissionsToCheck;
import com.calnolio.summa.client.sections.accountview.AccountViewDetailPanelController;
import com.calnolio.summa.client.sections.accountview.AccountViewMenuController;
import com.calnolio.summa.client.sections.accountview.AccountViewModel;
import com.calnolio.summa.client.sections.accountview.AccountViewNavigationController;
import com.calnolio.summa.client.sections.accountview.AccountViewSearchProvider;
import com.calnolio.summa.client.sections.journal.AccountOverviewExplorerDimensionPanel;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;

public class AccountViewSectionGenerator implements SectionGenerator {

    @Override
    public Section generate(SectionGeneratorConfig sectionConfig,
            SectionClass sectionClass) throws InsufficientSectionAccessException {
        // This goes through SectionGenerators with the ORGANISATION_ELEMENT_EXISTS check. A
        // failure propagates out of generate, so no section is returned.
        SectionGenerators.checkImplicitSectionAccessPermissions(
                sectionClass.getName(),
                new PermissionChecker(
                        PermissionsToCheck.ORGANISATION_ELEMENT_EXISTS));

        // The section class must be a ModelLocaleSectionClass. Any other SectionClass fails this
        // cast with a ClassCastException, and the same cast is repeated for the modify permission
        // below.
        DefaultExplorerDetailSection epSection = new DefaultExplorerDetailSection(
                sectionConfig, new ModelLocaleNameSupport(
                        ((ModelLocaleSectionClass) sectionClass)
                                .getWorkspaceElementOID()));
        epSection.setKey(sectionClass.getKey());

        AccountViewModel viewModel = new AccountViewModel(
                epSection.getExplorerContext());

        // Data cells get horizontal alignment 2. Column labels get alignment 1.
        NodeFormatModel formatModel = new NodeFormatModel() {
            @Override
            public LNCellFormat getColumnCellFormat(int column, boolean enabled) {
                LNCellFormat cf = super.getColumnCellFormat(column, enabled);
                cf.setHorizontalAlignment(2);
                return cf;
            }

            @Override
            public LNCellFormat getColumnLabelFormat(int labelRow, int column,
                    boolean enabled) {
                // Each label starts from this model's own cell format, with alignment 2 already
                // set, and then overrides the alignment with 1.
                LNCellFormat cf = getColumnCellFormat(column, enabled);
                cf.setHorizontalAlignment(1);
                return cf;
            }
        };

        // The three weights add up to 1.0. The first column receives half of the adjusted width
        // and the other two a quarter each.
        formatModel.setColumnAdjustingWeight(0, 0.5);
        formatModel.setColumnAdjustingWeight(1, 0.25);
        formatModel.setColumnAdjustingWeight(2, 0.25);

        // Only the view model is sorted. The control model set next is the same AccountViewModel
        // without the sorting wrapper.
        epSection.getExplorer().setViewModel(
                new SortedExplorerViewModel(viewModel, viewModel
                        .getComparator()));
        epSection.getExplorer().setControlModel(viewModel);
        epSection.getExplorer().setFormatModel(formatModel);
        // The header panel gets the same app frame view config that the search provider casts and
        // changes, so both have to see a ClarkAppFrameViewConfig.
        epSection.getExplorer().setExplorerHeaderPanel(
                new AccountOverviewExplorerDimensionPanel(
                        (ClarkAppFrameViewConfig) sectionConfig
                                .getAppFrameViewConfig()));
        epSection.getExplorer().setRootVisible(false);

        // The menu controller is bound to the unwrapped view model and to the section's UI
        // context.
        viewModel.setUserInteractionController(new AccountViewMenuController(
                viewModel, epSection.getUIContext()));
        // Editing in the detail panel is decided once, when the section is generated, from the
        // modify permission for this workspace element. A permission change later does not affect
        // a section that already exists.
        boolean editable = com.calnolio.permission.SecurityManager.current().hasPermission(
                SummaPermissions.HierarchyPermissions.createSectionModifyPermission(
                        ((ModelLocaleSectionClass) sectionClass)
                                .getWorkspaceElementOID()));
        epSection.setDetailPanelController(new AccountViewDetailPanelController(
                editable));
        epSection.getExplorer().setNavigationController(
                new AccountViewNavigationController(epSection));

        epSection.setHelpID(HelpID.create("AccountViewSection")); //$NON-NLS-1$

        // The search provider keeps a reference to this section so that it can reach the view
        // config when filters are requested.
        epSection.setToolBar(new ExplorerDetailSectionToolBar(epSection,
                new AccountViewSearchProvider(epSection)));
        epSection.setSymbol(sectionClass.getSymbol());
        return epSection;
    }

}
