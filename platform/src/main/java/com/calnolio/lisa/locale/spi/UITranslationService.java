package com.calnolio.lisa.locale.spi;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILanguageTag;

import java.text.Collator;
import java.text.DecimalFormatSymbols;
import java.util.Comparator;
import java.util.function.Function;
import java.util.Locale;

import ln.base_data.Data;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.LanguageTag;
import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;

import org.jetbrains.annotations.NotNull;

/**
 * A user interface language: how to sort and format for it, and the key translations are
 * stored under.
 */
public interface UITranslationService {

	/** The key translations in this language are stored under, e.g. "de_DE". */
	@NotNull
	String getKey();

	@NotNull
	LanguageTag getLanguageTag();

	@NotNull
	default Locale getLocale() {
		return getLanguageTag().toLocale();
	}

	@NotNull
	default DataFormatContext getDataFormatContext() {
		return DataFormatContext.of(getLanguageTag());
	}

	/** A new collator sorting texts in this language. */
	/** The user interface language of this language (German where the interface has none for it). */
	@NotNull
	default UILanguageTag getUILanguageTag() {
		for (UILanguageTag tag : UILanguageTag.values()) {
			if (tag.getLanguageTag().toLocale().equals(getLocale())) {
				return tag;
			}
		}
		for (UILanguageTag tag : UILanguageTag.values()) {
			if (tag.getLanguageTag().toLocale().getLanguage().equals(getLocale().getLanguage())) {
				return tag;
			}
		}
		return UILanguageTag.GERMAN;
	}

	/** How numbers are written in this language: its grouping and decimal separators. */
	@NotNull
	default UINumberFormat getUINumberFormat() {
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(getLocale());
		if (symbols.getDecimalSeparator() == '.') {
			return symbols.getGroupingSeparator() == '\'' || symbols.getGroupingSeparator() == '\u2019' ? UINumberFormat.APOSTROPHE_GROUPING_SEPARATOR_WITH_DOT_DECIMAL_SEPARATOR
					: UINumberFormat.COMMA_GROUPING_SEPARATOR_WITH_DOT_DECIMAL_SEPARATOR;
		}
		return symbols.getGroupingSeparator() == '.' ? UINumberFormat.DOT_GROUPING_SEPARATOR_WITH_COMMA_DECIMAL_SEPARATOR
				: UINumberFormat.SPACE_GROUPING_SEPARATOR_WITH_COMMA_DECIMAL_SEPARATOR;
	}

	/** Negative numbers are written with a minus sign in every language. */
	@NotNull
	default UINegativeNumberFormat getUINegativeNumberFormat() {
		return UINegativeNumberFormat.MINUS_SIGN;
	}

	/** How dates are usually written in this language. */
	@NotNull
	default UIDateFormat getUIDateFormat() {
		switch (getLocale().getLanguage()) {
			case "en":
				return "US".equals(getLocale().getCountry()) ? UIDateFormat.MM_DD_YYYY_SLASHED : UIDateFormat.DD_MM_YYYY_SLASHED;
			case "fr":
			case "es":
				return UIDateFormat.DD_MM_YYYY_SLASHED;
			case "zh":
				return UIDateFormat.YYYY_MM_DD_DASHED;
			default:
				return UIDateFormat.DD_MM_YYYY_DOTTED;
		}
	}

	@NotNull
	default Collator getCollator() {
		return Collator.getInstance(getLocale());
	}

	/**
	 * Sorts objects by their text in this language: data values as formatted, model objects by
	 * their name, anything else by toString.
	 */
	@NotNull
	default Comparator<Object> getObjectComparator() {
		Collator collator = getCollator();
		DataFormatContext context = getDataFormatContext();
		Function<Object, String> text = o -> {
			if (o instanceof Identifiable) {
				o = ((Identifiable) o).getNameData();
			}
			if (o instanceof Data) {
				return ((Data<?>) o).format(context).stringValue();
			}
			return String.valueOf(o);
		};
		return (a, b) -> collator.compare(text.apply(a), text.apply(b));
	}
}
