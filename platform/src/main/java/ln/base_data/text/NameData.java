package ln.base_data.text;

import java.text.Collator;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * A name: either a plain {@link Name} or a translatable name.
 */
public interface NameData<T extends NameData> extends Data<T> {

	/**
	 * The data type of a kind of name (plain or translatable).
	 */
	interface NameDataType<T extends NameData> extends DataType<T> {
	}

	/**
	 * The name that stands for every language.
	 */
	@NotNull
	Name getGlobalName();

	/**
	 * The name as shown in the display language.
	 */
	@NotNull
	default Name translateToName() {
		return Name.safeValueOf(DisplayDataFormatContextManager.toDisplayString(this));
	}

	/**
	 * Compares the names as shown in the context, by the rules of its language.
	 */
	default int compareTo(@NotNull NameData<?> other, @NotNull DataFormatContext context) {
		return Collator.getInstance(context.getLocale()).compare(format(context).toString(), other.format(context).toString());
	}
}
