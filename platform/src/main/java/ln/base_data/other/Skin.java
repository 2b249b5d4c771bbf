package ln.base_data.other;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.text.NameData;

/**
 * How a resource is shown to a user: the name it is shown by.
 */
public final class Skin implements Serializable {

	private static final long serialVersionUID = 1L;

	private final NameData<?> name;

	private Skin(NameData<?> name) {
		this.name = Objects.requireNonNull(name);
	}

	public static Skin valueOf(NameData<?> name) {
		return new Skin(name);
	}

	public NameData<?> getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Skin && ((Skin) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return "Skin[" + name + "]";
	}
}
