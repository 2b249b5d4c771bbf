package com.calnolio.identifiable.shared.datamodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The client's view of a server object: its object ID, name, server class, URI path, display
 * hints (symbol, row format) and free user objects. Two views are equal when they show the same
 * object ID; views without an object ID (0) are compared by name and delegate class.
 */
@SuppressWarnings("rawtypes")
public class IdentifiableView implements Updatable, Serializable, Cloneable, Comparable {

	private static final long serialVersionUID = 1L;

	private long objectID;
	private NameData<?> nameData;
	private String delegateClass;
	private URIPath uriPath;
	private Symbol symbol;
	private int rowFormatID;
	private boolean showChangeEventProtocolEnabled;
	private long changeEventProtocolOID;
	@Nullable
	private String changeEventOwnerClassName;
	@Nullable
	private Map<String, Object> userObjects;

	public IdentifiableView(long objectID) {
		this(objectID, null, null, null, URIPath.NIL);
	}

	public IdentifiableView(NameData nameData, String delegateClass) {
		this(0L, nameData, delegateClass, null, URIPath.NIL);
	}

	public IdentifiableView(long objectID, NameData nameData, URIPath uriPath) {
		this(objectID, nameData, null, null, uriPath);
	}

	public IdentifiableView(long objectID, NameData nameData, String delegateClass, URIPath uriPath) {
		this(objectID, nameData, delegateClass, null, uriPath);
	}

	public IdentifiableView(long objectID, NameData nameData, String delegateClass, @Nullable Map<String, Object> userObjects, URIPath uriPath) {
		this.objectID = objectID;
		this.nameData = nameData;
		this.delegateClass = delegateClass;
		this.userObjects = userObjects == null ? null : new HashMap<>(userObjects);
		this.uriPath = uriPath == null ? URIPath.NIL : uriPath;
		this.symbol = Symbol.NIL;
	}

	public long getObjectID() {
		return objectID;
	}

	public NameData<?> getNameData() {
		return nameData;
	}

	/**
	 * The name this view was given, even where a subclass shows another one.
	 */
	public NameData<?> getOriginalNameData() {
		return nameData;
	}

	public void setNameData(NameData nameData) {
		this.nameData = nameData;
	}

	/**
	 * The name as plain text, "" when the view has no name.
	 */
	public String getName() {
		NameData<?> data = getNameData();
		return data == null ? "" : data.toString();
	}

	public String getDelegateClass() {
		return delegateClass;
	}

	public URIPath getUriPath() {
		return uriPath;
	}

	public void setUriPath(URIPath uriPath) {
		this.uriPath = uriPath == null ? URIPath.NIL : uriPath;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public void setSymbol(Symbol symbol) {
		this.symbol = symbol == null ? Symbol.NIL : symbol;
	}

	public int getRowFormatID() {
		return rowFormatID;
	}

	public void setRowFormatID(int rowFormatID) {
		this.rowFormatID = rowFormatID;
	}

	public boolean isShowChangeEventProtocolEnabled() {
		return showChangeEventProtocolEnabled;
	}

	public void setShowChangeEventProtocolEnabled() {
		this.showChangeEventProtocolEnabled = true;
	}

	/**
	 * The object whose change event protocol is shown for this view.
	 */
	public long getChangeEventProtocolOID() {
		return changeEventProtocolOID;
	}

	public void setShowChangeEventProtocolOID(long changeEventProtocolOID) {
		this.changeEventProtocolOID = changeEventProtocolOID;
	}

	@Nullable
	public String getChangeEventOwnerClassName() {
		return changeEventOwnerClassName;
	}

	public void setChangeEventOwnerClassName(@Nullable String changeEventOwnerClassName) {
		this.changeEventOwnerClassName = changeEventOwnerClassName;
	}

	@Nullable
	public Object getUserObject(String key) {
		return userObjects == null ? null : userObjects.get(key);
	}

	public void setUserObject(String key, @Nullable Object value) {
		if (value == null) {
			if (userObjects != null) {
				userObjects.remove(key);
			}
			return;
		}
		if (userObjects == null) {
			userObjects = new HashMap<>();
		}
		userObjects.put(key, value);
	}

	/**
	 * The name as data, NIL-free: a view without a name shows its object ID.
	 */
	@NotNull
	public Data toData() {
		NameData<?> data = getNameData();
		return data != null ? (Data) data : (Data) ln.base_data.text.Text.safeValueOf(String.valueOf(objectID));
	}

	@NotNull
	public Data toData(@NotNull DataFormatContext dataFormatContext) {
		return toData();
	}

	/**
	 * A copy carrying identity, name, path and display hints, without anything a subclass adds.
	 */
	public IdentifiableView strip() {
		IdentifiableView view = new IdentifiableView(objectID, nameData, delegateClass, userObjects, uriPath);
		view.copyDisplayFrom(this);
		return view;
	}

	/**
	 * Takes over the name, class, path, display hints and user objects of the given view; the
	 * object ID stays.
	 */
	@Override
	public void updateBy(Updatable updatable) {
		if (!(updatable instanceof IdentifiableView)) {
			return;
		}
		IdentifiableView other = (IdentifiableView) updatable;
		this.nameData = other.nameData;
		this.delegateClass = other.delegateClass;
		this.uriPath = other.uriPath;
		this.userObjects = other.userObjects == null ? null : new HashMap<>(other.userObjects);
		copyDisplayFrom(other);
	}

	protected final void copyDisplayFrom(IdentifiableView other) {
		this.symbol = other.symbol;
		this.rowFormatID = other.rowFormatID;
		this.showChangeEventProtocolEnabled = other.showChangeEventProtocolEnabled;
		this.changeEventProtocolOID = other.changeEventProtocolOID;
		this.changeEventOwnerClassName = other.changeEventOwnerClassName;
	}

	@Override
	public Object clone() {
		try {
			IdentifiableView copy = (IdentifiableView) super.clone();
			copy.userObjects = userObjects == null ? null : new HashMap<>(userObjects);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Orders views by name, then by object ID; the argument must be an IdentifiableView.
	 */
	@Override
	public int compareTo(@NotNull Object other) {
		IdentifiableView o = (IdentifiableView) other;
		int result = getName().compareToIgnoreCase(o.getName());
		if (result == 0) {
			result = getName().compareTo(o.getName());
		}
		return result != 0 ? result : Long.compare(objectID, o.objectID);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof IdentifiableView)) {
			return false;
		}
		IdentifiableView that = (IdentifiableView) o;
		if (objectID != that.objectID) {
			return false;
		}
		return objectID != 0L || (Objects.equals(nameData, that.nameData) && Objects.equals(delegateClass, that.delegateClass));
	}

	@Override
	public int hashCode() {
		return objectID != 0L ? Long.hashCode(objectID) : Objects.hash(nameData, delegateClass);
	}

	@Override
	public String toString() {
		return getName();
	}
}
