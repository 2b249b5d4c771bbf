package com.calnolio.actor;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The identity on whose behalf an actor handles a call: the avatar id (on the server the id of
 * the session) and typed properties such as the language of the caller.
 */
public final class Avatar implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A typed property key of an avatar.
	 *
	 * @param <V> type of the value
	 */
	public static final class Property<V> implements Serializable {

		private static final long serialVersionUID = 1L;

		@NotNull
		private final String name;
		@NotNull
		private final Class<V> type;

		private Property(@NotNull String name, @NotNull Class<V> type) {
			this.name = name;
			this.type = type;
		}

		@NotNull
		public static <V> Property<V> of(@NotNull String name, @NotNull Class<V> type) {
			return new Property<>(Objects.requireNonNull(name), Objects.requireNonNull(type));
		}

		@NotNull
		public String name() {
			return name;
		}

		@NotNull
		public Class<V> type() {
			return type;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Property<?> other && name.equals(other.name) && type.equals(other.type);
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}

		@Override
		public String toString() {
			return name;
		}
	}

	@NotNull
	private final String avatarId;
	@NotNull
	private final Map<Property<?>, Object> properties;

	private Avatar(@NotNull String avatarId, @NotNull Map<Property<?>, Object> properties) {
		this.avatarId = avatarId;
		this.properties = Collections.unmodifiableMap(properties);
	}

	@NotNull
	public static Avatar of(@NotNull String avatarId) {
		return new Avatar(Objects.requireNonNull(avatarId), new LinkedHashMap<>());
	}

	/**
	 * A copy of this avatar with the property set to the value.
	 */
	@NotNull
	public <V> Avatar with(@NotNull Property<V> property, @NotNull V value) {
		Map<Property<?>, Object> copy = new LinkedHashMap<>(properties);
		copy.put(property, property.type().cast(Objects.requireNonNull(value)));
		return new Avatar(avatarId, copy);
	}

	@NotNull
	public String avatarId() {
		return avatarId;
	}

	public boolean has(@NotNull Property<?> property) {
		return properties.containsKey(property);
	}

	/**
	 * The value of the property; throws {@link NoSuchElementException} if the avatar lacks it.
	 */
	@NotNull
	public <V> V get(@NotNull Property<V> property) {
		Object value = properties.get(property);
		if (value == null) {
			throw new NoSuchElementException("avatar " + avatarId + " has no property " + property);
		}
		return property.type().cast(value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Avatar other && avatarId.equals(other.avatarId) && properties.equals(other.properties);
	}

	@Override
	public int hashCode() {
		return avatarId.hashCode();
	}

	@Override
	public String toString() {
		return "Avatar[" + avatarId + "]";
	}
}
