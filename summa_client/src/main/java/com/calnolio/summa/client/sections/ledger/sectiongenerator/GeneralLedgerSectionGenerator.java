/*
 * Assembles the general ledger explorer section for a tree section class. It first runs a
 * permission check, then looks up the position tree model and its config container by tree OID,
 * and builds a FinancialSection whose explorer it wires up. One FinancialMultiDimColumnSupport is
 * created early, and its column context is shared by the node support, the section's view config
 * context, the header creator, the chart data source and the detail panel controller. The
 * MultiDimViewModel is wrapped in a sorting model and then a visibility model, and that outer
 * model serves the explorer as its format, view and control model. The toolbar is built early but
 * attached last, just before the section is returned.
 */
package com.calnolio.summa.client.sections.ledger.sectiongenerator;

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
import com.calnolio.summa.client.misc.SectionGenerators.FinancialSectionHeaderCreator;
import com.calnolio.summa.client.misc.SectionGenerators.PermissionChecker;
import com.calnolio.summa.client.sections.position.FinancialMultiDimDataItemSupport;
import com.calnolio.summa.client.sections.position.FinancialPositionDetailPanelController;
import com.calnolio.summa.client.sections.position.FinancialSection;
import com.calnolio.summa.client.sections.position.FinancialToolbar;
import com.calnolio.summa.client.sections.position.PositionConsolidatableMultiDimNodeSupport;
import com.calnolio.summa.client.sections.position.PositionMenuController;
import com.calnolio.summa.client.sections.position.PositionMultiDimNodeSupport;
import com.calnolio.summa.client.sections.position.columns.CommentSupport;
import com.calnolio.summa.client.sections.position.columns.FinancialMultiDimColumnSupport;
import com.calnolio.summa.client.sections.position.columns.MultiDimFinancialChartModelDataSource;
import com.calnolio.summa.client.sections.position.multidim.MultiDimFormatModel;
import com.calnolio.summa.client.sections.position.multidim.MultiDimViewModel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.FinancialDimensionGrid;
import com.calnolio.summa.client.widgets.financialchart.FinancialChartModel;
import com.calnolio.summa.shared.container.FinancialPositionModelConfigContainer;

public class GeneralLedgerSectionGenerator implements SectionGenerator {

