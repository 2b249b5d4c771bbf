package com.calnolio.summa.servlet.rest.webclient;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSession;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.viewconfig.PersistentFinancialViewConfig;
import com.calnolio.summa.servlet.rest.webclient.container.AccessType;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNode;
import com.calnolio.summa.servlet.rest.webclient.container.WebReport;
import com.calnolio.summa.servlet.rest.webclient.container.WebReportContent;
import com.calnolio.summa.servlet.rest.webclient.container.WebReportDimension;
import com.calnolio.summa.servlet.rest.webclient.content.ColumnGenerator;
import com.calnolio.summa.servlet.rest.webclient.content.DimensionConfiguration;
import com.calnolio.summa.servlet.rest.webclient.content.DisplayMode;
import com.calnolio.summa.servlet.rest.webclient.content.ViewMode;
import com.calnolio.summa.servlet.rest.webclient.content.WebReportContentProvider;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownConfiguration;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownDimension;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownProperty;
import com.calnolio.summa.servlet.rest.webclient.expansion.ExpansionState;
import com.calnolio.summa.servlet.rest.webclient.expansion.ExpansionStateProperty;
import com.calnolio.summa.servlet.rest.webclient.structure.RowDimensionProvider;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig.DimensionGridType;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Collection of static util methods to support web reports.
 */
public class WebReportUtil {
	/**
	 * Throws instead of staying empty so that creating an instance by reflection also fails.
	 */
	private WebReportUtil() {
		throw new UnsupportedOperationException("no instance necessary");
	}
	
	/**
	 * Builds the report summary from the stored config, with access taken from isPublic. The
	 * container is created once and reused for both grids and the column count.
	 */
	@NotNull
	public static WebReport createWebReport(@NotNull PersistentFinancialViewConfig viewConfig) {
		WebReport result = new WebReport();
		result.id = viewConfig.getObjectID();
		result.name = getName(viewConfig);
		result.access = viewConfig.isPublic() ? AccessType.public_access : AccessType.private_access;
		
		FinancialViewConfig config = viewConfig.createContainer();
		result.firstRowSelectableDimensions = getVisibleDimensions(config, DimensionGridType.FIRST_GRID);
		result.secondRowSelectableDimensions = getVisibleDimensions(config, DimensionGridType.SECOND_GRID);
		
		// Counts only value column configs, so 3 value columns plus 2 other configs give 3. The
		// long count is cast to int.
		result.valueColumns = (int) config.getColumnConfigs().stream().filter(ValueFinancialViewColumnConfig.class::isInstance).count();
		
		return result;
	}
	
	/**
	 * Create a web report content based on the financial position model.
	 * This generates the column headers and all dimension value columns of the rows.
	 *
	 * @param model The model to gather the values from.
	 * @param config The view config.
	 * @param expansionState Stores which nodes are expanded.
	 * @param drillDownConfiguration Stores the associated drill downs to the nodes.
	 * @param displayMode The display mode.
	 * @param viewMode The view mode.
	 * @param dimensionConfiguration Which dimension values to use.
	 * @return The report content.
	 */
	@NotNull
	public static WebReportContent createWebReportContent(
		@NotNull FinancialPositionModel model,
		@NotNull FinancialViewConfig config,
		@NotNull ExpansionState expansionState,
		@NotNull DrillDownConfiguration drillDownConfiguration,
		@NotNull DisplayMode displayMode,
		@NotNull ViewMode viewMode,
		@NotNull DimensionConfiguration dimensionConfiguration
		) {
		// The columns are collected before the tree is built because the same provider supplies
		// the headers, every node's column values and both rows of dimension values.
		ColumnGenerator columnGenerator = ColumnGenerator.of(model, displayMode);
		
		WebReportContentProvider columnsProvider = columnGenerator.collect(config, viewMode, dimensionConfiguration);

		WebReportContent content = new WebReportContent();
		content.name = getName(model);
		content.headers = columnsProvider.getColumnHeaders();
		
		// The tree starts at the model root with an empty row dimension provider. Each node then
		// narrows its own copy of that provider.
		TreeNode rootNode = ReportTreeBuilder.buildTree(
			model.getRoot(),
			columnsProvider,
			expansionState,
			drillDownConfiguration,
			RowDimensionProvider.empty(model, config, dimensionConfiguration),
			displayMode);
		// The tree data always holds exactly one root node, in an immutable list.
		content.treedata = List.of(rootNode);
		
		content.firstRowDimensionValues = columnsProvider.getMasterDimensions();
		content.secondRowDimensionValues = columnsProvider.getCompareDimensions();
		
		return content;
	}
	
