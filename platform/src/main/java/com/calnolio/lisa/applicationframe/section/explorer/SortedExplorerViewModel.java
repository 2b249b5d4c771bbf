package com.calnolio.lisa.applicationframe.section.explorer;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableControlModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableUserInteractionEvent;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;

import java.util.Comparator;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Shows an explorer model with the children of each node sorted (of the nodes the model wants sorted). Section
 * events, refreshes and stored settings go to the model; so do popup menu and clicks, when the model handles them.
 */
public class SortedExplorerViewModel<T extends ExplorerViewModel> extends SortedLNTreeTableModel implements ExplorerViewModel,
		LNTreeTableControlModel {

	/** Sorts nodes by their shown name, case ignored. */
	public static final Comparator<Object> DEFAULT_COMPARATOR = BY_NAME;

	private final T viewModel;

	public SortedExplorerViewModel(@NotNull T viewModel) {
		super(viewModel);
		this.viewModel = viewModel;
	}

	public SortedExplorerViewModel(@NotNull T viewModel, Comparator<?> comparator) {
		super(viewModel, comparator == null ? BY_NAME : comparator);
		this.viewModel = viewModel;
	}

	/** The sorted model. */
	@NotNull
	public T getViewModel() {
		return viewModel;
	}

	/** Sorted where the model wants it and, for a tree node, where the node's own children are kept alphabetical. */
	@Override
	protected boolean isSorted(Object parent) {
		return viewModel.sortChildren(parent) && (!(parent instanceof TreeDataNode) || ((TreeDataNode) parent).sortChildren());
	}

	@Override
	public void sectionSelected() {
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

	@Override
	public LNTableCellType getCellType(Object node, int column) {
		return viewModel.getCellType(node, column);
	}

	// ------------------------------------------------------------------ control, from the model if it has any

	@Override
	public UserActionList getUserActionList(LNTreeTableContext context) {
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
