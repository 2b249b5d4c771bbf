/*
 * Holds one property change as fixed values set once in the constructor. The factory methods fix
 * which value carries the object concerned: Create and Add put it in the new value with a null old
 * value, Remove and Kill put it in the old value with a null new value. Edit events may carry both
 * values or neither.
 */
package com.calnolio.identifiable.database.model.listener;

/**
 * A property change event holding its values.
 */
public class DefaultPropertyChangeEvent implements PropertyChangeEvent {

	private final EventType eventType;
	private final Object owner;
	private final String propertyName;
	private final Object oldValue;
	private final Object newValue;

	public DefaultPropertyChangeEvent(EventType eventType, Object owner, String propertyName, Object oldValue,
			Object newValue) {
		this.eventType = eventType;
		this.owner = owner;
		this.propertyName = propertyName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	/** The owner was created; the new value is the created object. */
	public static DefaultPropertyChangeEvent createCreateEvent(Object owner, String propertyName, Object created) {
		// The created object doubles as the new value, so listeners read it with getNewValue.
		return new DefaultPropertyChangeEvent(EventType.Create, owner, propertyName, null, created);
	}

	/** A child was added; it is the new value. */
	public static DefaultPropertyChangeEvent createAddEvent(Object owner, String propertyName, Object child) {
		return new DefaultPropertyChangeEvent(EventType.Add, owner, propertyName, null, child);
	}

	/** A child was removed; it is the old value. */
	public static DefaultPropertyChangeEvent createRemoveEvent(Object owner, String propertyName, Object child) {
		return new DefaultPropertyChangeEvent(EventType.Remove, owner, propertyName, child, null);
	}

	/** A child was killed; it is the old value. */
	public static DefaultPropertyChangeEvent createKillEvent(Object owner, String propertyName, Object killed) {
		return new DefaultPropertyChangeEvent(EventType.Kill, owner, propertyName, killed, null);
	}

	/**
	 * An edit without values has null old and new values, so listeners learn only that the
	 * property changed.
	 */
	public static DefaultPropertyChangeEvent createEditEvent(Object owner, String propertyName) {
		return createEditEvent(owner, propertyName, null, null);
	}

	public static DefaultPropertyChangeEvent createEditEvent(Object owner, String propertyName, Object oldValue,
			Object newValue) {
		return new DefaultPropertyChangeEvent(EventType.Edit, owner, propertyName, oldValue, newValue);
	}

	@Override
	public EventType getEventType() {
		return eventType;
	}

	@Override
	public Object getOwner() {
		return owner;
	}

	@Override
	public String getPropertyName() {
		return propertyName;
	}

	@Override
	public Object getOldValue() {
		return oldValue;
	}

	@Override
	public Object getNewValue() {
		return newValue;
	}

	@Override
	public String toString() {
		// Values are left out of the text, so it shows only the type, the property and the owner.
		return eventType + " " + propertyName + " of " + owner;
	}
}
