package ln.base_util;

import java.util.Iterator;

/**
 * A tree given by its root and the children of each node.
 */
public interface Tree<T> {

	T getRoot();

	Iterator<? extends T> getChildren(T node);
}
