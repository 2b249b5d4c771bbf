/*
 * Builds one table row per change event that the search config finds. It gets the events from the
 * current ChangeEventManager and can keep only those that carry a given parameter key. Each row
 * has fixed cells, then one cell for each shown parameter, then a description that joins those
 * parameters. Object names come live from the identifiable manager; for objects that are gone, the
 * name comes from deadObjectNames, which this creator fills from the events it lays out or from
 * the last name the manager's events recorded. Object cells get an "oid:" link only while the
 * object still exists.
 */
package com.calnolio.changeevent.database.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.IdentifiableManager;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.time.interval.DateInterval;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The change event report of a search: the events of categories and contexts in a date interval
 * by some users. Which of the fixed columns are shown is chosen at construction.
 */
public class ChangeEventSearchConfigSimpleTableReportCreator extends AbstractChangeEventSimpleTableReportCreator {

	/** What the report looks for; empty categories or contexts and null users mean all. */
	public interface ChangeEventSearchConfig {

		short[] getCategories();

		@NotNull
		DateInterval getDateInterval();

		Collection<Long> getUserOIDs();

		long[] getContextOIDs();
	}

	/**
	 * The column kind given to every cell this creator builds.
	 */
	private static final byte TEXT_COLUMN = 1;

	private final ChangeEventSearchConfig config;
	/**
	 * These flags only set the visible argument of the matching fixed cell; parameter cells are
	 * always built visible.
	 */
	private final boolean timestampColumnVisible;
	private final boolean userColumnVisible;
	private final boolean categoryColumnVisible;
	private final boolean contextColumnVisible;
	private final boolean objectIDColumnVisible;
	private final boolean objectNameColumnVisible;
	private final boolean actionColumnVisible;
	private final boolean descriptionColumnVisible;
	/** The last recorded names of objects that no longer exist, by object id. */
	private final Map<Long, Object> deadObjectNames = new HashMap<>();

	public ChangeEventSearchConfigSimpleTableReportCreator(ChangeEventSearchConfig config, boolean timestampColumnVisible,
			boolean userColumnVisible, boolean categoryColumnVisible, boolean contextColumnVisible,
			boolean objectIDColumnVisible, boolean objectNameColumnVisible, boolean actionColumnVisible,
			boolean descriptionColumnVisible) {
		this.config = config;
		this.timestampColumnVisible = timestampColumnVisible;
		this.userColumnVisible = userColumnVisible;
		this.categoryColumnVisible = categoryColumnVisible;
		this.contextColumnVisible = contextColumnVisible;
		this.objectIDColumnVisible = objectIDColumnVisible;
		this.objectNameColumnVisible = objectNameColumnVisible;
		this.actionColumnVisible = actionColumnVisible;
		this.descriptionColumnVisible = descriptionColumnVisible;
	}

	@Nullable
	protected ChangeEventSearchConfig getSearchConfig() {
		return config;
	}

	protected boolean isTimestampColumnVisible() {
		return timestampColumnVisible;
	}

	protected boolean isUserColumnVisible() {
		return userColumnVisible;
	}

	protected boolean isCategoryColumnVisible() {
		return categoryColumnVisible;
	}

	protected boolean isContextColumnVisible() {
		return contextColumnVisible;
	}

	protected boolean isObjectIDColumnVisible() {
		return objectIDColumnVisible;
	}

	protected boolean isObjectNameColumnVisible() {
		return objectNameColumnVisible;
	}

	protected boolean isActionColumnVisible() {
		return actionColumnVisible;
	}

	protected boolean isDescriptionColumnVisible() {
		return descriptionColumnVisible;
	}

