package ln.imdb.persistent.collections;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A persistent set that keeps the order in which its elements were added. After a rollback a
 * removed element returns at the end.
 */
public class PersistentLinkedHashSet<E> extends PersistentHashSet<E> {

	public PersistentLinkedHashSet() {
		super(new LinkedHashSet<>());
	}

	public PersistentLinkedHashSet(Collection<? extends E> source) {
		super(new LinkedHashSet<>(source));
	}
}
