package com.calnolio.lisa.widgets.combobox;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tree selection field over one tree: a root with either the children of a tree data node or a flat list of items
 * below it. The validator decides which nodes may be chosen.
 */
public class SimpleTreeSelectionField<T> extends TreeSelectionField {

	private final SimpleTreeModel treeModel;
	private final boolean rootVisible;
	private Object root;
	/** The items below the root; null while the root's own children are shown. */
	private List<T> items;

	/** A field over the tree below the root, the root itself choosable. */
	public SimpleTreeSelectionField(@Nullable SelectionFieldValidator<?> validator, @NotNull Object root) {
		this(validator, root, true);
	}

	/**
	 * @param root        a tree data node whose children are shown, or any object standing for the root of items
	 *                    given later by {@link #initSelectionField(List)}
	 * @param rootVisible whether the root is shown and can be chosen
	 */
	public SimpleTreeSelectionField(@Nullable SelectionFieldValidator<?> validator, @NotNull Object root, boolean rootVisible) {
		this.root = root;
		this.rootVisible = rootVisible;
		this.treeModel = new SimpleTreeModel();
		setTreeSelectionFieldModel(new DefaultTreeSelectionFieldModel(treeModel, new NodeFormatModel(), null, rootVisible));
		setSelectionFieldValidator(validator);
	}

	/**
	 * A field offering the items below a root of the given name.
	 *
	 * @param rootSymbol          the symbol of the root (shown where the format model shows symbols)
	 * @param rootRowFormatID     the row format of the root
	 * @param popupSizeController keeps the size of the popup; null for the default
	 */
	@NotNull
	public static <T> SimpleTreeSelectionField<T> createForFlatListWithRoot(@NotNull Data<?> rootName, @Nullable Symbol rootSymbol,
			int rootRowFormatID, @NotNull List<T> items, @Nullable SelectionFieldValidator<?> validator, @Nullable Data<?> toolTip,
			@Nullable PopupSizeController popupSizeController) {
		SimpleTreeSelectionField<T> field = new SimpleTreeSelectionField<>(validator, rootName, false);
		field.initSelectionField(items);
		if (toolTip != null && !toolTip.isNIL()) {
			field.setToolTipText(ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(toolTip));
		}
		if (popupSizeController != null) {
			field.setPopupSizeController(popupSizeController);
		}
		return field;
	}

	/** The validator of the chosen node; null lets every node be chosen. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setSelectionFieldValidator(@Nullable SelectionFieldValidator<?> validator) {
		SelectionFieldValidator checked = validator;
		setSelectionValidator(checked == null ? null : (TreeSelectionValidator) path -> {
			if (path != null && !path.isEmpty()) {
				checked.checkSelection(path.getTreePath().getLastPathComponent());
			}
		});
	}

	/** Offers the items below the root. */
	public void initSelectionField(@NotNull List<? extends T> items) {
		this.items = new ArrayList<>(items);
		treeModel.fireTreeTableTotalReset();
	}

	/** Offers the items below the root; the chosen one is kept in the panel model under the key. */
	public void initSelectionField(@NotNull List<? extends T> items, @NotNull com.calnolio.lisa.panelwidgets.PanelModel model, @NotNull String key) {
		initSelectionField(items);
		setModelAndKey(model, key);
	}

	/** Whether the node is the root of the field. */
	public boolean isRoot(@Nullable Object node) {
		return node != null && node == root;
	}

	/** Offers the items below the root. */
	public void setItemList(@NotNull List<? extends T> items) {
		initSelectionField(items);
	}

	/** Offers the items below the root. */
	@SafeVarargs
	public final void setItemList(@NotNull T... items) {
		initSelectionField(Arrays.asList(items));
	}

	/** The items offered; empty while the root's own children are shown. */
	@NotNull
	public List<T> getItemList() {
		return items == null ? Collections.emptyList() : Collections.unmodifiableList(items);
	}

	/** Shows the tree below another root; given items are dropped. */
	public void setRoot(@NotNull Object root) {
		this.root = root;
		this.items = null;
		treeModel.fireTreeTableTotalReset();
	}

	@NotNull
	public Object getRoot() {
		return root;
	}

	public boolean isRootVisible() {
		return rootVisible;
	}

	/** The root with the items (or, without items, the tree of the root node) below it. */
	private final class SimpleTreeModel extends AbstractLNTreeTableViewModel {

		SimpleTreeModel() {
			super(root);
		}

		@Override
		public Object getRoot() {
			return root;
		}

		@Override
		public Object getChild(Object parent, int index) {
			if (parent == root && items != null) {
				return items.get(index);
			}
			return parent instanceof TreeDataNode ? ((TreeDataNode) parent).getChild(index) : null;
		}

		@Override
		public int getChildCount(Object parent) {
			if (parent == root && items != null) {
				return items.size();
			}
			if (items != null) {
				return 0;
			}
			return parent instanceof TreeDataNode ? ((TreeDataNode) parent).getChildCount() : 0;
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			if (parent == root && items != null) {
				return items.indexOf(child);
			}
			return parent instanceof TreeDataNode && child instanceof TreeDataNode ? ((TreeDataNode) parent).getIndexOfChild((TreeDataNode) child)
					: -1;
		}

		@Override
		public Object getParent(Object node) {
			if (node == root) {
				return null;
			}
			if (items != null) {
				return items.contains(node) ? root : null;
			}
			return node instanceof TreeDataNode ? ((TreeDataNode) node).getParent() : null;
		}

		@Override
		public Object getDataItem(Object node, int column) {
			return node;
		}

		@Override
		protected boolean setDataItem(Object node, int column, Object value) {
			return false;
		}
	}
}