	@Override
	@Nullable
	protected IteratorUtil.ClosableIterator<ChangeEvent> getChangeEvents(int parameterID) {
		// The manager returns the events oldest first and has already dropped obsolete ones.
		IteratorUtil.ClosableIterator<ChangeEvent> all = ChangeEventManager.current().getChangeEvents(
			config.getCategories(), config.getContextOIDs(), config.getDateInterval(), config.getUserOIDs());
		// Zero means no parameter filter: the manager's iterator is handed on as it is, so the
		// caller closes it.
		if (parameterID == 0) {
			return all;
		}
		// Otherwise the whole result is read into a list, keeping events with at least one
		// parameter of that key, and the source is closed before a list-backed iterator with an
		// empty close is returned.
		List<ChangeEvent> selected = new ArrayList<>();
		all.forEachRemaining(event -> {
			if (event.getParameters().stream().anyMatch(p -> p.getKey() == parameterID)) {
				selected.add(event);
			}
		});
		all.close();
		Iterator<ChangeEvent> iterator = selected.iterator();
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

	/**
	 * A cell with the header as its only header datum; the trailing null and false are where
	 * linked cells pass their reference and whether there is one.
	 */
	private static ColumnValue textColumn(Data header, String key, boolean visible, Object value) {
		return new ColumnValue(TEXT_COLUMN, new Data[] { header }, key, null, visible, value, Symbol.NIL,
			null, false);
	}

	@Override
	protected List<ColumnValue> createRow(ChangeEvent changeEvent) {
		ChangeEventManager manager = ChangeEventManager.current();
		ChangeEventColumnValueConverter converter = manager.getColumnValueConverter();
		// Runs before any name is looked up, so a row whose owner is gone can already use the name
		// parameters of this same event.
		rememberNames(changeEvent);
		List<ColumnValue> row = new ArrayList<>();
		row.add(textColumn(UIText.DE("Zeitpunkt"), "timestampColumnKey", isTimestampColumnVisible(), changeEvent.getTimeStamp()));
		row.add(textColumn(UIText.DE("Benutzer"), "userColumnKey", isUserColumnVisible(), manager.getNameForUserOID(changeEvent.getUserOID())));
		row.add(textColumn(UIText.DE("Kategorie"), "categoryColumnKey", isCategoryColumnVisible(),
			converter.convertCategoryID(changeEvent.getCategoryID())));
		// The context -5678 stands for an event without another context and gets no name; its link
		// is present only if an object with that id exists.
		String contextLink = getHyperlinkReference(changeEvent.getContextOID());
		row.add(new ColumnValue(TEXT_COLUMN, new Data[] { UIText.DE("Kontext") }, "contextNameColumnKey", null,
			isContextColumnVisible(), changeEvent.getContextOID() == -5678L ? null : getNameValue(changeEvent.getContextOID(), false), Symbol.NIL, contextLink,
			contextLink != null));
		row.add(textColumn(UIText.DE("Objekt-ID"), "objectIDColumnKey", isObjectIDColumnVisible(), changeEvent.getOwnerOID()));
		// A subclass may return null here to leave the object name cell out, so that row has one
		// cell fewer.
		ColumnValue objectName = getObjectNameColumnValue(changeEvent);
		if (objectName != null) {
			row.add(objectName);
		}
		row.add(textColumn(UIText.DE("Aktion"), "actionColumnKey", isActionColumnVisible(), converter.convertActionID(changeEvent.getActionID())));
		StringBuilder description = new StringBuilder();
		// Each parameter except hidden names adds a cell and a description part, e.g. two shown
		// parameters give "H1: v1, H2: v2", built from each parameter's header and value.
		for (ChangeEventParameter parameter : changeEvent.getParameters()) {
			if (parameter instanceof HiddenNameParameter) {
				continue;
			}
			Object value = parameter.getValue();
			// Parameters holding an object id show the object's name instead, in both the cell and
			// the description.
			if (parameter.isObjectIDValue() && value instanceof Long) {
				value = getNameValue((Long) value, false);
			}
			row.add(new ColumnValue(TEXT_COLUMN, new Data[] { parameter.getColumnHeader() }, parameter.getColumnKey(), null,
				true, value, Symbol.NIL, null, false));
			if (description.length() > 0) {
				description.append(", ");
			}
			description.append(parameter.getColumnHeader()).append(": ").append(value);
		}
		// Empty when the event has no shown parameters.
		row.add(textColumn(UIText.DE("Beschreibung"), "descriptionColumnKey", isDescriptionColumnVisible(), description.toString()));
		return row;
	}

	/** Keeps the names events recorded for their owners, for owners that are gone since. */
	private void rememberNames(ChangeEvent changeEvent) {
		// Each name or hidden name parameter overwrites the owner's entry, so the last one in the
		// event wins; entries last as long as the creator unless clearDeadObjectNameCache is
		// called.
		for (ChangeEventParameter parameter : changeEvent.getParameters()) {
			if (parameter instanceof HiddenNameParameter || parameter instanceof NameParameter) {
				deadObjectNames.put(changeEvent.getOwnerOID(), parameter.getValue());
			}
		}
	}

	/** The cell with the name of the event's object, linked where the object still exists. */
	protected ColumnValue getObjectNameColumnValue(ChangeEvent changeEvent) {
		String link = getHyperlinkReference(changeEvent.getOwnerOID());
		return new ColumnValue(TEXT_COLUMN, new Data[] { UIText.DE("Objektname") }, "objectNameColumnKey", null,
			isObjectNameColumnVisible(), getNameValue(changeEvent.getOwnerOID(), false), Symbol.NIL, link, link != null);
	}

	/** A reference to the object for a hyperlink, null where the object no longer exists. */
	@Nullable
	protected String getHyperlinkReference(long objectID) {
		// Existence is checked anew on each call, so a row built after an object is removed loses
		// its link.
		return IdentifiableManager.current().getIdentifiableOptional(objectID).isPresent() ? "oid:" + objectID : null;
	}

	/**
	 * The name of the object, or the last name events recorded for it where it is gone;
	 * withObjectID appends the object id.
	 */
	protected Object getNameValue(long objectID, boolean withObjectID) {
		// Objects that still exist give their current name data; only missing ones use the cache,
		// which is filled once per id from the manager's scan of all events, so later rows for the
		// same object do not scan again.
		Object name = IdentifiableManager.current().getIdentifiableOptional(objectID)
				.map(identifiable -> (Object) identifiable.getNameData())
				.orElseGet(() -> deadObjectNames.computeIfAbsent(objectID, this::lastRecordedName));
		// With withObjectID, the name's string form and the id are joined, e.g. object 42 named X
		// gives "X (42)".
		return withObjectID ? name + " (" + objectID + ")" : name;
	}

	/** The name the events last recorded for the object that is gone, e.g. at its deletion; its number where there is none. */
	private Object lastRecordedName(long objectID) {
		NameData name = ChangeEventManager.current().getNameForOID(objectID);
		// An object with no recorded name, e.g. 42, shows as "#42".
		return name.isNIL() ? "#" + objectID : name;
	}

	/**
	 * Drops remembered names and earlier lookups alike, so the next lookup of a missing object
	 * scans the events again.
	 */
	protected void clearDeadObjectNameCache() {
		deadObjectNames.clear();
	}
}
