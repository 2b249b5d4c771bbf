package com.calnolio.changeevent.database.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.changeevent.server.PersistentChangeEvent;
import com.calnolio.changeevent.server.PersistentChangeEventParameter;
import com.calnolio.changeevent.server.PersistentChangeEventReadWriteHandler;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.point.UTC_MS;
import ln.base_util.IteratorUtil;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the change events of a module database in the order they were recorded and answers
 * queries on them. A new manager becomes the one of the current database. Recorded events are
 * dropped again on rollback.
 */
public abstract class ChangeEventManager extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/** Whether the events of a category are only meaningful while their context object exists. */
	protected enum RequireContext {
		YES, NO, DEPENDS_ON_CHANGE_EVENT
	}

	private PersistentChangeEventReadWriteHandler readWriteHandler;
	private ChangeEventColumnValueConverter columnValueConverter;
	private ChangeEventUserDelegate userDelegate;
	private List<PersistentChangeEvent> events;
	private long lastChangeEventID;

	/** Numbers the events recorded at the end of their access (see addChangeEvent). */
	private static final AtomicLong DEFERRED_EVENTS = new AtomicLong();

	protected ChangeEventManager(PersistentChangeEventReadWriteHandler readWriteHandler,
			ChangeEventColumnValueConverter columnValueConverter, ChangeEventUserDelegate userDelegate) {
		this.readWriteHandler = readWriteHandler;
		this.columnValueConverter = columnValueConverter;
		this.userDelegate = userDelegate;
		this.events = new PersistentArrayList<>();
		register();
	}

	protected ChangeEventManager(LogConstructorElement element) {
		super(element);
		register();
	}

	protected ChangeEventManager(InstanceConstructorElement element) {
		super(element);
		register();
	}

	private void register() {
		if (Transaction.containsTransaction()) {
			Transaction.current().getIMDB().getService(ChangeEventManager.class, () -> this);
		}
	}

	/** The manager of the current transaction's database. */
	public static ChangeEventManager current() {
		return Transaction.current().getIMDB().getService(ChangeEventManager.class, () -> {
			throw new IllegalStateException("the database has no change event manager");
		});
	}

	public PersistentChangeEventReadWriteHandler getReadWriteHandler() {
		return readWriteHandler;
	}

	public ChangeEventColumnValueConverter getColumnValueConverter() {
		return columnValueConverter;
	}

	/**
	 * Records an action of the current user on the owner; an owner of null is the system (0). A null
	 * parameter (as a user's edit of a booking passes) adds none.
	 */
	void addChangeEvent(@Nullable Identifiable owner, @Nullable ChangeEventContextProvider contextProvider, int actionID,
			ChangeEventParameter... parameters) {
		short categoryID = owner instanceof ChangeEventOwner ? ((ChangeEventOwner) owner).getChangeEventCategoryID() : 0;
		RequireContext requireContext = categoryRequiresContext(categoryID);
		if (requireContext == RequireContext.YES && contextProvider == null) {
			throw new IllegalArgumentException("change events of category " + categoryID + " need a context");
		}
		boolean contextRequired = requireContext == RequireContext.YES
				|| (requireContext == RequireContext.DEPENDS_ON_CHANGE_EVENT && contextProvider != null);
		List<PersistentChangeEventParameter> persistentParameters = new ArrayList<>();
		for (ChangeEventParameter parameter : parameters) {
			if (parameter != null) {
				persistentParameters.add(parameter.toPersistent());
			}
		}
		long time = System.currentTimeMillis();
		long userOID = userDelegate.getCurrentUserOID();
		Runnable record = () -> {
			long ownerOID = owner == null ? 0 : owner.getObjectID();
			long contextOID = contextProvider == null ? ownerOID : contextProvider.getChangeEventContextOID();
			Transaction txn = Transaction.current();
			long id = lastChangeEventID + 1;
			_ln_getChangeManager(txn).setFieldValue(this, 4, id, txn);
			events.add(new PersistentChangeEvent(id, ownerOID, time, userOID, categoryID, contextOID, actionID,
				persistentParameters, contextRequired));
		};
		if (contextProvider != null && DatabaseAccess.isInProgress()) {
			// the context of an object still being built (a new position's model) is known once the
			// access has done its work: the event is recorded then
			DatabaseAccess.current().addPostDatabaseAccessRunner("changeEvent#" + DEFERRED_EVENTS.incrementAndGet(), record::run);
		} else {
			record.run();
		}
	}

	/** Adds an event read from a file (keeping its id). */
	public void addPersistentChangeEvent(PersistentChangeEvent event) {
		Transaction txn = Transaction.current();
		if (event.getChangeEventID() > lastChangeEventID) {
			_ln_getChangeManager(txn).setFieldValue(this, 4, event.getChangeEventID(), txn);
		}
		events.add(event);
	}

	public List<PersistentChangeEvent> getPersistentChangeEvents() {
		return new ArrayList<>(events);
	}

	/** Drops the events that became obsolete (see isObsolete). */
	public void removeObsoleteChangeEvents() {
		events.removeIf(this::isObsolete);
	}

	protected RequireContext categoryRequiresContext(short categoryID) {
		return RequireContext.NO;
	}

	/** An event is obsolete when it needs its context and the context object is gone (the context -5678 names none). */
	protected boolean isObsolete(PersistentChangeEvent changeEvent) {
		return changeEvent.isContextRequired() && changeEvent.getContextOID() != -5678L && !existsIdentifiable(changeEvent.getContextOID());
	}

	/** Parameters of obsolete kinds are left out of the events. */
	protected boolean isParameterObsolete(int parameterID) {
		return false;
	}

	protected final boolean existsIdentifiable(long objectID) {
		return IdentifiableManager.current().getIdentifiableOptional(objectID).isPresent();
	}

	protected ChangeEventParameter createChangeEventParameterFromPersistentChangeEventParameter(
			PersistentChangeEventParameter persistentChangeEventParameter) {
		return columnValueConverter.convertParameter(persistentChangeEventParameter);
	}

	private ChangeEventParameter toParameter(PersistentChangeEventParameter parameter) {
		switch (parameter.getKey()) {
			case NameParameter.KEY:
				return new NameParameter(parameter.getValue());
			case HiddenNameParameter.KEY:
				return new HiddenNameParameter(parameter.getValue());
			default:
				return createChangeEventParameterFromPersistentChangeEventParameter(parameter);
		}
	}

	/** The event with its parameters rebuilt, leaving out those of obsolete kinds. */
	public ChangeEvent toChangeEvent(PersistentChangeEvent event) {
		List<ChangeEventParameter> parameters = new ArrayList<>();
		for (PersistentChangeEventParameter parameter : event.getParameters()) {
			if (!isParameterObsolete(parameter.getKey())) {
				parameters.add(toParameter(parameter));
			}
		}
		return new ChangeEvent(event, parameters);
	}

	private IteratorUtil.ClosableIterator<ChangeEvent> select(Predicate<PersistentChangeEvent> filter, boolean newestFirst) {
		List<ChangeEvent> result = new ArrayList<>();
		for (PersistentChangeEvent event : events) {
			if (filter.test(event) && !isObsolete(event)) {
				result.add(toChangeEvent(event));
			}
		}
		if (newestFirst) {
			java.util.Collections.reverse(result);
		}
		Iterator<ChangeEvent> iterator = result.iterator();
		return new IteratorUtil.ClosableIterator<>() {
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public ChangeEvent next() {
				return iterator.next();
			}

			@Override
			public void close() {
			}
		};
	}

	private static boolean inInterval(PersistentChangeEvent event, DateInterval interval) {
		return interval == null || interval.isNIL() || interval.contains(UTC_MS.valueOf(event.getTimestamp()).getDate());
	}

	/**
	 * The events whose owner or context is one of the objects, in the interval (all where NIL),
	 * by the users (all where null), oldest first.
	 */
	public IteratorUtil.ClosableIterator<ChangeEvent> getChangeEvents(Collection<Long> objectIDs,
			@Nullable DateInterval interval, @Nullable Collection<Long> userOIDs) {
		Set<Long> objects = new HashSet<>(objectIDs);
		return select(event -> (objects.contains(event.getOwnerOID()) || objects.contains(event.getContextOID()))
				&& inInterval(event, interval) && (userOIDs == null || userOIDs.contains(event.getUserOID())), false);
	}

	/**
	 * The events of the categories (all where empty) in the contexts (none where empty: a search within chosen objects
	 * that finds none of theirs, e.g. no journal of its time levels and areas, lists nothing) by the users (all where null or
	 * empty, as a report for all users names none); the context -5678, which a search without context objects names,
	 * holds the events recorded without a context of another object.
	 */
	public IteratorUtil.ClosableIterator<ChangeEvent> getChangeEvents(short[] categories, long[] contextOIDs,
			@Nullable DateInterval interval, @Nullable Collection<Long> userOIDs) {
		Set<Short> categorySet = new HashSet<>();
		for (short category : categories) {
			categorySet.add(category);
		}
		Set<Long> contexts = new HashSet<>();
		for (long contextOID : contextOIDs) {
			contexts.add(contextOID);
		}
		return select(event -> (categorySet.isEmpty() || categorySet.contains(event.getCategoryID()))
				&& (contexts.contains(event.getContextOID()) || contexts.contains(event.getOwnerOID())
					|| contexts.contains(-5678L) && event.getContextOID() == event.getOwnerOID())
				&& inInterval(event, interval) && (userOIDs == null || userOIDs.isEmpty() || userOIDs.contains(event.getUserOID())), false);
	}

	/** The events of the action recorded at or before the time, newest first. */
	public IteratorUtil.ClosableIterator<ChangeEvent> getChangeEventsByActionID(long latestTimestamp, int actionID) {
		return select(event -> event.getActionID() == actionID && event.getTimestamp() <= latestTimestamp, true);
	}

	/** For each owner with events: its first and its last event. */
	public <O extends ChangeEventOwner> Map<O, ChangeEvent[]> getFirstAndLastChangeEvents(Collection<? extends O> owners) {
		Map<Long, O> byOID = new HashMap<>();
		for (O owner : owners) {
			byOID.put(owner.getObjectID(), owner);
		}
		Map<O, PersistentChangeEvent[]> found = new HashMap<>();
		for (PersistentChangeEvent event : events) {
			O owner = byOID.get(event.getOwnerOID());
			if (owner != null) {
				PersistentChangeEvent[] firstAndLast = found.computeIfAbsent(owner, o -> new PersistentChangeEvent[] { event, event });
				firstAndLast[1] = event;
			}
		}
		Map<O, ChangeEvent[]> result = new HashMap<>();
		found.forEach((owner, pair) -> result.put(owner, new ChangeEvent[] { toChangeEvent(pair[0]), toChangeEvent(pair[1]) }));
		return result;
	}

	/** The last name the events of the object recorded for it (e.g. when it was killed); NIL where there is none. */
	@NotNull
	public NameData getNameForOID(long objectID) {
		NameData name = Name.NIL;
		for (PersistentChangeEvent event : events) {
			if (event.getOwnerOID() == objectID) {
				for (PersistentChangeEventParameter parameter : event.getParameters()) {
					if (parameter.getKey() == NameParameter.KEY || parameter.getKey() == HiddenNameParameter.KEY) {
						name = ((NameParameter) toParameter(parameter)).getName();
					}
				}
			}
		}
		return name;
	}

	/** The name of the user, as the records of who did something keep it. */
	@NotNull
	public NameData getNameForUserOID(long userOID) {
		return Name.safeValueOf(userDelegate.getNameForUserOID(userOID));
	}

	/** The report creator of the events of the identifiable (as owner or context). */
	public AbstractChangeEventSimpleTableReportCreator getChangeEventSimpleTableReportCreatorForIdentifiable(
			Identifiable identifiable, boolean addActions) {
		return creatorForContext(identifiable.getObjectID());
	}

	private AbstractChangeEventSimpleTableReportCreator creatorForContext(long objectID) {
		return createSearchConfigSimpleTableReportCreator(searchConfigForContext(objectID));
	}

	/** The search for all events of the object, of every category, user and time. */
	@NotNull
	public static ChangeEventSearchConfigSimpleTableReportCreator.ChangeEventSearchConfig searchConfigForContext(long objectID) {
		return new ChangeEventSearchConfigSimpleTableReportCreator.ChangeEventSearchConfig() {
			@Override
			public short[] getCategories() {
				return new short[0];
			}

			@NotNull
			@Override
			public DateInterval getDateInterval() {
				return DateInterval.NIL;
			}

			@Override
			public Collection<Long> getUserOIDs() {
				return null;
			}

			@Override
			public long[] getContextOIDs() {
				return new long[] { objectID };
			}
		};
	}

	/** Like the other, showing at most the newest maxNumberOfEntries events (all where not positive). */
	public AbstractChangeEventSimpleTableReportCreator getChangeEventSimpleTableReportCreatorForIdentifiable(
			Identifiable identifiable, boolean addActions, long maxNumberOfEntries) {
		AbstractChangeEventSimpleTableReportCreator creator = getChangeEventSimpleTableReportCreatorForIdentifiable(
			identifiable, addActions);
		creator.setMaxNumberOfEntries(maxNumberOfEntries);
		return creator;
	}

	public ChangeEventSearchConfigSimpleTableReportCreator createSearchConfigSimpleTableReportCreator(
			ChangeEventSearchConfigSimpleTableReportCreator.ChangeEventSearchConfig config) {
		return new ChangeEventSearchConfigSimpleTableReportCreator(config, true, true, true, true, true, true, true, true);
	}

	@Override
	public int _ln_getFieldCount() {
		return 5;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object _ln_getFieldValue(int i) {
		switch (i) {
			case 0:
				return readWriteHandler;
			case 1:
				return columnValueConverter;
			case 2:
				return userDelegate;
			case 3:
				return events;
			case 4:
				return lastChangeEventID;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int i, Object o) {
		switch (i) {
			case 0:
				readWriteHandler = (PersistentChangeEventReadWriteHandler) o;
				break;
			case 1:
				columnValueConverter = (ChangeEventColumnValueConverter) o;
				break;
			case 2:
				userDelegate = (ChangeEventUserDelegate) o;
				break;
			case 3:
				events = (List<PersistentChangeEvent>) o;
				break;
			case 4:
				lastChangeEventID = (Long) o;
				break;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public String _ln_getFieldName(int i) {
		switch (i) {
			case 0:
				return "readWriteHandler";
			case 1:
				return "columnValueConverter";
			case 2:
				return "userDelegate";
			case 3:
				return "events";
			case 4:
				return "lastChangeEventID";
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		if (i < 0 || i > 4) {
			throw new IllegalStateException("wrong index: " + i);
		}
		return false;
	}
}
