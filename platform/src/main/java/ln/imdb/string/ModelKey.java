/*
 * Holds a model key checked when built to contain only letters, digits, '_', '-' and '.';
 * equality, hashing, ordering and text all use that string.
 */
package ln.imdb.string;

import java.io.Serializable;

import ln.base_data.text.Name;

/**
 * The key of a model (one database): letters, digits, '_', '-' and '.'.
 */
public final class ModelKey implements Serializable, Comparable<ModelKey> {

	private static final long serialVersionUID = 1L;

	private final String key;

	/**
	 * Null and empty fail first; then each character is tested, so "sales_2.v-1" passes while
	 * "sales 2" throws at the space. Character.isLetterOrDigit also admits non-ASCII letters.
	 */
	public ModelKey(String key) throws WrongCharacterException {
		if (key == null || key.isEmpty()) {
			throw new WrongCharacterException("empty model key");
		}
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')) {
				throw new WrongCharacterException("wrong character '" + c + "' in model key " + key);
			}
		}
		this.key = key;
	}

	public Name getName() {
		return Name.valueOf(key);
	}

	@Override
	public int compareTo(ModelKey other) {
		return key.compareTo(other.key);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ModelKey && ((ModelKey) o).key.equals(key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return key;
	}
}
