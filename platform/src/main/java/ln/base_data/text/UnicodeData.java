package ln.base_data.text;

import org.jetbrains.annotations.NotNull;

import ln.base_data.Data;

/**
 * Data made of Unicode characters, whose value is a string.
 */
public interface UnicodeData<T extends Data> extends Data<T> {

	/** The characters of the value. */
	@NotNull
	String stringValue();
}
