package ln.ui_node.control.chooser.item;

import com.calnolio.binding.collection.list.R_ObservableList;

import ln.ui_node.control.access.UINameAccess;
import ln.ui_node.control.access.UITextAccess;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model of an item chooser: the items, the one chosen at the start, their names and comments.
 */
public interface ItemChooserModel<T> {

	@NotNull
	R_ObservableList<T> getItems();

	@Nullable
	T getInitialValue();

	@NotNull
	UINameAccess<T> getUINameAccess();

	@NotNull
	UITextAccess<T> getCommentAccess();
}
