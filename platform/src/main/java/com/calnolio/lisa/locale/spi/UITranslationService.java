package com.calnolio.lisa.locale.spi;

import com.calnolio.identifiable.database.model.Identifiable;

import java.text.Collator;
import java.util.Comparator;
import java.util.function.Function;
import java.util.Locale;

import ln.base_data.Data;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.LanguageTag;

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
