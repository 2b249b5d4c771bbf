package ln.base_locale;

import java.text.Collator;

import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.locale.LanguageTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The locale the program runs in: the one data is shown and strings are sorted with.
 */
public final class BaseLocaleManager {

	private BaseLocaleManager() {
	}

	@NotNull
	public static DataFormatContext getDataFormatContext() {
		return DisplayDataFormatContextManager.getDisplayDataFormatContext();
	}

	@NotNull
	public static LanguageTag getLanguageTag() {
		return getDataFormatContext().getLanguageTag();
	}

	/**
	 * Compares by the rules of the current language; null sorts first.
	 */
	public static int compareStrings(@Nullable String a, @Nullable String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		return Collator.getInstance(getDataFormatContext().getLocale()).compare(a, b);
	}
}
