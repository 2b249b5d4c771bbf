package com.calnolio.summa.client.sections.position;

import com.calnolio.lisa.applicationframe.section.explorer.DefaultExplorerExpansionMenuController;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.treetable.Expandable;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableExpansionController;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.position.multidim.AbstractMultiDimNodeSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNodeMap;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaKeys.Constants.Dimension;
import com.calnolio.summa.shared.datamodel.DimNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.CalculatedPositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * The nodes of a position model for a multi-dimensional tree: positions with their child
 * positions and, depending on the operating mode, their accounts. Subclasses may let a node show
 * the elements of another dimension as its children (drill down).
 */
public class PositionMultiDimNodeSupport extends AbstractMultiDimNodeSupport {

	/** Which accounts are shown below the positions. */
	public enum OperatingMode {
		NoAccounts,
		AllAccounts,
		/** The accounts of the consolidatables of the view config. */
		DimensionConsolidatableDependentAccounts,
		/** The accounts of the consolidatables of the value columns of the financial view config. */
		DimensionConsolidatableAndColumnDependentAccounts
	}

	/**
	 * The expansion menu of a position tree: the standard actions, and with accounts shown an
	 * action expanding all positions but not the accounts.
	 */
	public static class ExpansionController extends DefaultExplorerExpansionMenuController {

		private final boolean showLevels;
		private final boolean withAccounts;

		/** @param showLevels whether the levels submenu is offered */
		public ExpansionController(boolean showLevels) {
			this(showLevels, true);
		}

		public ExpansionController(boolean showLevels, boolean withAccounts) {
			this.showLevels = showLevels;
			this.withAccounts = withAccounts;
		}

		@NotNull
		@Override
		public UserActionList getUserActionList(UIContext context, @NotNull LNTreeTable treeTable) {
			if (showLevels) {
				return super.getUserActionList(context, treeTable);
			}
			UserActionList list = new UserActionList();
			fillAddAllUserActionList(list, context, treeTable);
			list.add(new LNTreeTableExpansionController.CollapseAllUserAction(context, treeTable));
			return list;
		}

		/** Adds the actions expanding all nodes (and, with accounts, all positions only). */
		protected void fillAddAllUserActionList(UserActionList list, UIContext context, Expandable expandable) {
			list.add(new AbstractUserAction(context, UIText.DE("Alle Ebenen aufklappen")) {
				@Override
				protected void execute(ActionEvent e) {
					expandable.expandPathes((model, selection, path) -> LNTreeTableExpansionController.EXPAND);
				}
			});
			if (withAccounts) {
				list.add(new AbstractUserAction(context, UIText.DE("Alle Positionen aufklappen")) {
					@Override
					protected void execute(ActionEvent e) {
						expandable.expandPathes((model, selection, path) -> isAccount(path.getLastPathComponent())
								? LNTreeTableExpansionController.COLLAPSE_ALL : LNTreeTableExpansionController.EXPAND);
					}
				});
			}
		}

		private static boolean isAccount(Object node) {
			return node instanceof MultiDimNode && ((MultiDimNode) node).getViewNode() instanceof AccountTreeDataNode;
		}
	}

	protected final TreeDataModel positionModel;
	protected final ClarkAppFrameViewConfig viewConfig;
	protected final MultiDimNodeMap nodeMap;
	private final PositionDimNodeCache cache;
	private MultiDimNode root;

	private final PositionDimNodeCache.Listener cacheListener = new PositionDimNodeCache.Listener() {
		@Override
		public void structureChanged() {
			fireStructureChanged();
		}

		@Override
		public void dataChanged() {
			fireDataChanged();
		}
	};

	/**
	 * A support over the position model with all accounts or none; it follows no changes of the
	 * consolidatables.
	 */
	public PositionMultiDimNodeSupport(@NotNull TreeDataModel positionModel, @NotNull ClarkAppFrameViewConfig viewConfig, boolean showAccounts) {
		this(positionModel, viewConfig, new MultiDimNodeMap(),
				PositionDimNodeCache.createForMode(showAccounts ? OperatingMode.AllAccounts : OperatingMode.NoAccounts, viewConfig));
	}

	protected PositionMultiDimNodeSupport(@NotNull TreeDataModel positionModel, @NotNull ClarkAppFrameViewConfig viewConfig,
			@NotNull MultiDimNodeMap nodeMap, @NotNull PositionDimNodeCache cache) {
		this.positionModel = positionModel;
		this.viewConfig = viewConfig;
		this.nodeMap = nodeMap;
		this.cache = cache;
	}

	@Override
	public void activate() {
		cache.addListener2(cacheListener);
		cache.registerListeners();
	}

	@Override
	public void deactivate() {
		cache.unregisterListeners();
		cache.removeListener2(cacheListener);
	}

	@Override
	public MultiDimNode getRoot() {
		if (root == null) {
			root = nodeMap.create((DimNode) positionModel.getRoot(), null);
		}
		return root;
	}

	@Override
	public MultiDimNode getChild(MultiDimNode parent, int index) {
		Dimension dimension = nodeMap.getChangedChildrenDimension(parent);
		DimNode child;
		if (dimension != null) {
			child = getDimensionChildren(parent, dimension).get(index);
		} else if (getViewNode(parent) instanceof PositionTreeDataNode) {
			child = cache.getDimNode((PositionTreeDataNode) getViewNode(parent), index);
		} else {
			child = getDimensionChildren(parent, parent.getViewNode().getDimension()).get(index);
		}
		MultiDimNode node = nodeMap.get(child, parent);
		return node != null ? node : nodeMap.create(child, parent);
	}

