package calnolio.plaf.jre.service.res.messaging;

import java.util.Objects;

/**
 * A named column of a request or response; T is the kind of value it carries.
 */
public abstract class Field<T> {

	private final String name;
	private final boolean optional;

	protected Field(String name, boolean optional) {
		this.name = Objects.requireNonNull(name);
		this.optional = optional;
	}

	public String getName() {
		return name;
	}

	/** Whether the column may be missing or NIL. */
	public boolean isOptional() {
		return optional;
	}

	@Override
	public String toString() {
		return name;
	}
}
