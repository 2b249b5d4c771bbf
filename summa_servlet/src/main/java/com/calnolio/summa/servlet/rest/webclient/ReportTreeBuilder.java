/*
 * Builds a web report's row tree recursively from one starting element, with each node's child
 * level chosen by a drill-down dimension. For each element, buildNode picks the first matching
 * generator and lets it configure a copy of the row dimension provider. It then creates the node,
 * chooses the dimension and its children provider, and attaches children only when the node is
 * expanded. Children are built from the parent's configured copy, so a child's context starts from
 * its parent's. The generator list and the children provider map are static and shared by all
 * builders, while the expansion state, the drill-down configuration and the dimension resolver
 * belong to one build.
 */
package com.calnolio.summa.servlet.rest.webclient;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSession;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.viewconfig.PersistentFinancialViewConfig;
import com.calnolio.summa.servlet.rest.webclient.container.DimensionNode;
import com.calnolio.summa.servlet.rest.webclient.container.DrillDownDetails;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNode;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNodeFlag;
import com.calnolio.summa.servlet.rest.webclient.content.ColumnGenerator;
import com.calnolio.summa.servlet.rest.webclient.content.DimensionConfiguration;
import com.calnolio.summa.servlet.rest.webclient.content.DisplayMode;
import com.calnolio.summa.servlet.rest.webclient.content.ViewConfigurationValidator;
import com.calnolio.summa.servlet.rest.webclient.content.ViewMode;
import com.calnolio.summa.servlet.rest.webclient.content.WebReportContentProvider;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownConfiguration;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownDimension;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownProperty;
import com.calnolio.summa.servlet.rest.webclient.expansion.ExpandMode;
import com.calnolio.summa.servlet.rest.webclient.expansion.ExpansionState;
import com.calnolio.summa.servlet.rest.webclient.expansion.ExpansionStateProperty;
import com.calnolio.summa.servlet.rest.webclient.structure.AccountTreeNodeGenerator;
import com.calnolio.summa.servlet.rest.webclient.structure.AdjustmentLevelChildrenProvider;
import com.calnolio.summa.servlet.rest.webclient.structure.AdjustmentLevelTreeNodeGenerator;
import com.calnolio.summa.servlet.rest.webclient.structure.ChildrenProvider;
import com.calnolio.summa.servlet.rest.webclient.structure.ItemChildrenProvider;
import com.calnolio.summa.servlet.rest.webclient.structure.OrganizationElementChildrenProvider;
import com.calnolio.summa.servlet.rest.webclient.structure.OrganizationElementTreeNodeGenerator;
import com.calnolio.summa.servlet.rest.webclient.structure.PartnerChildrenProvider;
import com.calnolio.summa.servlet.rest.webclient.structure.PartnerTreeNodeGenerator;
import com.calnolio.summa.servlet.rest.webclient.structure.PositionTreeNodeGenerator;
import com.calnolio.summa.servlet.rest.webclient.structure.ReferencePositionTreeNodeGenerator;
import com.calnolio.summa.servlet.rest.webclient.structure.RowDimensionProvider;
import com.calnolio.summa.servlet.rest.webclient.structure.TreeNodeGenerator;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tree builder for the tree structure part. Each child level is determined by a drill down dimension. The
 * element structure is represented using {@link TreeNodeGenerator} instances. The children rows are calculated
 * using {@link ChildrenProvider} instances. The drill down dimensions are resolved in
 * {@link DrillDownDimensionResolver}.
 *
 * In a forward manner:
 * <ol>
 * <li>The tree builder needs to determine which generator is responsible for creating the current ids.
 *     This depends on the passed {@link Identifiable}.</li>
 * <li>The generator creates the node.</li>
 * <li>The builder retrieves the initial and selected drill down dimension from the generator and the current node.</li>
 * <li>The builder determines all available drill down dimensions from the current rowDimensionProvider.</li>
 * <li>The ChildrenProvider generates the children identifiables for the dimension.</li>
 * <li>The tree is built recursively for each child.</li>
 * </ol>
 */
