package ln.ui_node.control.selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The path from a tree's root to an element (the last one).
 */
public final class TreePath<T> {

	private final List<T> path;

	public TreePath(@NotNull List<T> path) {
		if (path.isEmpty()) {
			throw new IllegalArgumentException("empty path");
		}
		this.path = Collections.unmodifiableList(new ArrayList<>(path));
	}

	/** The element the path leads to. */
	@NotNull
	public T getElement() {
		return path.get(path.size() - 1);
	}

	/** The nodes from the root to the element. */
	@NotNull
	public List<T> getPath() {
		return path;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TreePath && path.equals(((TreePath<?>) o).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path.toString();
	}
}
