/*
 * Builds the explorer-and-detail section for year-to-date entries. It checks access first, then
 * shows the DimensionAccess year-to-date list through a YearToDateTreeViewModel, and adds popup,
 * navigation, detail panel, help and search toolbar.
 */
package com.calnolio.summa.client.sections.biintegration.sectiongenerator;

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
import com.calnolio.sarah.client.misc.SectionSearchProvider;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.shared.datamodel.ListDataModel;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.misc.SectionGenerators;
import com.calnolio.summa.client.sections.biintegration.YearToDatePopupController;
import com.calnolio.summa.client.sections.yeartodate.YearToDateDPSectionController;
import com.calnolio.summa.client.sections.yeartodate.YearToDateTreeViewModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

public final class YearToDateSectionGenerator implements SectionGenerator
{
    public Section generate(SectionGeneratorConfig config, SectionClass sectionClass) throws InsufficientSectionAccessException
    {
        // Runs before anything is built, so a failed check leaves no partly built section.
        SectionGenerators.checkImplicitSectionAccessPermissions(sectionClass.getName(),TreeDimension.TIME_LEVEL);
        DimensionAccess dimensionAccess = DimensionAccess.getInstance();

        // The cast requires the section class to be a ModelLocaleSectionClass, or a
        // ClassCastException is thrown.
        DefaultExplorerDetailSection section  = new DefaultExplorerDetailSection(config, new ModelLocaleNameSupport(((ModelLocaleSectionClass) sectionClass).getWorkspaceElementOID()));
        section.setKey(sectionClass.getKey());
        
        ListDataModel dataModel = dimensionAccess.getYearToDateListDataModel();
        YearToDateTreeViewModel viewModel = new YearToDateTreeViewModel(dataModel, section.getExplorerContext());
        
        section.getExplorer().setFormatModel(new NodeFormatModel());
        section.getExplorer().setViewModel(viewModel);
        // The same view model supplies both the explorer's data and its control behaviour.
        section.getExplorer().setControlModel(viewModel);
        section.getExplorer().setSelectionPolicy(3);

        // The popup controller needs the finished view model and the section's UI context, so it
        // is attached after both exist.
        viewModel.setUserInteractionController(new YearToDatePopupController(section.getUIContext(), viewModel));
        section.getExplorer().setNavigationController(new ObjectIDNavigationController(section));

        section.setHelpID(HelpID.create("YearToDateSection"));
        
        section.setDetailPanelController(new YearToDateDPSectionController());
        // Search in the toolbar goes through an OID-based parameter provider built for this
        // section.
        section.setToolBar(new ExplorerDetailSectionToolBar(section, new SectionSearchProvider(section, new SectionSearchProvider.OIDSearchParameterProvider(4000L))));        
        section.setSymbol(sectionClass.getSymbol());
        
        return section;
    }
}