	@Override
	public int getChildCount(MultiDimNode parent) {
		Dimension dimension = nodeMap.getChangedChildrenDimension(parent);
		if (dimension != null) {
			return getDimensionChildren(parent, dimension).size();
		}
		if (getViewNode(parent) instanceof PositionTreeDataNode) {
			return cache.countChildren((PositionTreeDataNode) getViewNode(parent));
		}
		if (getViewNode(parent) instanceof AccountTreeDataNode) {
			return 0;
		}
		return getDimensionChildren(parent, parent.getViewNode().getDimension()).size();
	}

	/** Positions and accounts keep the order of the model; the elements of a drill down are sorted. */
	@Override
	public boolean sortChildren(MultiDimNode parent) {
		return hasChangedChildrenDimension(parent) || !(getViewNode(parent) instanceof PositionTreeDataNode);
	}

	/**
	 * A node is hidden without values where the view config hides the empty rows of its kind (Konten, Positionen,
	 * Summen/Zwischensummen, Formeln, Zeitreihen); an account also where it shows only accounts with values.
	 */
	@Override
	public boolean isHideNodeIfZero(Object node) {
		DimNode view = node instanceof MultiDimNode ? ((MultiDimNode) node).getViewNode() : null;
		HideElementsConfiguration hide = viewConfig.getHideElementsConfiguration();
		if (view instanceof AccountTreeDataNode) {
			byte showType = viewConfig.getAccountShowType();
			return hide.isHideAccounts() || showType == 4 || showType == 5;
		}
		if (view instanceof CalculatedPositionTreeDataNode) {
			CalculatedPositionTreeDataNode calculated = (CalculatedPositionTreeDataNode) view;
			return calculated.isSubTotal() ? hide.isHideCalculationSums() : calculated.isFormula() ? hide.isHideFormulas()
					: calculated.isPreDefined() && hide.isHideCalculationSpecials();
		}
		return view instanceof PositionTreeDataNode && hide.isHidePositions();
	}

	@Override
	public Iterator<Map.Entry<MultiDimNode, Dimension>> getAllChangedChildrenDimensions() {
		return nodeMap.getAllChangedChildrenDimensions();
	}

	@Override
	public Dimension getChildrenDimension(MultiDimNode parent) {
		Dimension dimension = nodeMap.getChangedChildrenDimension(parent);
		if (dimension != null) {
			return dimension;
		}
		return getViewNode(parent) instanceof PositionTreeDataNode ? Dimension.ValueHolders : parent.getViewNode().getDimension();
	}

	@Override
	public boolean hasChangedChildrenDimension(MultiDimNode node) {
		return nodeMap.getChangedChildrenDimension(node) != null;
	}

	@NotNull
	@Override
	public Symbol getDrillDownDimensionSymbol(MultiDimNode node) {
		return Symbol.NIL;
	}

	@Override
	public void clearChangedChildrenDimensions() {
		nodeMap.clearChangedChildrenDimensions();
		fireStructureChanged();
	}

	/**
	 * Lets the node show the elements of the dimension as children; the value holder dimension
	 * brings back its positions and accounts.
	 *
	 * @param clearPreviousDrillDowns whether the drill downs of other nodes are dropped
	 * @param addWithoutRemovingReferenceDimension whether the drill downs below the node are kept
	 */
	@Override
	public void setChildrenDimension(MultiDimNode selectedNode, Dimension dimension, boolean clearPreviousDrillDowns,
			boolean addWithoutRemovingReferenceDimension) {
		if (dimension != Dimension.ValueHolders && !isDrillDownSupported(dimension)) {
			throw new IllegalArgumentException("no drill down into " + dimension + " below " + selectedNode);
		}
		if (clearPreviousDrillDowns) {
			nodeMap.clearChangedChildrenDimensions();
		}
		if (!addWithoutRemovingReferenceDimension) {
			for (Iterator<Map.Entry<MultiDimNode, Dimension>> it = nodeMap.getAllChangedChildrenDimensions(); it.hasNext();) {
				if (isBelow(it.next().getKey(), selectedNode)) {
					it.remove();
				}
			}
		}
		if (dimension == Dimension.ValueHolders) {
			nodeMap.removeChangedChildrenDimension(selectedNode);
		} else {
			nodeMap.setChangedChildrenDimension(selectedNode, dimension);
		}
		fireStructureChanged();
	}

	/** Whether nodes may show the elements of the dimension as children; none here. */
	protected boolean isDrillDownSupported(Dimension dimension) {
		return false;
	}

	/** The elements of the dimension shown below the parent. */
	@NotNull
	protected List<DimNode> getDimensionChildren(MultiDimNode parent, Dimension dimension) {
		return Collections.emptyList();
	}

	/** Forgets the nodes below the root, e.g. after the organisation elements changed. */
	protected void clearNodes() {
		nodeMap.clear();
		if (root != null) {
			nodeMap.put(root);
		}
	}

	/** The view node of the node; for the root the current root of the position model. */
	private Object getViewNode(MultiDimNode node) {
		return node == root ? positionModel.getRoot() : node.getViewNode();
	}

	private static boolean isBelow(MultiDimNode node, MultiDimNode ancestor) {
		for (MultiDimNode current = node.getParent(); current != null; current = current.getParent()) {
			if (current == ancestor) {
				return true;
			}
		}
		return false;
	}
}
