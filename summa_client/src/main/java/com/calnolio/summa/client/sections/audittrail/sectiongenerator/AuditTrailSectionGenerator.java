/*
 * Builds the audit-trail explorer/detail section. After the implicit access check, it loads a tree
 * data model keyed by the journal time level's object ID and wraps it in an
 * AuditTrailExplorerViewModel and a sorting view model. It then wires the popup, format,
 * detail-panel, header, navigation, help and search-toolbar parts onto the section before
 * returning it. The journal time level comes from the app-frame view config, which is read again
 * whenever a search parameter is built.
 */
package com.calnolio.summa.client.sections.audittrail.sectiongenerator;

import com.calnolio.lisa.applicationframe.context.EDSContext;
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
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.misc.SectionGenerators;
import com.calnolio.summa.client.sections.audittrail.AuditTrailDetailPanelController;
import com.calnolio.summa.client.sections.audittrail.AuditTrailExplorerDimensionPanel;
import com.calnolio.summa.client.sections.audittrail.AuditTrailExplorerViewModel;
import com.calnolio.summa.client.sections.audittrail.AuditTrailNavigationController;
import com.calnolio.summa.client.sections.audittrail.AuditTrailPopupController;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.communication.datamodel.AuditTrailDataModelGenerator;
import com.calnolio.summa.shared.container.AuditTrailSearchParameter;

public class AuditTrailSectionGenerator implements SectionGenerator {

    @Override
    public Section generate(SectionGeneratorConfig context, SectionClass sectionClass) throws InsufficientSectionAccessException {
        // Prüft die impliziten Zugriffsrechte der Sektion: aktivierte Zeitachse, vorhandenes Organisationselement
        // und vorhandene Bewertungsebene
        SectionGenerators.checkImplicitSectionAccessPermissions(sectionClass.getName(),
                new SectionGenerators.PermissionChecker(
                        SectionGenerators.PermissionChecker.PermissionsToCheck.HAS_ACTIVATED_TIME_LEVEL,
                        SectionGenerators.PermissionChecker.PermissionsToCheck.ORGANISATION_ELEMENT_EXISTS,
                        SectionGenerators.PermissionChecker.PermissionsToCheck.VALUATION_LEVEL_EXISTS
                ),
                new TreeDimension[] { TreeDimension.TIME_LEVEL, TreeDimension.FINANCIAL_AREA });

        // The section class must be a ModelLocaleSectionClass, otherwise this cast throws
        // ClassCastException; its workspace element OID feeds the section's name support.
        DefaultExplorerDetailSection section =
                new DefaultExplorerDetailSection(context,
                        new ModelLocaleNameSupport(((ModelLocaleSectionClass)sectionClass).getWorkspaceElementOID()));

        // The view config is cast to ClarkAppFrameViewConfig because getJournalTimeLevel is read
        // from it; the same instance is passed to the view model, the navigation controller and
        // the search parameter supplier.
        ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) section.getExplorerContext().getAppFrameViewConfig();
        ObjectDataModelGeneratorParameter parameter = new ObjectDataModelGeneratorParameter(
                AuditTrailDataModelGenerator.class,
                appFrameViewConfig.getJournalTimeLevel().getObjectID() /*objectID*/);

        // The parameter pins the data to the journal time level read at this point, and the result
        // is cast to TreeDataModel for the explorer view model.
        TreeDataModel model = (TreeDataModel) DataModelAccess.get(AuditTrailDataModelGenerator.class, parameter);
        AuditTrailExplorerViewModel viewModel = new AuditTrailExplorerViewModel(
                model, (EDSContext)section.getExplorerContext(), appFrameViewConfig);

        // The explorer shows the sorted wrapper, while the unsorted view model itself serves as
        // the control model and owns the popup controller, so both roles work on the same data.
        SortedExplorerViewModel sortedViewModel = new SortedExplorerViewModel(viewModel);
        section.getExplorer().setViewModel(sortedViewModel);

        section.getExplorer().setControlModel(viewModel);
        viewModel.setUserInteractionController(
                new AuditTrailPopupController(section.getExplorerContext(), viewModel));
        section.getExplorer().setFormatModel(new NodeFormatModel());

        section.setDetailPanelController(new AuditTrailDetailPanelController());

        // The header panel reads the view config from the generator context rather than from the
        // explorer context used above.
        section.getExplorer().setExplorerHeaderPanel(new AuditTrailExplorerDimensionPanel(
                (ClarkAppFrameViewConfig)context.getAppFrameViewConfig()));

        section.getExplorer().setNavigationController(new AuditTrailNavigationController(
                section, appFrameViewConfig));

        section.setHelpID(HelpID.create("AuditTrailSection"));

        // Suche mit Sektionsparameter
        SectionSearchProvider searchProvider = new SectionSearchProvider(section,
                () -> new AuditTrailSearchParameter(
                        appFrameViewConfig.getJournalTimeLevel().getObjectID()));

        // The search provider's supplier builds a new AuditTrailSearchParameter on each call,
        // reading the journal time level at that moment rather than when the model was loaded.
        section.setToolBar(new ExplorerDetailSectionToolBar(section, searchProvider));
        section.setKey(sectionClass.getKey());
        section.setSymbol(sectionClass.getSymbol());

        return section;
    }
}
