/*
 * Builds a fully wired financial statistic section for a tree section class. It first checks
 * implicit access permissions, then loads the position model and its config container for the
 * class's tree OID. The position model type then decides which column support and toolbar are
 * used. The column support's column context is shared by the node support, header creator and
 * detail panel, so all of them see the same column configuration. The raw view model is wrapped in
 * a sorted model and then a visibility model, and that outer model serves the explorer as format,
 * view and control model.
 */
package com.calnolio.summa.client.sections.position.sectiongenerator;

import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.explorer.DynamicSortedExplorerViewModel;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.treetable.ExplorerVisibilityViewModel;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.sarah.shared.misc.TreeSectionClass;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.misc.SectionGenerators;
import com.calnolio.summa.client.sections.position.AbstractFinancialToolbar;
import com.calnolio.summa.client.sections.position.FinancialMultiDimDataItemSupport;
import com.calnolio.summa.client.sections.position.FinancialPositionDetailPanelController;
import com.calnolio.summa.client.sections.position.FinancialSection;
import com.calnolio.summa.client.sections.position.FinancialToolbar;
import com.calnolio.summa.client.sections.position.PositionConsolidatableMultiDimNodeSupport;
import com.calnolio.summa.client.sections.position.PositionMenuController;
import com.calnolio.summa.client.sections.position.PositionMultiDimNodeSupport;
import com.calnolio.summa.client.sections.position.TransactionCategoryFinancialToolbar;
import com.calnolio.summa.client.sections.position.columns.CommentSupport;
import com.calnolio.summa.client.sections.position.columns.FinancialMultiDimColumnSupport;
import com.calnolio.summa.client.sections.position.columns.MultiDimFinancialChartModelDataSource;
import com.calnolio.summa.client.sections.position.columns.TransactionCategoryColumnSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimFormatModel;
import com.calnolio.summa.client.sections.position.multidim.MultiDimViewModel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.FinancialDimensionGrid;
import com.calnolio.summa.client.widgets.financialchart.FinancialChartModel;
import com.calnolio.summa.shared.container.FinancialPositionModelConfigContainer;
import com.calnolio.summa.shared.container.TransactionCategoryStatisticModelConfigContainer;
import com.calnolio.summa.shared.datamodel.OrganisationElementDataModel;
import com.calnolio.summa.shared.positionelement.PositionModelType;

/**
 * Generator for statistic sections.
 */
public final class StatisticSectionGenerator implements SectionGenerator {

  /**
   * The permission check runs before anything is loaded, so a failing check throws
   * InsufficientSectionAccessException and no section or model is created.
   */
  @Override
  public Section generate(final SectionGeneratorConfig config, final SectionClass sc) throws InsufficientSectionAccessException {
    // check permissions and throw exception if not all dimensions existing or if the time level is not given
    SectionGenerators.checkImplicitSectionAccessPermissions(sc.getName(), new SectionGenerators.PermissionChecker(SectionGenerators.PermissionChecker.PermissionsToCheck.HAS_ACTIVATED_TIME_LEVEL,
        SectionGenerators.PermissionChecker.PermissionsToCheck.ORGANISATION_ELEMENT_EXISTS, SectionGenerators.PermissionChecker.PermissionsToCheck.VALUATION_LEVEL_EXISTS), TreeDimension.TIME_LEVEL);

    // The cast assumes the section class is a TreeSectionClass; any other subclass throws
    // ClassCastException here, after the permissions have passed.
    final TreeSectionClass tsc = (TreeSectionClass) sc;
    // The position model and the config container below are looked up with the same tree OID, so
    // they describe the same tree.
    final TreeDataModel positionModel = StatisticsUtil.getPositionModel(tsc.getTreeOID());
    final FinancialPositionModelConfigContainer configContainer = StatisticsUtil.getFinancialPositionModelNode(tsc.getTreeOID()).getConfigContainer();
    final boolean isMultiValuedPosition;
    // The caught access exception is rethrown unchanged, so callers see the same instance that
    // getPositionModelType raised.
    // Every position model type except TransactionCategory counts as multi-valued, and that flag
    // is fixed when the section is constructed.
    isMultiValuedPosition = !(configContainer.getPositionModelType() == PositionModelType.TransactionCategory);
    // The locale name support is keyed by the position model's object ID, the same ID later given
    // to the comment support, column support and menu controller.
    final FinancialSection section = new FinancialSection(config, isMultiValuedPosition, new ModelLocaleNameSupport(positionModel.getObjectID()));
    // The app frame view config is cast to ClarkAppFrameViewConfig because the node support,
    // header creator and dimension grid all take that type.
    final ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) section.getExplorerContext().getAppFrameViewConfig();
    section.setKey(sc.getKey());
    section.setSymbol(sc.getSymbol());
    // Get the filtered organisation element data model
    final OrganisationElementDataModel oeDataModel = DimensionAccess.getInstance().getFilteredOrganisationElementDataModel();
    final CommentSupport commentSupport = new CommentSupport(positionModel.getObjectID(), section.getExplorerContext());
    section.setHelpID(HelpID.create("DeltaSection"));
    final FinancialMultiDimColumnSupport columnSupport;
    final AbstractFinancialToolbar toolbar;
    // This is the same type test that set the multi-valued flag, so a TransactionCategory model
    // always gets a single-valued section together with category-specific columns and toolbar.
    if (configContainer.getPositionModelType() == PositionModelType.TransactionCategory) {
      // The cast relies on TransactionCategory models carrying a
      // TransactionCategoryStatisticModelConfigContainer, which supplies the category OID for the
      // column support.
      final TransactionCategoryStatisticModelConfigContainer container = (TransactionCategoryStatisticModelConfigContainer) configContainer;
      columnSupport = new TransactionCategoryColumnSupport(section, positionModel.getObjectID(), container.getTransactionCategoryOID(), commentSupport);
      toolbar = new TransactionCategoryFinancialToolbar(section);
    } else {
      columnSupport = new FinancialMultiDimColumnSupport(section, positionModel.getObjectID(), commentSupport);
      // Only the generic toolbar reads the root-visible and type-toggle flags from the config; the
      // category toolbar takes just the section.
      toolbar = new FinancialToolbar(section, configContainer.isRootVisible(), configContainer.isToggleGetTypeEnabled());
    }

