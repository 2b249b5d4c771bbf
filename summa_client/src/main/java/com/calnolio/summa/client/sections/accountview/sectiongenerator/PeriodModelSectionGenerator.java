/*
 * Builds the accounting year section for the period model. The period ListDataModel is fetched and
 * shown under a root folder node with id 3500L. A DeviantYearViewModel over that model and folder
 * is used directly as both view and control model, with no sorting wrapper and a default format
 * model. The popup controller, navigation controller, help ID, toolbar search provider and detail
 * panel controller are then attached. The search provider is given the same id 3500L as the folder
 * node.
 */
package com.calnolio.summa.client.sections.accountview.sectiongenerator;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.section.ModelLocaleSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.misc.SectionSearchProvider;
import com.calnolio.sarah.client.period.DeviantYearDetailPanelController;
import com.calnolio.sarah.client.period.DeviantYearPopupController;
import com.calnolio.sarah.client.period.DeviantYearViewModel;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.shared.communication.datamodel.PeriodModelDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

/**
 * Generator to create and initialize the accounting year {@link Section}.
 */
public final class PeriodModelSectionGenerator implements SectionGenerator {

    @Override
    public Section generate(SectionGeneratorConfig sectionConfig,
            SectionClass sectionClass) {
        DefaultExplorerDetailSection epSection = new DefaultExplorerDetailSection(
                sectionConfig, new ModelLocaleNameSupport(
                        ((ModelLocaleSectionClass) sectionClass)
                                .getWorkspaceElementOID()));
        epSection.setKey(sectionClass.getKey());

        // The model is looked up by generator class and cast to ListDataModel. Any other model
        // type fails here.
        ListDataModel periodModel = (ListDataModel) DataModelAccess
                .get(PeriodModelDataModelGenerator.class);

        // Create own folder for period model
        FolderTreeDataNode periodModelNode = new FolderTreeDataNode(3500L,
                (NameData) UIName.DE("Wirtschaftsjahre"), "com.calnolio.sarah.database.model.time.PersistentPeriodModel", false, URIPath.NIL); //$NON-NLS-1$ //$NON-NLS-2$
        // The symbol and row format give this node the look of a root folder.
        periodModelNode.setSymbol(Symbol.FOLDER_ROOT_16);
        periodModelNode
                .setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
        // Change event protocol display is turned on for the folder node.
        periodModelNode.setShowChangeEventProtocolEnabled();

        // Unlike the other generators, this view model receives the section's EDS context rather
        // than its explorer context.
        DeviantYearViewModel explorerViewModel = new DeviantYearViewModel(
                periodModel, periodModelNode, epSection.getEDSContext());

        // A plain NodeFormatModel sets no column weights or widths, so default formatting applies.
        epSection.getExplorer().setFormatModel(new NodeFormatModel());
        // The same object is both view and control model. Without a SortedExplorerViewModel, rows
        // appear in the order the view model provides.
        epSection.getExplorer().setViewModel(explorerViewModel);
        epSection.getExplorer().setControlModel(explorerViewModel);
        // The popup controller takes the UI context first and the view model second, the reverse
        // of the order used by the attribute and account controllers.
        explorerViewModel
                .setUserInteractionController(new DeviantYearPopupController(
                        epSection.getUIContext(), explorerViewModel));
        epSection.getExplorer().setNavigationController(
                new ObjectIDNavigationController(epSection));

        epSection.setHelpID(HelpID.create("PeriodModelSection")); //$NON-NLS-1$

        // The OID search parameter uses 3500L, the same value given to the folder node above, so
        // the two values should be changed together.
        epSection
                .setToolBar(new ExplorerDetailSectionToolBar(
                        epSection,
                        new SectionSearchProvider(
                                epSection,
                                new SectionSearchProvider.OIDSearchParameterProvider(
                                        3500L))));
        epSection.setDetailPanelController(new DeviantYearDetailPanelController());
        epSection.setSymbol(sectionClass.getSymbol());
        return epSection;
    }
}
