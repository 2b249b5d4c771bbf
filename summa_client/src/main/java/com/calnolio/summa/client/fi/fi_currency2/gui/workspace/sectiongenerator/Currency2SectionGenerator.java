/*
 * Builds the currency explorer section: it first runs an implicit access check, then creates an
 * explorer/detail section and attaches a tree view over the currency tree data from
 * DimensionAccess, plus popup, navigation, toolbar, detail panel and help. The new section is the
 * shared hub, since its explorer context feeds the view model and popup controller, and the
 * navigation controller and toolbar receive the section itself.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.workspace.sectiongenerator;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.ModelLocaleSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.explorer.SortedExplorerViewModel;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.fi.fi_currency2.gui.workspace.Currency2DetailPanelController;
import com.calnolio.summa.client.fi.fi_currency2.gui.workspace.Currency2PopupController;
import com.calnolio.summa.client.fi.fi_currency2.gui.workspace.Currency2SectionNavigationController;
import com.calnolio.summa.client.fi.fi_currency2.gui.workspace.Currency2Toolbar;
import com.calnolio.summa.client.misc.SectionGenerators;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_currency2.datamodel.CurrencyTreeDataModel;

/**
 * Section-generator for the currency explorer section.
 */
public final class Currency2SectionGenerator implements SectionGenerator {

    @Override
    public Section generate(SectionGeneratorConfig sectionGeneratorConfig, SectionClass sc) throws InsufficientSectionAccessException {
        // The permission check runs before anything is built, so a denied access throws
        // InsufficientSectionAccessException and no section object is created.
        SectionGenerators.checkImplicitSectionAccessPermissions(sc.getName(),
                new SectionGenerators.PermissionChecker(SectionGenerators.PermissionChecker.PermissionsToCheck.ORGANISATION_ELEMENT_EXISTS),
                TreeDimension.TIME_LEVEL);

        // The cast requires the given section class to be a ModelLocaleSectionClass, otherwise a
        // ClassCastException is thrown; its workspace element OID drives the locale-dependent
        // section name.
        DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(sectionGeneratorConfig, new ModelLocaleNameSupport(((ModelLocaleSectionClass) sc).getWorkspaceElementOID()));
        section.setKey(sc.getKey());

        CurrencyTreeDataModel currency2TreeDataModel = DimensionAccess.getInstance().getCurrency2TreeDataModel();
        // The view model needs the section's explorer context, which is why the section is created
        // before it.
        ExplorerTreeViewModel explorerViewModel = new ExplorerTreeViewModel(
                currency2TreeDataModel, section.getExplorerContext());
        explorerViewModel.setUserInteractionController(null);
        explorerViewModel.setUserInteractionController(new Currency2PopupController(section.getExplorerContext(), explorerViewModel));
        // The explorer displays a sorted wrapper, while the unwrapped tree view model serves as
        // the control model, so user interaction goes to the model that owns the popup controller.
        section.getExplorer().setViewModel(new SortedExplorerViewModel(explorerViewModel));
        section.getExplorer().setControlModel(explorerViewModel);

        // Opens three levels of the tree initially; with the root hidden, its children appear as
        // top-level rows.
        section.getExplorer().showLevels(3);
        section.getExplorer().setFormatModel(new NodeFormatModel());
        section.getExplorer().setNavigationController(new Currency2SectionNavigationController(section));
        section.getExplorer().setRootVisible(false);

        section.setHelpID(HelpID.create("CurrencySection"));
        section.setToolBar(new Currency2Toolbar(section));
        section.setDetailPanelController(new Currency2DetailPanelController());
        section.setSymbol(sc.getSymbol());

        return section;
    }
}
