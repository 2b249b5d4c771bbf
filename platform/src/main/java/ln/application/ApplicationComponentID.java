/*
 * Wraps a non-null string that names an application component. Two IDs are equal exactly when
 * their strings are, so an ID made from a class and one made with valueOf from that class's name
 * match.
 */
package ln.application;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Names an application component; components are registered and looked up by it.
 */
public final class ApplicationComponentID implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String id;

	private ApplicationComponentID(@NotNull String id) {
		// A null id fails here with a NullPointerException that names "id", so equals and hashCode
		// never meet null.
		this.id = Objects.requireNonNull(id, "id");
	}

	/** The ID named by the component's class. */
	@NotNull
	public static ApplicationComponentID createWithApplicationComponentClass(@NotNull Class<?> componentClass) {
		// getName gives the binary name, so a nested class yields a name such as "Outer$Inner".
		return new ApplicationComponentID(componentClass.getName());
	}

	@NotNull
	public static ApplicationComponentID valueOf(@NotNull String id) {
		return new ApplicationComponentID(id);
	}

	@NotNull
	public String getID() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ApplicationComponentID && id.equals(((ApplicationComponentID) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
