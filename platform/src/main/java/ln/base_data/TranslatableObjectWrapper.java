/*
 * Wraps either a Translatable or a String; toData turns it into one line of text, with a given
 * format context or with the display context, and equality and hashing go by the wrapped object.
 */
package ln.base_data;

import java.util.Objects;

import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Shows an object (or a text) on a single line: line breaks become blanks.
 */
public final class TranslatableObjectWrapper implements Translatable {

	/**
	 * Either a Translatable or a String, as picked by the factory method used.
	 */
	private final Object wrapped;

	private TranslatableObjectWrapper(@NotNull Object wrapped) {
		this.wrapped = wrapped;
	}

	@NotNull
	public static TranslatableObjectWrapper createSingleline(@NotNull Translatable translatable) {
		return new TranslatableObjectWrapper(translatable);
	}

	@NotNull
	public static TranslatableObjectWrapper createSingleline(@NotNull String text) {
		return new TranslatableObjectWrapper(text);
	}

	@NotNull
	@Override
	public Data toData() {
		return singleLine(wrapped instanceof Translatable ? DisplayDataFormatContextManager.toDisplayString(((Translatable) wrapped).toData())
				: String.valueOf(wrapped));
	}

	@NotNull
	@Override
	public Data toData(@NotNull DataFormatContext context) {
		// Formats the wrapped value in the given context rather than the display context; a
		// wrapped String is used as it is.
		return singleLine(wrapped instanceof Translatable
				? DisplayDataFormatContextManager.toDisplayString(((Translatable) wrapped).toData(context), context) : String.valueOf(wrapped));
	}

	private static Data singleLine(String text) {
		// The two-character break "\r\n" is replaced first so it becomes one blank, not two:
		// "a\r\nb" gives "a b", and a lone '\n' or '\r' also becomes a single blank.
		return Text.safeValueOf(text.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' '));
	}

	@Override
	public boolean equals(Object o) {
		// Equality goes by the wrapped object, so two wrappers of equal strings are equal.
		return o instanceof TranslatableObjectWrapper && Objects.equals(wrapped, ((TranslatableObjectWrapper) o).wrapped);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(wrapped);
	}

	@Override
	public String toString() {
		return DisplayDataFormatContextManager.toDisplayString(toData());
	}
}
