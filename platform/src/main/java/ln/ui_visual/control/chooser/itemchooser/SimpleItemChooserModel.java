/*
 * An abstract item chooser model that stores its item list, its start value and three accesses,
 * all handed in at construction. Each getter returns its stored reference unchanged. ItemChooser
 * reads the start value and the graphic access, and the remaining getters fulfil the
 * ItemChooserModel interface.
 */
package ln.ui_visual.control.chooser.itemchooser;

import com.calnolio.binding.collection.list.R_ObservableList;

import ln.ui_node.control.access.UINameAccess;
import ln.ui_node.control.access.UITextAccess;
import ln.ui_node.control.chooser.item.ItemChooserModel;
import ln.ui_visual.control.access.VisualGraphicAccess;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An item chooser model holding its items, the one chosen at the start and the accesses.
 */
public abstract class SimpleItemChooserModel<T> implements ItemChooserModel<T> {

	/**
	 * The list is stored as given, not copied, so later changes to the observable list show
	 * through getItems.
	 */
	private final R_ObservableList<T> items;
	/**
	 * Null means no item is chosen at the start.
	 */
	@Nullable
	private final T initialValue;
	private final VisualGraphicAccess<T> graphicAccess;
	private final UINameAccess<T> nameAccess;
	private final UITextAccess<T> commentAccess;

	protected SimpleItemChooserModel(@NotNull R_ObservableList<T> items, @Nullable T initialValue,
			@NotNull VisualGraphicAccess<T> graphicAccess, @NotNull UINameAccess<T> nameAccess,
			@NotNull UITextAccess<T> commentAccess) {
		this.items = items;
		this.initialValue = initialValue;
		this.graphicAccess = graphicAccess;
		this.nameAccess = nameAccess;
		this.commentAccess = commentAccess;
	}

	@NotNull
	@Override
	public R_ObservableList<T> getItems() {
		return items;
	}

	@Nullable
	@Override
	public T getInitialValue() {
		return initialValue;
	}

	/**
	 * This accessor carries no override, so it is not part of ItemChooserModel; ItemChooser uses
	 * it to get the combo box icons.
	 */
	@NotNull
	public VisualGraphicAccess<T> getGraphicAccess() {
		return graphicAccess;
	}

	@NotNull
	@Override
	public UINameAccess<T> getUINameAccess() {
		return nameAccess;
	}

	@NotNull
	@Override
	public UITextAccess<T> getCommentAccess() {
		return commentAccess;
	}
}
