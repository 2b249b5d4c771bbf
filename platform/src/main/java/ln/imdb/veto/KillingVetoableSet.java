/*
 * Gathers the vetoables a vetoer reports, by identity, so two equal but distinct objects both
 * count and the same object added twice counts once; every add method routes through add, which
 * drops null.
 */
package ln.imdb.veto;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Collects the objects a vetoer keeps from being killed; null is ignored.
 */
public final class KillingVetoableSet implements Iterable<KillingVetoable> {

	private final Set<KillingVetoable> vetoables = Collections.newSetFromMap(new IdentityHashMap<>());

	public void add(KillingVetoable vetoable) {
		if (vetoable != null) {
			vetoables.add(vetoable);
		}
	}

	public void addAll(Collection<? extends KillingVetoable> collection) {
		for (KillingVetoable vetoable : collection) {
			add(vetoable);
		}
	}

	public void addIterator(Iterator<? extends KillingVetoable> iterator) {
		while (iterator.hasNext()) {
			add(iterator.next());
		}
	}

	public boolean contains(KillingVetoable vetoable) {
		return vetoables.contains(vetoable);
	}

	@Override
	public Iterator<KillingVetoable> iterator() {
		// Wrapped so that remove on the iterator throws rather than changing the collected set.
		return Collections.unmodifiableSet(vetoables).iterator();
	}
}