    /*
     * Set the context of the column support as view config context to the section.
     */
    section.setFinancialViewConfigContext(columnSupport.getColumnContext());

    // The node support gets the column context, not the column support, together with the
    // operating mode for dimension-consolidatable, column-dependent accounts.
    final PositionConsolidatableMultiDimNodeSupport nodeSupport =
        new PositionConsolidatableMultiDimNodeSupport(positionModel, oeDataModel, appFrameViewConfig, columnSupport.getColumnContext(),
            PositionMultiDimNodeSupport.OperatingMode.DimensionConsolidatableAndColumnDependentAccounts);
    final FinancialMultiDimDataItemSupport dataItemSupport = new FinancialMultiDimDataItemSupport(columnSupport);
    final MultiDimViewModel viewModel = new MultiDimViewModel(nodeSupport, columnSupport, dataItemSupport, section.getExplorerContext());
    final MultiDimFormatModel formatModel = new MultiDimFormatModel(columnSupport, nodeSupport);
    // decorate view model with initial sorting
    final DynamicSortedExplorerViewModel sortedViewModel = new DynamicSortedExplorerViewModel(viewModel, AccountManager.multiDimViewModelComparator);
    // The visibility model takes the sorted model as its source but also the format model and the
    // unsorted view model.
    final ExplorerVisibilityViewModel visibilityModel = new ExplorerVisibilityViewModel(sortedViewModel, formatModel, viewModel);
    section.getExplorer().setFormatModel(visibilityModel);
    section.getExplorer().setViewModel(visibilityModel);
    section.getExplorer().setControlModel(visibilityModel);
    // Root visibility is marked persistent before the config's root-visible flag is applied.
    section.getExplorer().setRootVisiblePersistent(true);
    section.getExplorer().setRootVisible(configContainer.isRootVisible());

    // The menu controller is attached to the unsorted view model, not to the sorted or visibility
    // wrappers installed in the explorer.
    viewModel.setUserInteractionController(new PositionMenuController(section.getExplorerContext(), viewModel, columnSupport, nodeSupport, positionModel.getObjectID()));
    // The header creator gets the same type-toggle flag as the generic toolbar, so header and
    // toolbar follow one config setting.
    section.getExplorer()
        .setHeaderFooterCreator(new SectionGenerators.FinancialSectionHeaderCreator(appFrameViewConfig, configContainer.isToggleGetTypeEnabled(), columnSupport.getColumnContext()));
    section.setDimensionGrid(new FinancialDimensionGrid(appFrameViewConfig, section.getUIContext()));
    // Create chart model
    final FinancialChartModel chartModel = section.createChartModel(new MultiDimFinancialChartModelDataSource(section.getExplorer().getTreeTable().getSelectionModel(),
        columnSupport, dataItemSupport));
    // The detail panel controller shares the chart model and the column context with the rest of
    // the section.
    section.setDetailPanelController(new FinancialPositionDetailPanelController(chartModel, columnSupport.getColumnContext()));
    // The toolbar chosen in the type branch is installed last, just before the finished section is
    // returned.
    section.setToolBar(toolbar);
    return section;
  }

  private static InsufficientSectionAccessException passThroughAccessException(final InsufficientSectionAccessException exception) {
    return exception;
  }

}