final class ReportTreeBuilder {
	/**
	 * Holds one provider per dimension key; Map.of rejects duplicate keys, and getChildrenProvider
	 * throws for any dimension missing here.
	 */
	private static final Map<DrillDownDimension, ChildrenProvider> childrenProviders =
		Map.of(DrillDownDimension.items, new ItemChildrenProvider(),
		       DrillDownDimension.partner, new PartnerChildrenProvider(),
		       DrillDownDimension.adjustmentlevel, new AdjustmentLevelChildrenProvider(),
		       DrillDownDimension.reportingunit, new OrganizationElementChildrenProvider());
	
	/**
	 * Order matters: findGenerator takes the first generator whose canHandle accepts the element,
	 * so an element accepted by two generators always goes to the earlier one.
	 */
	private static final List<TreeNodeGenerator> nodeGenerators =
		List.of(new PositionTreeNodeGenerator(),
		        new AccountTreeNodeGenerator(),
		        new PartnerTreeNodeGenerator(),
		        new AdjustmentLevelTreeNodeGenerator(),
		        new OrganizationElementTreeNodeGenerator(),
		        new ReferencePositionTreeNodeGenerator());
	
	private final WebReportContentProvider contentProvider;
	private final ExpansionState expansionState;
	private final DrillDownConfiguration drillDownConfiguration;
	/**
	 * The resolver stores the element and provider of the node it is currently checking, so it is
	 * overwritten node by node during one build.
	 */
	private final DrillDownDimensionResolver dimensionResolver;
	
	@NotNull
	static TreeNode buildSessionTree(
			@NotNull WebClientSession session,
			@NotNull FinancialPositionModel model,
			@NotNull PersistentFinancialViewConfig viewConfig,
			@NotNull String treeNodeId,
			@NotNull DisplayMode displayMode,
			@NotNull ViewMode viewMode) {
		// All per-node state (dimension configuration, columns, expansion and drill-down choices)
		// is loaded from the session keyed by this view config id and the model's object id, so
		// the rebuilt subtree matches what the client last stored.
		long viewConfigId = viewConfig.getObjectID();
		FinancialViewConfig config = viewConfig.createContainer();
		DimensionConfiguration dimensionConfiguration = DimensionConfiguration.loadFromSession(session, displayMode, viewConfigId, config);
		RowDimensionProvider provider = RowDimensionProvider.fromPersistent(model, config, dimensionConfiguration, treeNodeId);
		WebReportContentProvider columnsProvider = ColumnGenerator.of(model, displayMode).collect(config, viewMode, dimensionConfiguration);
		ExpansionState expansionState = ExpansionStateProperty.getSessionExpansionState(session, ExpandMode.expand_stored_view, model.getObjectID(), viewConfigId);
		DrillDownConfiguration drillDownConfiguration = DrillDownProperty.getSessionDrillDownConfiguration(session, model.getObjectID(), viewConfigId);
		
		// The same tree node id both seeds the provider's context in fromPersistent and selects
		// the element the subtree starts from.
		Identifiable identifiable = provider.getLeadingElement(treeNodeId);
		assert identifiable != null;
		return buildTree(identifiable, columnsProvider, expansionState, drillDownConfiguration, provider, displayMode);
	}
	
	@NotNull
	static TreeNode buildTree(
			@NotNull Identifiable identifiable,
			@NotNull WebReportContentProvider columnsProvider,
			@NotNull ExpansionState expansionState,
			@NotNull DrillDownConfiguration drillDownConfiguration,
			@NotNull RowDimensionProvider rowDimensionProvider,
			@NotNull DisplayMode displayMode) {
		// Permissions are checked once, on the caller's provider, before any node is built.
		rowDimensionProvider.checkPermissionsOrThrow();
		// The columns provider must already be collected, because the constructor hands its master
		// and compare dimensions to the validator.
		ReportTreeBuilder builder =
			new ReportTreeBuilder(columnsProvider,
			                      expansionState,
			                      drillDownConfiguration,
			                      displayMode,
			                      rowDimensionProvider.getViewConfig());
		return builder.buildNode(identifiable, rowDimensionProvider);
	}
	
