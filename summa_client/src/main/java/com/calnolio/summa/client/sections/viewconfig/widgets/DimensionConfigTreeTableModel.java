/*
 * Builds a tree that puts a fixed grid branch in front of a hierarchy supplied by a TreeAdapter.
 * Below a hidden ROOT_NODE, index 0 is NO_GRID_NODE, a folder holding FIRST_GRID_NODE and
 * SECOND_GRID_NODE; the adapter's top-level nodes follow from index 1 on. Each navigation method
 * first checks the grid nodes by identity and passes the rest to the adapter, shifting root
 * indexes by one. activate registers this model as the adapter's listener and resets the tree, and
 * deactivate unregisters it. The model shows one column, has no labels and rejects edits.
 */
package com.calnolio.summa.client.sections.viewconfig.widgets;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig.DimensionGridType;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig.DimensionConfig;

import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Tree table model for a {@link DimensionConfigSelectionField} in the value financial view
 * configuration section. It extends the hierarchy from the underlying data model with the selection
 * options for the dimension grid of the financial view.
 *
 */
class DimensionConfigTreeTableModel extends AbstractLNTreeTableViewModel implements DataModelListener {
	/**
	 * Hidden root matched by reference. It is not a TreeDataNode, so both adapters in this
	 * document answer for it with their single top-level node.
	 */
	private final static FormatableNode ROOT_NODE = new FormatableNode() {
		@Override
		public int getRowFormatID() {
			return 0;
		}

		@Override
		@NotNull
		public Symbol getSymbol() {
			return Symbol.NIL;
		}
	};

	/**
	 * Shared singletons compared with ==, so callers must use these exact instances;
	 * FIRST_GRID_NODE is also the fallback selection.
	 */
	static final DimensionGridNode NO_GRID_NODE = new DimensionGridNode(DimensionGridType.NO_GRID);
	static final DimensionGridNode FIRST_GRID_NODE = new DimensionGridNode(DimensionGridType.FIRST_GRID);
	static final DimensionGridNode SECOND_GRID_NODE = new DimensionGridNode(DimensionGridType.SECOND_GRID);

	/**
	 * Supplies every node below the root apart from the grid branch.
	 */
	private TreeAdapter dataSource;

	public DimensionConfigTreeTableModel(TreeAdapter dataSource) {
		super(ROOT_NODE);
		this.dataSource = dataSource;
	}

	@Override
	public void activate() {
		dataSource.addDataModelListener(this);
		// The reset after registering makes the tree reflect the adapter's current contents.
		fireTreeTableTotalReset();
	}

	@Override
	public void deactivate() {
		dataSource.removeDataModelListener(this);
	}

	@Override
	public Object getChild(Object root, int index) {
		if (root == ROOT_NODE) {
			if (index == 0) {
				return NO_GRID_NODE;
			}
			// Example: the period adapter reports one top-level node, so index 1 maps to adapter
			// index 0, the fixed period node.
			return dataSource.getChild(root, index - 1);
		}
		if (root == NO_GRID_NODE) {
			if (index == 0) {
				return FIRST_GRID_NODE;
			}
			// Any index other than 0 yields SECOND_GRID_NODE.
			return SECOND_GRID_NODE;
		}
		return dataSource.getChild(root, index);
	}

