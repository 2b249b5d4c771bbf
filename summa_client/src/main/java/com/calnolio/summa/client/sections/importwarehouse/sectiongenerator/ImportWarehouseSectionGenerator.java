/*
 * Builds the explorer/detail section for import warehouse data, and returns it fully wired. The
 * permission check runs before anything is built. A tree data model fetched through
 * DataModelAccess feeds an ImportTreeViewModel. That one control model instance is used three
 * ways: it is wrapped in a sorted view, set as the explorer's control model, and handed to the
 * popup controller, so all three share its state. Navigation, help, a search toolbar, the detail
 * panel and the symbol are then attached. The section class passed in must be a
 * ModelLocaleSectionClass, because the name support cast fails otherwise.
 */
package com.calnolio.summa.client.sections.importwarehouse.sectiongenerator;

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
import com.calnolio.summa.client.sections.importconfiguration.ImportSectionNavigationController;
import com.calnolio.summa.client.sections.importconfiguration.ImportTreeViewModel;
import com.calnolio.summa.client.sections.importwarehouse.controllers.ImportWarehouseDetailPanelController;
import com.calnolio.summa.client.sections.importwarehouse.controllers.ImportWarehousePopupController;
import com.calnolio.summa.shared.communication.datamodel.ImportWarehouseSectionDataModelGenerator;

/**
 * Section Generator for the section {@code <ImportWarehouse>}.
 */
public final class ImportWarehouseSectionGenerator implements SectionGenerator {

    /**
     * Generates the import warehouse section.
     */
    public Section generate(SectionGeneratorConfig sectionGeneratorConf, SectionClass secClass)
            throws InsufficientSectionAccessException {

        // Check permission
        SectionGenerators.checkImplicitSectionAccessPermissions(secClass.getName(), TreeDimension.TIME_LEVEL);

        // Create the section
        DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(sectionGeneratorConf,
                new ModelLocaleNameSupport(((ModelLocaleSectionClass)secClass).getWorkspaceElementOID()));
        // The section's key is taken from the section class, so each generated section carries its
        // class's key.
        section.setKey(secClass.getKey());

        // get tree data model
        TreeDataModel dataModel = (TreeDataModel)DataModelAccess.get(ImportWarehouseSectionDataModelGenerator.class);

        // create explorer view model
        ImportTreeViewModel controlModel = new ImportTreeViewModel(dataModel, section.getEDSContext());
        // The sorted view wraps the control model rather than copying it, so the explorer view and
        // the control model work on the same node data.
        SortedExplorerViewModel viewModel = new SortedExplorerViewModel(controlModel);
        // Only the sorted wrapper is registered as the section's explorer view model, while the
        // unsorted controlModel is passed to the explorer itself below.
        section.setExplorerViewModel(viewModel);

        //Set explorer config
        section.getExplorer().setFormatModel(new NodeFormatModel());
        // The same controlModel that backs the sorted view model is used here, so explorer control
        // actions and the section view act on one model.
        section.getExplorer().setControlModel(controlModel);
        // With the root hidden, the explorer shows the data model's top-level nodes directly.
        section.getExplorer().setRootVisible(false);
        // The popup controller receives both the UI context and this same controlModel, and it is
        // installed on the model rather than on the explorer.
        controlModel.setUserInteractionController(new ImportWarehousePopupController(section.getUIContext(), controlModel));

        // Set my navigation controller
        section.getExplorer().setNavigationController(new ImportSectionNavigationController(section));

        // Set help key
        section.setHelpID(HelpID.create("ImportWarehouse"));

        // Set a toolbar
        ExplorerDetailSectionToolBar toolbar = new ExplorerDetailSectionToolBar(section, new SectionSearchProvider(
                section, new SectionSearchProvider.OIDSearchParameterProvider(2275L)));
        // The toolbar's search goes through a SectionSearchProvider bound to this section, with an
        // OID parameter provider built from the fixed value 2275L.
        section.setToolBar(toolbar);

        // Set the detail panel
        section.setDetailPanelController(new ImportWarehouseDetailPanelController());

        // Set icon from the section class symbol
        section.setSymbol(secClass.getSymbol());

        // The section is returned fully wired, and none of its parts are registered anywhere else
        // here.
        return section;
    }

}
