/*
 * Turns a PersistentChangeEvent into a ChangeEvent XML element and reads such an element back.
 * Each event field becomes an attribute, and each parameter becomes a Parameter child. Reading
 * also takes the version the file was written in. An event from a version older than
 * XmlVersion.CURRENT is passed, in list order, through the updaters that getLegacyUpdateList
 * returns. That method is protected so a subclass can supply updaters; here the list is empty. The
 * handler is itself a persistent object whose only field, the DatabaseDirectoryHelper, is reached
 * through the _ln_ accessors at index 0.
 */
package com.calnolio.changeevent.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.calnolio.changeevent.server.legacy.ChangeEventLegacyUpdater;
import com.calnolio.sarah.server.changeevent.DatabaseDirectoryHelper;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Writes change events to XML and reads them back, bringing events of older files up to date
 * with the legacy updaters of the versions between.
 */
public class PersistentChangeEventReadWriteHandler extends DefaultPersistentObject {

	/** The version of the change event XML format. */
	public static final class XmlVersion implements Comparable<XmlVersion> {

		/**
		 * The version new files are written in; fromXMLElement runs updaters only for file
		 * versions below it.
		 */
		public static final XmlVersion CURRENT = new XmlVersion(1);

		private final int number;

		private XmlVersion(int number) {
			this.number = number;
		}

		/**
		 * Makes a new instance on each call, so versions must be compared with equals or
		 * compareTo, not with ==.
		 */
		public static XmlVersion valueOf(int number) {
			return new XmlVersion(number);
		}

		public int getNumber() {
			return number;
		}

		@Override
		public int compareTo(XmlVersion other) {
			// Orders by number; for example, a file of version 0 compares below CURRENT (1) and is
			// therefore updated when read.
			return Integer.compare(number, other.number);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof XmlVersion && ((XmlVersion) o).number == number;
		}

		@Override
		public int hashCode() {
			return number;
		}

		@Override
		public String toString() {
			return Integer.toString(number);
		}
	}

	/**
	 * Set only by the first constructor and by _ln_setFieldValue; the two element constructors
	 * don't assign it here.
	 */
	private DatabaseDirectoryHelper databaseDirectoryHelper;

	public PersistentChangeEventReadWriteHandler(DatabaseDirectoryHelper databaseDirectoryHelper) {
		this.databaseDirectoryHelper = databaseDirectoryHelper;
	}

	public PersistentChangeEventReadWriteHandler(LogConstructorElement element) {
		super(element);
	}

	public PersistentChangeEventReadWriteHandler(InstanceConstructorElement element) {
		super(element);
	}

	public DatabaseDirectoryHelper getDatabaseDirectoryHelper() {
		return databaseDirectoryHelper;
	}

	/** The updaters that bring events of the older version to the newer one; none here. */
	@NotNull
	protected List<? extends ChangeEventLegacyUpdater> getLegacyUpdateList(XmlVersion fromVersion, XmlVersion toVersion) {
		return Collections.emptyList();
	}

	public LNElement toXMLElement(PersistentChangeEvent event) {
		LNElement element = new LNElement("ChangeEvent");
		element.setAttribute("id", XMLUtil.toString(event.getChangeEventID()));
		element.setAttribute("owner", XMLUtil.toString(event.getOwnerOID()));
		element.setAttribute("time", XMLUtil.toString(event.getTimestamp()));
		element.setAttribute("user", XMLUtil.toString(event.getUserOID()));
		// The short is widened to int for writing, and fromXMLElement narrows it back with a
		// (short) cast.
		element.setAttribute("category", XMLUtil.toString((int) event.getCategoryID()));
		element.setAttribute("context", XMLUtil.toString(event.getContextOID()));
		element.setAttribute("action", XMLUtil.toString(event.getActionID()));
		// Written for every event; when reading, a missing attribute is taken as false.
		element.setAttribute("contextRequired", XMLUtil.toString(event.isContextRequired()));
		for (PersistentChangeEventParameter parameter : event.getParameters()) {
			LNElement child = new LNElement("Parameter");
			child.setAttribute("key", XMLUtil.toString(parameter.getKey()));
			// The text from getPersistentValue is stored unchanged so the parameter kind can
			// rebuild its value from it.
			child.setAttribute("value", parameter.getValue());
			element.addChild(child);
		}
		return element;
	}

	/** Reads an event written in the given version and updates it to the current one. */
	public PersistentChangeEvent fromXMLElement(LNElement element, XmlVersion fileVersion) {
		List<PersistentChangeEventParameter> parameters = new ArrayList<>();
		for (LNElement child : element.getChildren("Parameter")) {
			// Children are read in document order, which keeps the parameters in the order they
			// were written.
			parameters.add(new PersistentChangeEventParameter(XMLUtil.getInteger(child, "key"), child.getAttribute("value")));
		}
		PersistentChangeEvent event = new PersistentChangeEvent(XMLUtil.getLong(element, "id"),
			XMLUtil.getLong(element, "owner"), XMLUtil.getLong(element, "time"), XMLUtil.getLong(element, "user"),
			(short) XMLUtil.getInteger(element, "category"), XMLUtil.getLong(element, "context"),
			XMLUtil.getInteger(element, "action"), parameters, XMLUtil.getBoolean(element, "contextRequired", false));
		// Files at or above CURRENT are returned as read; only older ones go through the updaters.
		if (fileVersion.compareTo(XmlVersion.CURRENT) < 0) {
			for (ChangeEventLegacyUpdater updater : getLegacyUpdateList(fileVersion, XmlVersion.CURRENT)) {
				// Each updater gets the result of the one before it, so the order of the list
				// matters.
				event = updater.handlePersistentChangeEvent(event);
			}
		}
		return event;
	}

	@Override
	public int _ln_getFieldCount() {
		// The one persistent field is databaseDirectoryHelper at index 0; each accessor below
		// throws IllegalStateException for any other index.
		return 1;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		if (i != 0) {
			throw new IllegalStateException("wrong index: " + i);
		}
		return databaseDirectoryHelper;
	}

	@Override
	public void _ln_setFieldValue(int i, Object o) {
		if (i != 0) {
			throw new IllegalStateException("wrong index: " + i);
		}
		// The cast throws ClassCastException if the value is not a DatabaseDirectoryHelper.
		databaseDirectoryHelper = (DatabaseDirectoryHelper) o;
	}

	@Override
	public String _ln_getFieldName(int i) {
		if (i != 0) {
			throw new IllegalStateException("wrong index: " + i);
		}
		return "databaseDirectoryHelper";
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		if (i != 0) {
			throw new IllegalStateException("wrong index: " + i);
		}
		return false;
	}
}
