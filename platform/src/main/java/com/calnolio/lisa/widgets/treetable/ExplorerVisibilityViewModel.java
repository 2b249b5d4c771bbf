/*
 * Shows the tree of a wrapped explorer model with the rows the delegate hides left out, and builds
 * and caches each parent's shown children on first request. Whether a node is hidden depends on
 * its own children, so a hidden test builds the lists below it as it goes. A parent whose children
 * are all hidden gets one generated information node as its only child, and that node's parent is
 * remembered by identity. Model and format events pass through one relay, which empties both
 * caches on resets and data changes before forwarding them. Format and control calls go to the
 * wrapped models; information nodes take the format and row height of their format node and have
 * no symbol, cell type or row format.
 */
package com.calnolio.lisa.widgets.treetable;

import com.calnolio.lisa.applicationframe.section.explorer.DynamicExplorerViewModel;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Shows an explorer model without the rows whose values are all empty, where the model asks for
 * it ({@link ExplorerVisibilityDelegateViewModel}). A node whose children are all hidden shows one
 * information row instead. Serves as view, format and control model of the explorer.
 */
public class ExplorerVisibilityViewModel implements DynamicExplorerViewModel, LNTreeTableFormatModel, LNTreeTableControlModel {

	private final ExplorerViewModel viewModel;
	private final LNTreeTableFormatModel formatModel;
	private final ExplorerVisibilityDelegateViewModel delegate;
	/**
	 * Shown children per parent, keyed by equals; an entry stays until clearCache, so a list is
	 * reused until the next reset.
	 */
	private final Map<Object, List<Object>> visibleChildren = new HashMap<>();
	/**
	 * Identity keys: only the very information node held in a cached list maps back to its parent,
	 * and a node generated after clearCache is a new key.
	 */
	private final Map<Object, Object> informationNodeParents = new IdentityHashMap<>();
	private final Set<LNTreeTableModelListener> listeners = new LinkedHashSet<>();
	/**
	 * The caches are cleared before listeners run, so a listener that reads the tree at once gets
	 * lists rebuilt from the changed model.
	 */
	private final LNTreeTableModelListener relay = event -> {
		if (event.getType() == LNTreeTableModelEvent.Type.TOTAL_RESET || event.getType() == LNTreeTableModelEvent.Type.TREE_TABLE_DATA_CHANGED
				|| event instanceof VisibilityViewModelResetEvent) {
			clearCache();
		}
		// A copy, so a listener may add or remove listeners while the event is being dispatched.
		for (LNTreeTableModelListener listener : new ArrayList<>(listeners)) {
			listener.modelChanged(event);
		}
	};

	public ExplorerVisibilityViewModel(@NotNull ExplorerViewModel viewModel, @NotNull LNTreeTableFormatModel formatModel,
			@NotNull ExplorerVisibilityDelegateViewModel delegate) {
		this.viewModel = viewModel;
		this.formatModel = formatModel;
		this.delegate = delegate;
		// Events of both models come through the same relay, so a format change resets the caches
		// too.
		viewModel.addTreeTableModelListener(relay);
		formatModel.addTreeTableModelListener(relay);
	}

	private void clearCache() {
		visibleChildren.clear();
		informationNodeParents.clear();
	}

	/**
	 * E.g. children A and B both hidden: nothing is shown, firstHidden is A, and the list becomes
	 * [information node for parent and A]; with A hidden and B shown it is [B]; a parent without
	 * children gets an empty list and no information node.
	 */
	private List<Object> children(Object parent) {
		List<Object> cached = visibleChildren.get(parent);
		if (cached != null) {
			return cached;
		}
		List<Object> visible = new ArrayList<>();
		Object firstHidden = null;
		// An information node never has children, and its list is cached as empty.
		if (!(parent instanceof VisibilityInformationNode)) {
			int count = viewModel.getChildCount(parent);
			for (int i = 0; i < count; i++) {
				Object child = viewModel.getChild(parent, i);
				if (isHidden(child)) {
					// Only the first hidden child is passed to the delegate; later ones are
					// counted as hidden and dropped.
					firstHidden = firstHidden == null ? child : firstHidden;
				} else {
					visible.add(child);
				}
			}
		}
		if (visible.isEmpty() && firstHidden != null) {
			Object informationNode = delegate.generateVisibilityInformationNode(parent, firstHidden);
			informationNodeParents.put(informationNode, parent);
			visible.add(informationNode);
		}
		// Empty lists are cached too; callers get this very instance back.
		visibleChildren.put(parent, visible);
		return visible;
	}

