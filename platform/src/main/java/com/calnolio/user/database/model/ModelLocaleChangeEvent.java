package com.calnolio.user.database.model;

import java.util.Objects;

import com.calnolio.identifiable.database.notification.ModelEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells that the model locale of a session user changed.
 */
public class ModelLocaleChangeEvent extends ModelEvent {

	/** The key listeners for model locale changes register under. */
	public static final ModelLocaleChangeNotificationKey NOTIFICATION_KEY = new ModelLocaleChangeNotificationKey("modelLocaleChange");

	@NotNull
	private final String sessionUserName;
	@Nullable
	private final String modelLocaleKey;

	/**
	 * @param sessionUserName the user whose model locale changed
	 * @param modelLocaleKey  the new model locale key (null: the global one)
	 */
	public ModelLocaleChangeEvent(@NotNull String sessionUserName, @Nullable String modelLocaleKey) {
		super(NOTIFICATION_KEY);
		this.sessionUserName = Objects.requireNonNull(sessionUserName);
		this.modelLocaleKey = modelLocaleKey;
	}

	@NotNull
	public String getSessionUserName() {
		return sessionUserName;
	}

	@Nullable
	public String getModelLocaleKey() {
		return modelLocaleKey;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && sessionUserName.equals(((ModelLocaleChangeEvent) o).sessionUserName)
				&& Objects.equals(modelLocaleKey, ((ModelLocaleChangeEvent) o).modelLocaleKey);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), sessionUserName);
	}
}
