package ln.base_data.locale;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.calnolio.base.collection.iterate.ObjectIterable;

/**
 * The languages the user interface is offered in.
 */
public final class UILanguages {

	private static final LanguageTag[] ALL = { LanguageTag.de_DE, LanguageTag.en_US };

	private UILanguages() {
	}

	/** All UI languages, the default (German) first. */
	@NotNull
	public static ObjectIterable<LanguageTag> getAllLanguages() {
		return ObjectIterable.of(ALL.clone());
	}

	/** The UI language for a legacy ISO language code ("de", "en", ...); German for an unknown one. */
	@NotNull
	public static LanguageTag convertLegacy(@Nullable String isoLanguage) {
		if (isoLanguage != null) {
			String language = isoLanguage.trim().replace('_', '-').toLowerCase(Locale.ROOT);
			for (LanguageTag tag : ALL) {
				String tagLanguage = tag.toLocale().getLanguage();
				if (language.equals(tagLanguage) || language.startsWith(tagLanguage + "-")) {
					return tag;
				}
			}
		}
		return LanguageTag.de_DE;
	}
}
