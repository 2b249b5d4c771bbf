package com.calnolio.lisa.locale;

import com.calnolio.lisa.locale.spi.UITranslationService;

import java.io.Serializable;
import java.util.Locale;

import ln.base_data.Data;
import ln.base_data.locale.LanguageTag;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A language the user interface can be shown in. Its key is the Java locale name ("de_DE").
 */
public final class UILocale implements UITranslationService, Serializable {

	private static final long serialVersionUID = 1L;

	public static final UILocale German = new UILocale(Locale.GERMANY);
	public static final UILocale English_US = new UILocale(Locale.US);
	/** British English; not offered for the user interface, used for translations. */
	public static final UILocale English_GB = new UILocale(Locale.UK);
	public static final UILocale Dutch = new UILocale(new Locale("nl", "NL"));
	public static final UILocale French = new UILocale(Locale.FRANCE);
	public static final UILocale Russian = new UILocale(new Locale("ru", "RU"));
	public static final UILocale Chinese = new UILocale(Locale.CHINA);
	public static final UILocale Spanish = new UILocale(new Locale("es", "ES"));
	/** Chinese as written in mainland China (zh-CN). */
	public static final UILocale SimplifiedChinese = Chinese;

	/** German first. */
	private static final UILocale[] CHOOSABLE = {German, English_US, Dutch, French, Russian, Chinese, Spanish};

	private final Locale locale;

	private UILocale(@NotNull Locale locale) {
		this.locale = locale;
	}

	/** All languages a user can choose, German first. */
	@NotNull
	public static UILocale[] getChoosableUILocales() {
		return CHOOSABLE.clone();
	}

	/**
	 * The language with the key ("de_DE"), language tag ("de-DE") or, failing those, plain
	 * language ("de"); null if none.
	 */
	@Nullable
	public static UILocale getUILocale(@Nullable String key) {
		if (key == null) {
			return null;
		}
		String k = key.replace('-', '_');
		for (UILocale l : CHOOSABLE) {
			if (l.getKey().equalsIgnoreCase(k)) {
				return l;
			}
		}
		for (UILocale l : CHOOSABLE) {
			if (l.locale.getLanguage().equalsIgnoreCase(k)) {
				return l;
			}
		}
		return null;
	}

	/** The language for the tag, matched as in getUILocale(String); null if none. */
	@Nullable
	public static UILocale getUILocale(@NotNull LanguageTag tag) {
		return getUILocale(tag.toLocale().toString());
	}

	@NotNull
	@Override
	public String getKey() {
		return locale.toString();
	}

	@NotNull
	@Override
	public Locale getLocale() {
		return locale;
	}

	@NotNull
	@Override
	public LanguageTag getLanguageTag() {
		return LanguageTag.valueOf(locale);
	}


	/** The language tag documents in this language are written with, e.g. "de-DE". */
	@NotNull
	public String getDocumentLanguageTag() {
		return locale.toLanguageTag();
	}

	/** The language's name in itself, e.g. "Deutsch". */
	@NotNull
	public String getName() {
		String name = locale.getDisplayLanguage(locale);
		return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
	}

	/** The symbol of the language; NIL for languages without one. */
	@NotNull
	public ln.base_data.other.Symbol getSymbol() {
		switch (locale.getLanguage()) {
		case "de":
			return ln.base_data.other.Symbol.LANGUAGE_DE;
		case "en":
			return ln.base_data.other.Symbol.LANGUAGE_EN;
		default:
			return ln.base_data.other.Symbol.NIL;
		}
	}

	@NotNull
	public Data getNameData() {
		return Name.safeValueOf(getName());
	}

	private Object readResolve() {
		UILocale l = getUILocale(getKey());
		return l != null ? l : this;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UILocale && ((UILocale) o).locale.equals(locale);
	}

	@Override
	public int hashCode() {
		return locale.hashCode();
	}

	@Override
	public String toString() {
		return getKey();
	}
}
