/*
 * Extends the position node support so that a row can be broken down by organisation elements:
 * only the consolidatables dimension allows drill down, and its children are the direct children
 * of one node in the organisation element tree. That tree node is found from the row's
 * consolidatables dimension object or, failing that, from the view config's first consolidatable,
 * and is looked up by object ID in the organisation element model. While active, the support
 * listens to that model and on any event clears its nodes and fires a structure change, so
 * drill-down rows follow the changed tree. activate and deactivate must be paired so the listener
 * is added and removed.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNodeMap;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.DebitCreditDisplayScope;
import com.calnolio.summa.shared.SummaKeys.Constants.Dimension;
import com.calnolio.summa.shared.datamodel.DimNode;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.datamodel.OrganisationElementDataModel;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Position nodes whose children may also be the organisation elements below the consolidatable
 * in effect for a node (drill down into the consolidatables).
 */
public class PositionConsolidatableMultiDimNodeSupport extends PositionMultiDimNodeSupport {

	/**
	 * Source of the consolidatable tree nodes, and the model listened to while active.
	 */
	private final OrganisationElementDataModel organisationElementDataModel;
	@Nullable
	private final FinancialViewConfigContext columnContext;
	/**
	 * Clearing comes first, so by the time the structure change is fired the nodes built from the
	 * old tree are already gone.
	 */
	private final DataModelListener organisationElementListener = event -> {
		clearNodes();
		fireStructureChanged();
	};

	public PositionConsolidatableMultiDimNodeSupport(@NotNull TreeDataModel positionModel, @NotNull OrganisationElementDataModel organisationElementDataModel,
			@NotNull ClarkAppFrameViewConfig viewConfig, @Nullable FinancialViewConfigContext columnContext, @NotNull OperatingMode operatingMode) {
		// Shows debit and credit, starts with a new empty node map and listens to changes in the
		// use of legal entity partners.
		this(positionModel, DebitCreditDisplayScope.DEBIT_AND_CREDIT, organisationElementDataModel, viewConfig, columnContext, new MultiDimNodeMap(),
				operatingMode, true);
	}

	/**
	 * @param listensToLepUsage whether the accounts are rebuilt when the use of legal entity partners changes
	 */
	public PositionConsolidatableMultiDimNodeSupport(@NotNull TreeDataModel positionModel, @NotNull DebitCreditDisplayScope debitCreditScope,
			@NotNull OrganisationElementDataModel organisationElementDataModel, @NotNull ClarkAppFrameViewConfig viewConfig,
			@Nullable FinancialViewConfigContext columnContext, @NotNull MultiDimNodeMap nodeMap, @NotNull OperatingMode operatingMode,
			boolean listensToLepUsage) {
		// The dim node cache is built from the same position model and view config as the base
		// support.
		super(positionModel, viewConfig, nodeMap,
				PositionDimNodeCache.create(operatingMode, debitCreditScope, viewConfig, positionModel, listensToLepUsage));
		this.organisationElementDataModel = organisationElementDataModel;
		this.columnContext = columnContext;
	}

	/** The context of the columns the accounts depend on; null where they depend on the view config only. */
	@Nullable
	public FinancialViewConfigContext getColumnContext() {
		return columnContext;
	}

	@Override
	public void activate() {
		super.activate();
		// Added only after the base is active and removed before it is deactivated, so
		// organisation element events reach this support only in between.
		DataModelAccess.addDataModelListener(organisationElementDataModel, organisationElementListener);
	}

	@Override
	public void deactivate() {
		DataModelAccess.removeDataModelListener(organisationElementDataModel, organisationElementListener);
		super.deactivate();
	}

	@Override
	protected boolean isDrillDownSupported(Dimension dimension) {
		return dimension == Dimension.Consolidatables;
	}

	/** The organisation elements below the consolidatable in effect for the parent. */
	@NotNull
	@Override
	protected List<DimNode> getDimensionChildren(MultiDimNode parent, Dimension dimension) {
		List<DimNode> children = new ArrayList<>();
		TreeDataNode consolidatable = getConsolidatable(parent);
		// Any other dimension, or no consolidatable found, yields an empty list, never null.
		if (dimension != Dimension.Consolidatables || consolidatable == null) {
			return children;
		}
		// Only direct children are taken, and those that are not a DimNode are skipped.
		for (Object child : consolidatable.getChildren()) {
			if (child instanceof DimNode) {
				children.add((DimNode) child);
			}
		}
		return children;
	}

	@NotNull
	@Override
	public Symbol getDrillDownDimensionSymbol(MultiDimNode node) {
		// A node still on its default children dimension gets NIL; only a node switched to another
		// dimension shows its consolidatable's symbol.
		TreeDataNode consolidatable = hasChangedChildrenDimension(node) ? getConsolidatable(node) : null;
		return consolidatable instanceof DimNode ? ((DimNode) consolidatable).getSymbol() : Symbol.NIL;
	}

	/** The consolidatable of the node or its ancestors, else the first consolidatable of the view config. */
	@Nullable
	private TreeDataNode getConsolidatable(MultiDimNode node) {
		DimObject dimObject = node.getDimensionNode(Dimension.Consolidatables);
		// When the row's consolidatables object is not view-backed, null included, the view
		// config's first consolidatable is used.
		IdentifiableView view = dimObject instanceof IdentifiableViewDimNode ? ((IdentifiableViewDimNode) dimObject).getIdentifiableView()
				: viewConfig.getConsolidatable1();
		// No view gives null; otherwise the node comes from the organisation element model by the
		// view's object ID.
		return view == null ? null : organisationElementDataModel.getTreeDataNodeForOID(view.getObjectID());
	}
}
