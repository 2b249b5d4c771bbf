package ln.ui_node.control.chooser.node;

import ln.base_binding.nullsafe.ObservableNullsafe;
import ln.ui_node.control.access.ChildrenAccess;
import ln.ui_node.control.access.UINameAccess;
import ln.ui_node.control.access.UITextAccess;
import ln.ui_node.control.selection.TreePath;
import ln.ui_node.control.selection.ValidationAccess;
import ln.ui_node.control.tree.ExpandableAccess;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a node chooser shows: a tree given by its root and the accesses to children, names and
 * comments, and which of its nodes may be chosen.
 */
public interface NodeTreeSource<T> {

	@NotNull
	ObservableNullsafe<T> getRoot();

	boolean showRoot();

	@NotNull
	ChildrenAccess<T> getChildrenAccess();

	@NotNull
	ExpandableAccess<T> getExpandableAccess();

	@NotNull
	UINameAccess<T> getUINameAccess();

	@NotNull
	UITextAccess<T> getCommentAccess();

	@NotNull
	ValidationAccess<T> getValidationAccess();

	/** The path chosen at the start; null for none. */
	@Nullable
	TreePath<T> getDefaultValue();
}