	private ReportTreeBuilder(
			@NotNull WebReportContentProvider columnsProvider,
			@NotNull ExpansionState expansionState,
			@NotNull DrillDownConfiguration drillDownConfiguration,
			@NotNull DisplayMode displayMode,
			@NotNull FinancialViewConfig viewConfig) {
		this.contentProvider = columnsProvider;
		this.expansionState = expansionState;
		this.drillDownConfiguration = drillDownConfiguration;
		// The validator receives loadIdentifiableView as a callback for turning dimension nodes
		// into views.
		this.dimensionResolver =
			new DrillDownDimensionResolver(new ViewConfigurationValidator(displayMode,
			                                                              columnsProvider.getMasterDimensions(),
			                                                              columnsProvider.getCompareDimensions(),
			                                                              viewConfig,
			                                                              this::loadIdentifiableView));
	}
	
	@NotNull
	private TreeNode buildNode(@NotNull Identifiable identifiable, @NotNull RowDimensionProvider rowDimensionProvider) {
		// orElseThrow raises NoSuchElementException when no generator in the list can handle the
		// element.
		TreeNodeGenerator gen = findGenerator(identifiable);
		
		// Each node configures its own copy, and its children are built from that copy, while
		// siblings each start again from the parent's rowDimensionProvider.
		RowDimensionProvider rowDimView = rowDimensionProvider.createCopy();
		gen.configureRowDimensionProvider(rowDimView, identifiable);
		TreeNode node = gen.createTreeNode(identifiable, rowDimView);
		
		// Order is required: shouldExpand needs the children provider chosen here, attachChildren
		// must fill node.children before setExpansionFlags reads it, and column values come from
		// the same configured copy.
		ChildrenProvider cProvider = configureDrillDown(node, gen, rowDimView, identifiable);
		boolean isExpanded = shouldExpand(identifiable, node, cProvider);
		
		attachChildren(node, isExpanded, cProvider, rowDimView);
		setExpansionFlags(node, isExpanded, cProvider, rowDimView);
		fillColumnValues(node, rowDimView);
		
		return node;
	}
	
	/**
	 * A collapsed node gets an empty list rather than null, so setExpansionFlags and callers can
	 * read children without a null check.
	 */
	private void attachChildren(@NotNull TreeNode node, boolean isExpanded, @NotNull ChildrenProvider provider, @NotNull RowDimensionProvider rowDimensionProvider) {
		if (!isExpanded) {
			node.children = Collections.emptyList();
			return;
		}
		
		// Children are built depth-first: each child subtree is finished before the iterator asks
		// for the next child.
		Stream<Identifiable> generatedChildren = provider.getChildren(rowDimensionProvider).map(Identifiable.class::cast);
		node.children = new ArrayList<>();
		Iterator<Identifiable> iterator = generatedChildren.iterator();
		while (iterator.hasNext()) {
			Identifiable next = iterator.next();
			TreeNode childNode = buildNode(next, rowDimensionProvider);
			// An inlined child is still built as a full node, but only its children are kept. For
			// example, an inlined child with three children adds three rows here and no row for
			// itself.
			if (provider.inlineChildren(next)) {
				// inline the children directly (no extra node)
				if (childNode.hasFlag(TreeNodeFlag.reference)) {
					// special case - children of reference nodes always have a ref flag 
					childNode.children.forEach(i -> i.addFlag(TreeNodeFlag.reference));
				}
				// Only the lifted direct children receive the reference flag above; their own
				// descendants are left as built.
				node.children.addAll(childNode.children);
			} else {
				// add a node for the current child
				node.children.add(childNode);
			}
		}
	}
	