	/**
	 * Expand the element in the financial position model tree by
	 * recalculating its children.
	 * This will update the stored expansion state of the element.
	 * 
	 * @param session The web client session.
	 * @param model The financial model.
	 * @param viewConfig The persistent financial view configuration.
	 * @param treeNodeId The identifier node id (from the tree node).
	 * @param level The expansion level passed to the expansion state.
	 * @param displayMode The display mode.
	 * @param viewMode The view mode.
	 * @return The expanded treenode.
	 */
	@NotNull
	public static TreeNode expandElement(
			@NotNull WebClientSession session,
			@NotNull FinancialPositionModel model,
			@NotNull PersistentFinancialViewConfig viewConfig,
			@NotNull String treeNodeId,
			int level,
			@NotNull DisplayMode displayMode,
			@NotNull ViewMode viewMode) {
		// The expansion is stored first because buildSessionTree reads the expansion state back
		// from the session. Reversing the two calls would build the node still collapsed.
		ExpansionStateProperty.expandItem(session, model.getObjectID(), viewConfig, treeNodeId, level);
		return ReportTreeBuilder.buildSessionTree(session, model, viewConfig, treeNodeId, displayMode, viewMode);
	}
	
	/**
	 * Sets the drill down configuration for the given tree node id and dimension.
	 * The node is expanded afterwards in order to apply the new drill down dimension. Therefore we delegate to
	 * {@link #expandElement(WebClientSession, FinancialPositionModel, PersistentFinancialViewConfig, String, int, DisplayMode, ViewMode)}
	 *
	 * @param session The web client session.
	 * @param model The financial model.
	 * @param viewConfig The persistent financial view configuration.
	 * @param treeNodeId The id of the tree node to set the drill down dimension.
	 * @param dimension The new drill down dimension.
	 * @param displayMode The display mode.
	 * @param viewMode The view mode.
	 * @return The treenode with the new dimension applied.
	 */
	@NotNull
	public static TreeNode setDrillDownDimension(
			@NotNull WebClientSession session,
			@NotNull FinancialPositionModel model,
			@NotNull PersistentFinancialViewConfig viewConfig,
			@NotNull String treeNodeId,
			@NotNull DrillDownDimension dimension,
			@NotNull DisplayMode displayMode,
			@NotNull ViewMode viewMode) {
		DrillDownProperty.setDrillDownDimension(session, model.getObjectID(), viewConfig, treeNodeId, dimension);
		// The drill down dimension must be stored before expanding, because the rebuild reads it
		// from the session. Level 1 is always passed here.
		return expandElement(session, model, viewConfig, treeNodeId, 1, displayMode, viewMode);
	}
	
	/**
	 * Simple util method that returns the display name of a given identifiable.
	 * 
	 * @param identifiable The identifiable to get the name of.
	 * @return The display name.
	 */
	@NotNull
	public static String getName(@NotNull Identifiable identifiable) {
		return DisplayDataFormatContextManager.toDisplayString(identifiable.getNameData());
	}
	
	/**
	 * Same as the Identifiable overload, for views.
	 */
	@NotNull
	public static String getName(@NotNull IdentifiableView identifiableView) {
		return DisplayDataFormatContextManager.toDisplayString(identifiableView.getNameData());
	}
	
	/**
	 * Keeps the declaration order of WebReportDimension. A dimension is listed if any value column
	 * places it in the grid, so a config with no value columns gives an empty list. The assert
	 * only runs with assertions enabled.
	 */
	public static List<WebReportDimension> getVisibleDimensions(@NotNull FinancialViewConfig viewConfig, DimensionGridType grid) {
		assert (grid == DimensionGridType.FIRST_GRID || grid == DimensionGridType.SECOND_GRID) : "Only 1st and 2nd row supported";
		return Stream.of(WebReportDimension.values()).filter(d -> isDimensionInGrid(d, viewConfig, grid)).collect(Collectors.toList());
	}
	
	/**
	 * Checks only value column configs. Any other column type never puts a dimension into a grid.
	 */
	private static boolean isDimensionInGrid(WebReportDimension dimension, FinancialViewConfig viewConfig, DimensionGridType grid) {
		return viewConfig.getColumnConfigs().stream()
				.filter(ValueFinancialViewColumnConfig.class::isInstance)
				.map(ValueFinancialViewColumnConfig.class::cast)
				.anyMatch(cC -> dimension.getDimensionConfig(cC).getDimensionGridType() == grid);
	}
}