	@Override
	public Section generate(SectionGeneratorConfig sectionGeneratorConfig, SectionClass sectionClass)
			throws InsufficientSectionAccessException {
		// The permission check runs first. Because generate declares
		// InsufficientSectionAccessException, a failed check ends generation here before any model
		// is loaded.
		SectionGenerators.checkImplicitSectionAccessPermissions(sectionClass.getName(), new PermissionChecker(
				PermissionChecker.PermissionsToCheck.HAS_ACTIVATED_TIME_LEVEL,
				PermissionChecker.PermissionsToCheck.ORGANISATION_ELEMENT_EXISTS,
				PermissionChecker.PermissionsToCheck.VALUATION_LEVEL_EXISTS), TreeDimension.TIME_LEVEL);

		// The cast assumes the section class is a TreeSectionClass. Any other kind fails here with
		// a ClassCastException, since its tree OID is needed for both lookups below.
		TreeSectionClass treeSectionClass = (TreeSectionClass) sectionClass;

		// The tree model and the config container are looked up by the same tree OID. The
		// container's root-visible and toggle flags later drive the toolbar, the explorer root and
		// the header.
		TreeDataModel toplevelModel = StatisticsUtil.getPositionModel(treeSectionClass.getTreeOID());

		FinancialPositionModelConfigContainer configContainer = StatisticsUtil.getFinancialPositionModelNode(
				treeSectionClass.getTreeOID()).getConfigContainer();

		// The position model's object ID feeds the locale name support here and, below, the
		// comment support and the column support, so all of them refer to the same model.
		FinancialSection generalLedgerSection = new FinancialSection(sectionGeneratorConfig, true,
				new ModelLocaleNameSupport(toplevelModel.getObjectID()));
		// The view config is cast to ClarkAppFrameViewConfig because the node support, the header
		// creator and the dimension grid take that type.
		ClarkAppFrameViewConfig viewConfig = (ClarkAppFrameViewConfig) generalLedgerSection.getExplorerContext()
				.getAppFrameViewConfig();
		generalLedgerSection.setKey(sectionClass.getKey());
		generalLedgerSection.setSymbol(sectionClass.getSymbol());

		// init comment support
		CommentSupport commentSupport = new CommentSupport(toplevelModel.getObjectID(),
				generalLedgerSection.getExplorerContext());

		// initializing the column support; its column context is used by the
		// node support, the data item support and the chart model data source

		generalLedgerSection.setHelpID(HelpID.create("DeltaSection"));
		// Column support has to exist before the node support, the data item support and the chart
		// data source, because each of them takes it or its column context.
		FinancialMultiDimColumnSupport columnSupport = new FinancialMultiDimColumnSupport(generalLedgerSection,
				toplevelModel.getObjectID(), commentSupport);

		final FinancialToolbar toolbar = new FinancialToolbar(generalLedgerSection, configContainer.isRootVisible(),
				configContainer.isToggleGetTypeEnabled());

		PositionConsolidatableMultiDimNodeSupport dimNodeSupport = new PositionConsolidatableMultiDimNodeSupport(
				toplevelModel, DimensionAccess.getInstance().getFilteredOrganisationElementDataModel(), viewConfig,
				columnSupport.getColumnContext(),
				PositionMultiDimNodeSupport.OperatingMode.DimensionConsolidatableAndColumnDependentAccounts);

		// setting the column context as the section's financial view config context
		generalLedgerSection.setFinancialViewConfigContext(columnSupport.getColumnContext());

		// DataItemSupport
		FinancialMultiDimDataItemSupport dataItemSupport = new FinancialMultiDimDataItemSupport(columnSupport);

		// MultiDimViewModel
		MultiDimViewModel viewModel = new MultiDimViewModel(dimNodeSupport, columnSupport, dataItemSupport,
				generalLedgerSection.getExplorerContext());
		// MultiDimFormatModel
		MultiDimFormatModel formatModel = new MultiDimFormatModel(columnSupport, dimNodeSupport);
		// Sorting wraps the raw view model using the account comparator. The visibility model then
		// wraps the sorted one and also receives the format model and the raw view model.
		DynamicSortedExplorerViewModel sortedViewModel = new DynamicSortedExplorerViewModel(viewModel,
				AccountManager.multiDimViewModelComparator);

		ExplorerVisibilityViewModel visibleViewModel = new ExplorerVisibilityViewModel(sortedViewModel, formatModel,
				viewModel);

		// The same visibility model fills all three explorer roles, so formatting, rows and
		// control all go through one sorted, filtered layer.
		generalLedgerSection.getExplorer().setFormatModel(visibleViewModel);
		generalLedgerSection.getExplorer().setViewModel(visibleViewModel);
		generalLedgerSection.getExplorer().setControlModel(visibleViewModel);

		// Root visibility is marked persistent and then set from the config container. This is the
		// same flag that was handed to the toolbar.
		generalLedgerSection.getExplorer().setRootVisiblePersistent(true);
		generalLedgerSection.getExplorer().setRootVisible(configContainer.isRootVisible());

		// The menu controller is attached to the raw view model, not to the wrapping models. It
		// receives the same column and node support that produce the rows.
		viewModel.setUserInteractionController(new PositionMenuController(generalLedgerSection.getExplorerContext(),
				viewModel, columnSupport, dimNodeSupport, toplevelModel.getObjectID()));

		generalLedgerSection.getExplorer().setHeaderFooterCreator(
				new FinancialSectionHeaderCreator(viewConfig, configContainer.isToggleGetTypeEnabled(), columnSupport
						.getColumnContext()));

		generalLedgerSection.setDimensionGrid(new FinancialDimensionGrid(viewConfig, generalLedgerSection
				.getUIContext()));

		// The chart follows the tree table's selection and reads values through the shared column
		// and data item support. The detail panel controller then uses this chart model.
		FinancialChartModel model = generalLedgerSection.createChartModel(new MultiDimFinancialChartModelDataSource(
				generalLedgerSection.getExplorer().getTreeTable().getSelectionModel(), columnSupport, dataItemSupport));
		generalLedgerSection.setDetailPanelController(new FinancialPositionDetailPanelController(model, columnSupport
				.getColumnContext()));

		// Attaching the toolbar is the last wiring step before the finished section is returned.
		generalLedgerSection.setToolBar(toolbar);

		return generalLedgerSection;
	}
}
