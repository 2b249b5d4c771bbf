package ln.ui_node.control.tree;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether a node can have children (whether a tree shows it as expandable).
 */
@FunctionalInterface
public interface ExpandableAccess<T> {

	boolean isExpandable(@NotNull T node);
}
