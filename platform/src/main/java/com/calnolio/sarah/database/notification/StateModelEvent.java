package com.calnolio.sarah.database.notification;

import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.sarah.shared.state.StateTypeInterface;

import org.jetbrains.annotations.NotNull;

/**
 * A state of the state view changed (e.g. an element entered or left it).
 */
public class StateModelEvent extends ModelEvent {

	/** The key listeners of the state view register for. */
	public static final ClassNotificationKey NOTIFICATION_KEY = new ClassNotificationKey(StateModelEvent.class.getName());

	private final StateTypeInterface stateType;

	public StateModelEvent(@NotNull StateTypeInterface stateType) {
		super(NOTIFICATION_KEY);
		this.stateType = stateType;
	}

	@NotNull
	public StateTypeInterface getStateType() {
		return stateType;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof StateModelEvent && ((StateModelEvent) o).stateType.name().equals(stateType.name());
	}

	@Override
	public int hashCode() {
		return stateType.name().hashCode();
	}
}
