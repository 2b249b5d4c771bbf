/*
 * Holds one named, typed text value of a searchable object. It is a value type: name, value and
 * type all take part in equality.
 */
package ln.imdb.search;

import java.util.Objects;

/**
 * One named field of a full text searchable object.
 */
public final class LNField {

	public enum Type {
		STRING, TEXT, KEYWORD, NUMBER
	}

	private final String name;
	private final String value;
	private final Type type;

	public LNField(String name, String value, Type type) {
		this.name = Objects.requireNonNull(name);
		// Only the value may be null; equals and hashCode accept that.
		this.value = value;
		this.type = Objects.requireNonNull(type);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public Type getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LNField)) {
			return false;
		}
		LNField other = (LNField) o;
		return name.equals(other.name) && Objects.equals(value, other.value) && type == other.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, value, type);
	}

	@Override
	public String toString() {
		// The type is left out of the text, so fields that differ only in type print alike.
		return name + "=" + value;
	}
}
