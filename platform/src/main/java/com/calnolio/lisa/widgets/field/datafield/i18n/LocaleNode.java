package com.calnolio.lisa.widgets.field.datafield.i18n;

import java.util.List;
import java.util.Objects;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.LanguageTag;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * A language the user can choose, with its name and symbol; the node with a NIL tag stands for "none chosen".
 */
public final class LocaleNode {

	public static final LocaleNode NONE = new LocaleNode(LanguageTag.NIL, UIText.DE("Keine"), Symbol.FLAG_BLUE_16);
	public static final LocaleNode GERMAN = new LocaleNode(LanguageTag.de_DE, UIText.DE("Deutsch"), Symbol.LANGUAGE_DE);
	public static final LocaleNode ENGLISH = new LocaleNode(LanguageTag.en_US, UIText.DE("Englisch"), Symbol.LANGUAGE_EN);

	/** The languages offered, "none" first. */
	public static final List<LocaleNode> AVAILABLE_LOCALE_NODES = List.of(NONE, GERMAN, ENGLISH);

	private final LanguageTag languageTag;
	private final UIText name;
	private final Symbol symbol;

	private LocaleNode(LanguageTag languageTag, UIText name, Symbol symbol) {
		this.languageTag = languageTag;
		this.name = name;
		this.symbol = symbol;
	}

	/** The node of the language (of the tag's language alone if no node has the exact tag); NONE for an unknown one. */
	@NotNull
	public static LocaleNode findLocaleNodeFor(LanguageTag languageTag) {
		if (languageTag == null || languageTag.isNIL()) {
			return NONE;
		}
		for (LocaleNode node : AVAILABLE_LOCALE_NODES) {
			if (node.languageTag.equals(languageTag)) {
				return node;
			}
		}
		String language = languageTag.encode().split("[-_]")[0];
		for (LocaleNode node : AVAILABLE_LOCALE_NODES) {
			if (!node.languageTag.isNIL() && node.languageTag.encode().split("[-_]")[0].equalsIgnoreCase(language)) {
				return node;
			}
		}
		return NONE;
	}

	@NotNull
	public LanguageTag getLanguageTag() {
		return languageTag;
	}

	@NotNull
	public UIText getName() {
		return name;
	}

	/** The name of the language; the same as {@link #getName()}. */
	@NotNull
	public UIText getUIName() {
		return name;
	}

	@NotNull
	public Symbol getSymbol() {
		return symbol;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LocaleNode && Objects.equals(languageTag, ((LocaleNode) o).languageTag);
	}

	@Override
	public int hashCode() {
		return languageTag.hashCode();
	}

	@Override
	public String toString() {
		return DisplayDataFormatContextManager.toDisplayString(name);
	}
}