	@NotNull
	private TreeNodeGenerator findGenerator(Identifiable identifiable) {
		return nodeGenerators.stream()
		                     .filter(gen -> gen.canHandle(identifiable))
		                     .findFirst()
		                     .orElseThrow();
	}
	
	@NotNull
	private ChildrenProvider getChildrenProvider(@NotNull DrillDownDimension dimension) {
		return Objects.requireNonNull(childrenProviders.get(dimension), "No ChildrenProvider for dimension " + dimension + " found!");
	}
	
	private void setExpansionFlags(@NotNull TreeNode node, boolean isExpanded, @NotNull ChildrenProvider provider, @NotNull RowDimensionProvider rowDimensionProvider) {
		// Example: expanded with no children gives isExpanded false and isExpandable false.
		// Collapsed asks hasChildren without building any children, so a collapsed node can report
		// itself as expandable.
		node.isExpanded = isExpanded && !node.children.isEmpty();
		node.isExpandable = (isExpanded) ? !node.children.isEmpty() : provider.hasChildren(rowDimensionProvider);
	}
	
	private boolean shouldExpand(@NotNull Identifiable identifiable, @NotNull TreeNode node, @NotNull ChildrenProvider provider) {
		// always expand nodes whose children are inlined
		return expansionState.isExpanded(node.id) || provider.inlineChildren(identifiable);
	}
	
	private void fillColumnValues(@NotNull TreeNode node, @NotNull RowDimensionProvider rowDimensionProvider) {
		node.column_values = contentProvider.getColumnValues(rowDimensionProvider);
	}
	
	/**
	 * Example: generator default items and nothing stored gives items with isInitial true; a
	 * stored partner gives partner with isInitial false; a stored items gives items with isInitial
	 * true.
	 */
	@NotNull
	private ChildrenProvider configureDrillDown(@NotNull TreeNode node, @NotNull TreeNodeGenerator gen, @NotNull RowDimensionProvider rowDimensionProvider, @NotNull Identifiable identifiable) {
		DrillDownDimension initialDrillDownDimension = gen.getInitialDrillDownDimension(identifiable, rowDimensionProvider);
		DrillDownDimension selectedDrillDownDimension = drillDownConfiguration.getDrillDownDimension(node.id);
		
		boolean isInitialDrillDown = (selectedDrillDownDimension == null || selectedDrillDownDimension == initialDrillDownDimension);
		DrillDownDimension drillDownDimension = (selectedDrillDownDimension == null) ? initialDrillDownDimension : selectedDrillDownDimension;
		
		// The available set is recomputed for every node from its own element and configured
		// provider, and it is sent with the node for the client to offer.
		EnumSet<DrillDownDimension> availableDrillDownDimension = dimensionResolver.resolveDrillDownDimensions(identifiable, rowDimensionProvider);
		node.drillDown_details = new DrillDownDetails(drillDownDimension, isInitialDrillDown, availableDrillDownDimension);
		
		return getChildrenProvider(drillDownDimension);
	}
	
	/*
	 * Helper methods
	 */
	
	@Nullable
	private <T extends IdentifiableView> T loadIdentifiableView(@Nullable DimensionNode dimensionNode) {
		// Returns null both for a missing node and for an id the identifiable manager cannot find,
		// so the validator must handle null in either case.
		if (dimensionNode == null) {
			return null;
		}
		Optional<Identifiable> optionalElement = IdentifiableManager.current().getIdentifiableOptional(dimensionNode.id);
		if (optionalElement.isEmpty()) {
			return null;
		}
		// The cast is unchecked under erasure, so a mismatched T fails with ClassCastException
		// where the caller uses the value, not here.
		@SuppressWarnings("unchecked")
		T view = (T) optionalElement.get().createIdentifiableView();
		return view;
	}
}