	/** Hidden: a node of the model that the active filter hides when empty, whose values are all empty and whose children are all hidden. */
	private boolean isHidden(Object node) {
		if (!delegate.isValid(node) || !delegate.isFilterActive() || !delegate.checkHideNode(node)) {
			return false;
		}
		for (int column = 1; column < viewModel.getColumnCount(); column++) {
			if (delegate.getShowState(node, column) != 2) {
				return false;
			}
		}
		for (Object child : children(node)) {
			if (!(child instanceof VisibilityInformationNode)) {
				return false;
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ the tree

	@Override
	public Object getRoot() {
		return viewModel.getRoot();
	}

	@Override
	public Object getChild(Object parent, int index) {
		// The index refers to the filtered list, not the wrapped model's; an index past its end
		// throws from ArrayList.
		return children(parent).get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return children(parent).size();
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// -1 for a child that is filtered out or not under this parent.
		return children(parent).indexOf(child);
	}

	@Override
	public boolean isLeaf(Object node) {
		// Information nodes are answered without building a child list for them.
		return node instanceof VisibilityInformationNode || getChildCount(node) == 0;
	}

	@Override
	public Object getParent(Object node) {
		// Information nodes first, as the wrapped model doesn't know them.
		Object parent = informationNodeParents.get(node);
		return parent != null ? parent : viewModel.getParent(node);
	}

	@Override
	public int getColumnCount() {
		return viewModel.getColumnCount();
	}

	@Override
	public Object getDataItem(Object node, int column) {
		if (node instanceof VisibilityInformationNode) {
			// An information node is its own value in the tree column and shows nothing in the
			// others.
			return column == 0 ? node : null;
		}
		return viewModel.getDataItem(node, column);
	}

	@Override
	public void setDataItems(TreeDataItem[] items) {
		viewModel.setDataItems(items);
	}

	@Override
	public int getColumnLabelRowCount() {
		return viewModel.getColumnLabelRowCount();
	}

	@Override
	public Object getColumnLabel(int row, int column) {
		return viewModel.getColumnLabel(row, column);
	}

	@Override
	public int getColumnLabelSpanning(int row, int column) {
		return viewModel.getColumnLabelSpanning(row, column);
	}

	@Override
	public LNTableCellType getCellType(Object node, int column) {
		return node instanceof VisibilityInformationNode ? null : viewModel.getCellType(node, column);
	}

	@Override
	public void addTreeTableModelListener(LNTreeTableModelListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeTreeTableModelListener(LNTreeTableModelListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void activate() {
		// Cleared before the wrapped model is activated, so the rows are worked out again from the
		// current data.
		clearCache();
		viewModel.activate();
	}

	@Override
	public void deactivate() {
		viewModel.deactivate();
	}

	// ------------------------------------------------------------------ the explorer

	@Override
	public void sectionSelected() {
		// Selecting the section again recomputes which rows are hidden.
		clearCache();
		viewModel.sectionSelected();
	}

	@Override
	public void sectionDeselected() {
		viewModel.sectionDeselected();
	}

	@Override
	public void refresh() {
		viewModel.refresh();
	}

	@Override
	public boolean sortChildren(Object parent) {
		return viewModel.sortChildren(parent);
	}

	@Override
	public void storeViewConfigurationProperties(Map properties) {
		viewModel.storeViewConfigurationProperties(properties);
	}

	@Override
	public void loadViewConfigurationProperties(Map properties) {
		viewModel.loadViewConfigurationProperties(properties);
	}

	/** As often as the filtered model wants to be refreshed; never where it does not. */
	@Override
	public long getDelayTime() {
		// Long.MAX_VALUE where the wrapped model is not dynamic, so it is never refreshed on a
		// timer.
		return viewModel instanceof DynamicExplorerViewModel ? ((DynamicExplorerViewModel) viewModel).getDelayTime() : Long.MAX_VALUE;
	}

	// ------------------------------------------------------------------ the format

	@Override
	public LNCellFormat getCellFormat(Object node, int column, boolean selected) {
		if (node instanceof VisibilityInformationNode) {
			VisibilityInformationNode information = (VisibilityInformationNode) node;
			// The information node derives its format from the one its format node has in the same
			// column and selection state.
			return information.getFormat(formatModel.getCellFormat(information.getFormatNode(), column, selected));
		}
		return formatModel.getCellFormat(node, column, selected);
	}

	@Override
	public LNCellFormat getRowFormat(Object node, boolean selected) {
		return node instanceof VisibilityInformationNode ? null : formatModel.getRowFormat(node, selected);
	}

	@Override
	public LNCellFormat getColumnLabelFormat(int row, int column, boolean selected) {
		return formatModel.getColumnLabelFormat(row, column, selected);
	}

	@Override
	public int getColumnWidth(int column, UIScaleContext scaleContext) {
		return formatModel.getColumnWidth(column, scaleContext);
	}

	@Override
	public void setColumnWidth(ColumnWidthContainer[] widths) {
		formatModel.setColumnWidth(widths);
	}

	@Override
	public double getColumnAdjustingWeight(int column) {
		return formatModel.getColumnAdjustingWeight(column);
	}

	@Override
	public int getRowHeight(Object node, boolean treeView, UIScaleContext scaleContext) {
		// As high as the row of its format node.
		Object formatNode = node instanceof VisibilityInformationNode ? ((VisibilityInformationNode) node).getFormatNode() : node;
		return formatModel.getRowHeight(formatNode, treeView, scaleContext);
	}

	@Override
	public void setRowHeight(NodeHeightContainer[] heights) {
		formatModel.setRowHeight(heights);
	}

	@Override
	public Symbol getSymbol(Object node) {
		return node instanceof VisibilityInformationNode ? Symbol.NIL : formatModel.getSymbol(node);
	}

	@Override
	public void commitEditing() {
		formatModel.commitEditing();
	}

	// ------------------------------------------------------------------ the control, from the model if it has one

	/** The filtered model keeps the tree's expansion and selection, e.g. in its settings. */
	public void setExpandedNodesController(LNExpandedNodesController expandedNodesController) {
		// Handed on only where the delegate is an AbstractLNTreeTableViewModel; otherwise the
		// controller is dropped.
		if (delegate instanceof AbstractLNTreeTableViewModel) {
			((AbstractLNTreeTableViewModel) delegate).setExpandedNodesController(expandedNodesController);
		}
	}

	@Override
	public UserActionList getUserActionList(LNTreeTableContext context) {
		// Where the wrapped model is no control model: an empty action list, no single-click
		// interaction, ignored events and a NIL tool tip.
		return viewModel instanceof LNTreeTableControlModel ? ((LNTreeTableControlModel) viewModel).getUserActionList(context)
				: new UserActionList();
	}

	@Override
	public boolean isSingleClickInteractable(LNTreeTableCell cell) {
		return viewModel instanceof LNTreeTableControlModel && ((LNTreeTableControlModel) viewModel).isSingleClickInteractable(cell);
	}

	@Override
	public void userInteracted(LNTreeTableUserInteractionEvent event) {
		if (viewModel instanceof LNTreeTableControlModel) {
			((LNTreeTableControlModel) viewModel).userInteracted(event);
		}
	}

	@Override
	public Data getToolTip(LNTreeTableCell cell, boolean showTooltip) {
		return viewModel instanceof LNTreeTableControlModel ? ((LNTreeTableControlModel) viewModel).getToolTip(cell, showTooltip) : Text.NIL;
	}
}
