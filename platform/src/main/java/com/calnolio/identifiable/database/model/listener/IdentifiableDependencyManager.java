package com.calnolio.identifiable.database.model.listener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;

import ln.base_data.uri.URI;
import ln.base_data.uri.URIAuthority;
import ln.base_data.text.URIScheme;
import ln.base_data.text.VarChar;
import ln.base_util.Castable;
import ln.imdb.DatabaseAccess;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoer;

import org.jetbrains.annotations.Nullable;

/**
 * Which persistent listeners depend on which subjects, in one module database. Tells the listeners
 * of a subject when it is killed or one of its properties changes. Changes made in a write
 * transaction are undone on rollback.
 */
public final class IdentifiableDependencyManager {

	private final Map<PersistentListener, Set<PersistentListenerSubject>> byListener = new IdentityHashMap<>();
	private final Map<PersistentListenerSubject, Set<PersistentListener>> bySubject = new IdentityHashMap<>();

	/** The manager of the current transaction's database. */
	public static IdentifiableDependencyManager current() {
		return Transaction.current().getIMDB().getService(IdentifiableDependencyManager.class,
			IdentifiableDependencyManager::new);
	}

	/**
	 * Asks the listener again which subjects it depends on. A listener created in the running
	 * access (which may still be in its constructor, its fields not yet set) is asked at the end of
	 * the access.
	 */
	public void update(PersistentListener listener) {
		DatabaseAccess.runWhenWhole(this, listener, this::register);
	}

	private void register(PersistentListener listener) {
		ListenerRegistrationHelper helper = new ListenerRegistrationHelper();
		listener.register(helper);
		Set<PersistentListenerSubject> subjects = Collections.newSetFromMap(new IdentityHashMap<>());
		subjects.addAll(helper.getSubjects());
		replace(listener, subjects);
	}

	public void remove(PersistentListener listener) {
		DatabaseAccess.forgetPending(this, listener);
		replace(listener, null);
	}

	private void replace(PersistentListener listener, Set<PersistentListenerSubject> subjects) {
		Set<PersistentListenerSubject> old = set(listener, subjects);
		if (Transaction.containsTransaction() && Transaction.current().isWriteTransaction()) {
			Transaction.current().addUndo(() -> set(listener, old));
		}
	}

	private synchronized Set<PersistentListenerSubject> set(PersistentListener listener,
			Set<PersistentListenerSubject> subjects) {
		Set<PersistentListenerSubject> old = subjects == null ? byListener.remove(listener) : byListener.put(listener, subjects);
		if (old != null) {
			for (PersistentListenerSubject subject : old) {
				Set<PersistentListener> listeners = bySubject.get(subject);
				listeners.remove(listener);
				if (listeners.isEmpty()) {
					bySubject.remove(subject);
				}
			}
		}
		if (subjects != null) {
			for (PersistentListenerSubject subject : subjects) {
				bySubject.computeIfAbsent(subject, s -> Collections.newSetFromMap(new IdentityHashMap<>())).add(listener);
			}
		}
		return old;
	}

	/** The listeners registered on the subject. */
	public synchronized Iterator<PersistentListener> getListeners(PersistentListenerSubject subject) {
		Set<PersistentListener> listeners = bySubject.get(subject);
		return listeners == null ? Collections.emptyIterator() : new ArrayList<>(listeners).iterator();
	}

	/** Tells the property change listeners of the subject about the change. */
	public void firePropertyChange(PersistentNotificationKey subject, PropertyChangeEvent event) {
		List<PersistentListener> listeners = new ArrayList<>();
		getListeners(subject).forEachRemaining(listeners::add);
		for (PersistentListener listener : listeners) {
			if (listener instanceof PersistentPropertyChangeListener) {
				((PersistentPropertyChangeListener) listener).propertyChange(subject, event);
			}
		}
	}

	/**
	 * The identifiable a model URI (scheme "ln") names by its object id (see {@link #getURI}), else
	 * by its resource path, null where it names none.
	 */
	public Identifiable getIdentifiableOrNull(URI uri) {
		if (uri == null || uri.isNIL() || !URIScheme.LN.equals(uri.getScheme())) {
			return null;
		}
		if (!uri.getFragment().isNIL()) {
			return IdentifiableManager.current().getIdentifiableOptional(Long.parseLong(uri.getFragment().stringValue())).orElse(null);
		}
		try {
			Object resource = ResourceUtil.tryLoadResource(Object.class, uri.getPath());
			if (resource instanceof Castable) {
				resource = ((Castable<?>) resource).getCastedInstance();
			}
			return resource instanceof Identifiable ? (Identifiable) resource : null;
		} catch (ResourceException e) {
			return null;
		}
	}

	/**
	 * The model URIs (scheme "ln") of the killing vetoers that keep the identifiable from being killed, as
	 * {@link #getIdentifiableOrNull(URI)} reads them; vetoers that are no identifiable are left out.
	 */
	public List<URI> getVetoers(Identifiable identifiable) {
		List<URI> uris = new ArrayList<>();
		for (KillingVetoer vetoer : Transaction.current().getIMDB().getKillingVetoRegistry().getVetoers(identifiable)) {
			if (vetoer instanceof Identifiable) {
				uris.add(getURI((Identifiable) vetoer, VarChar.NIL));
			}
		}
		return uris;
	}

	/**
	 * The model URI (scheme "ln") of the identifiable (none: NIL) with the query: its resource path
	 * and its object id as the fragment, which names also an identifiable that is no resource.
	 */
	public static URI getURI(@Nullable Identifiable identifiable, VarChar query) {
		return URI.valueOf(URIScheme.LN, URIAuthority.NIL, IdentifiableUtil.getURIPath(identifiable), query,
				identifiable == null ? VarChar.NIL : VarChar.valueOf(String.valueOf(identifiable.getObjectID())));
	}

	/** Tells the listeners of the subject that it was killed and forgets the subject. */
	public void subjectKilled(PersistentListenerSubject subject) {
		List<PersistentListener> listeners = new ArrayList<>();
		getListeners(subject).forEachRemaining(listeners::add);
		for (PersistentListener listener : listeners) {
			listener.subjectKilled(subject);
		}
	}
}