	@Override
	public int getChildCount(Object node) {
		if (node == ROOT_NODE) {
			// Counts NO_GRID_NODE as well; the period adapter's 1 top-level node gives 2.
			return dataSource.getChildCount(node) + 1;
		}
		if (node instanceof DimensionGridNode) {
			// Only NO_GRID_NODE is a folder, with its two grid rows; those rows are leaves.
			return ((DimensionGridNode) node).isFolder() ? 2 : 0;
		}
		return dataSource.getChildCount(node);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == null || child == null) { return -1; }
		if (parent == ROOT_NODE) {
			if (child == NO_GRID_NODE) {
				return 0;
			}
			// Adds one so the index agrees with getChild, where adapter index 0 sits at root index
			// 1.
			return dataSource.getIndexOfChild(parent, child) + 1;
		}
		// A grid node under a non-root parent sits below NO_GRID_NODE: FIRST_GRID gives 0, any
		// other type 1.
		if (child instanceof DimensionGridNode) {
			DimensionGridType gridType = ((DimensionGridNode) child).getDimensionGridType();
			return gridType == DimensionGridType.FIRST_GRID ? 0 : 1;
		}
		return dataSource.getIndexOfChild(parent, child);
	}

	@Override
	public Object getParent(Object node) {
		if (ROOT_NODE == node) {
			return null;
		}
		if (node instanceof DimensionGridNode) {
			// NO_GRID_NODE hangs directly under the root, and the two grid rows hang under
			// NO_GRID_NODE.
			return ((DimensionGridNode) node).isFolder() ? ROOT_NODE : NO_GRID_NODE;
		} else {
			Object result = dataSource.getParent((TreeDataNode) node);
			// A null parent from the adapter marks one of its top-level nodes, which is attached
			// under ROOT_NODE here.
			return result == null ? ROOT_NODE : result;
		}
	}

	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0;
	}

	@Override
	public Object getDataItem(Object node, int index) {
		// The single column, index 0, shows the node itself.
		if (index == 0) { return node; }
		throw new UnsupportedOperationException("no table in this section!");
	}

	public int getColumnCount() {
		return 1;
	}

	public int getColumnLabelRowCount() {
		return 0;
	}

	public Object getColumnLabel(int r, int c) {
		throw new UnsupportedOperationException("no labels in this section!");
	}

	@Override
	public int getColumnLabelSpanning(int r, int c) {
		throw new UnsupportedOperationException("no labels in this section!");
	}

	@Override
	public void dataModelChanged(DataModelEvent event) {
		// Action type 13 only reports a data change and keeps the tree structure; every other
		// event type triggers a full reset.
		if (event.getActionType() == 13) {
			fireTreeTableDataChanged();
		} else {
			fireTreeTableTotalReset();
		}
	}

	/**
	 * Returns false, as this model cannot be modified
	 */
	protected boolean setDataItem(Object item, int columnIndex, Object data) {
		return false;
	}

	static class DimensionGridNode implements FormatableNode {
		/** Dimension config holding the grid type of this node */
		private DimensionConfig config;

		private DimensionGridNode(DimensionGridType type) {
			// The config is built from the grid type and handed out unchanged by
			// getDimensionConfig.
			this.config = new DimensionConfig(type);
		}

		@Override
		public String toString() {
			// The label is resolved through the display format context on each call, so it follows
			// the current context.
			return DisplayDataFormatContextManager.toDisplayString((Supplier<Data>) () -> {
				switch (config.getDimensionGridType()) {
					case NO_GRID:
						return (Data) UIText.DE("Dimensionsleiste");
					case FIRST_GRID:
						return (Data) UIText.DE("1. Zeile der Dimensionsleiste");
					case SECOND_GRID:
						return (Data) UIText.DE("2. Zeile der Dimensionsleiste");
					default:
						throw new IllegalArgumentException(
							"snh unknown dimensionConfigDimensionGridType");
				}});
		}

		@Override
		public int getRowFormatID() {
			// The NO_GRID folder is drawn bold, and the two grid rows as blue content.
			return isFolder() ? Resources.FORMAT_FOLDER_4_STANDARD_BOLD : Resources.FORMAT_CONTENT_BLUE;
		}

		@Override
		@NotNull
		public Symbol getSymbol() {
			return isFolder() ? Symbol.FOLDER_GREEN_16 : Symbol.NIL;
		}

		public boolean isFolder() {
			return config.getDimensionGridType() == DimensionGridType.NO_GRID;
		}

		/**
		 * @return dimension config
		 */
		public DimensionConfig getDimensionConfig() {
			return config;
		}

		/**
		 * @return dimension grid type of this node's dimension config
		 */
		public DimensionGridType getDimensionGridType() {
			return config.getDimensionGridType();
		}
	}
}
