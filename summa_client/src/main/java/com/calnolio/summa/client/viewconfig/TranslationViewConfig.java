/*
 * Keeps the settings of a translation view in one string-keyed map instead of fields: visible
 * languages and language-specific columns, sort column and direction, and the text, release,
 * module, help-topic-root and type filters. Each getter casts the stored object back to its type
 * and each setter overwrites the entry, so the map is the whole state and equality is map
 * equality. A new instance is filled with defaults. One built from a persisted map copies it as
 * given, and normalize brings such a map into the shape the getters cast to.
 */
package com.calnolio.summa.client.viewconfig;

import com.calnolio.adam.shared.AdamKeys;
import com.calnolio.adam.shared.TranslationFilterType;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the translation view configuration.
 *
 * @see TranslationFilterType
 */
public final class TranslationViewConfig {

	/**
	 * These key strings are what a persisted map contains, so renaming one leaves existing
	 * persisted values under the old name.
	 */
	private static final String VISIBLE_LANGUAGE_KEYS_KEY = "SourceCodeVisibleLanguageKeys";
	private static final String VISIBLE_LANGUAGE_SPECIFIC_COLUMNS_KEY = "SourceCodeVisibleLanguageSpecificColumns";
	private static final String SORT_COLUMN_KEY = "SourceCodeSortColumn";
	private static final String SORT_REVERSE_ORDER_KEY = "SourceCodeSortReverseOrder";
	private static final String FILTER_CHARACTER_STRING_KEY = "SourceCodeFilterCharacterString";
	private static final String FILTER_CHARACTER_STRING_ENABLED_KEY = "SourceCodeFilterCharacterStringEnabled";
	private static final String FILTER_BRANCH_KEYS_KEY = "SourceCodeFilterBranchKeys";
	private static final String FILTER_MODULES_KEY = "SourceCodeFilterModules";
    private static final String FILTER_HELP_TOPIC_ROOTS_KEY = "FilterHelpTopicRoots";
	private static final String FILTER_TYPE_KEY = "FilterType";
	/**
	 * Keys are the constants above, and values are Boolean, Integer, String or collections
	 * depending on the key. Getters cast without checking, so a value of the wrong type throws
	 * ClassCastException when read.
	 */
	private final Map<String, Object> settings;

	/**
	 * Create new with defaults
	 */
	TranslationViewConfig() {
		// Every key is set here, so the getters that unbox (sort column and both flags) never meet
		// null on a fresh object.
		this.settings = new HashMap<String, Object>();
		settings.put(VISIBLE_LANGUAGE_KEYS_KEY, getAllTranslatableLocaleKeys());
		settings.put(VISIBLE_LANGUAGE_SPECIFIC_COLUMNS_KEY, AdamKeys.Translation.KNOWN_RELATIVE_COLUMN_INDEXES);
		settings.put(SORT_COLUMN_KEY, 0);
		settings.put(SORT_REVERSE_ORDER_KEY, Boolean.FALSE);
		settings.put(FILTER_CHARACTER_STRING_KEY, "");
		settings.put(FILTER_CHARACTER_STRING_ENABLED_KEY, Boolean.FALSE);
		settings.put(FILTER_BRANCH_KEYS_KEY, new ArrayList<String>());
		settings.put(FILTER_MODULES_KEY, new ArrayList<String>());
		settings.put(FILTER_HELP_TOPIC_ROOTS_KEY, new ArrayList<String>());
		// The filter type is stored as its enum name string; getFilterType converts it back with
		// valueOf.
		settings.put(FILTER_TYPE_KEY, TranslationFilterType.ALL.name());
	}

	/**
	 * Create from a map
	 */
	TranslationViewConfig(Map<String, Object> persistentMap) {
		// Copies the entries into a new HashMap, so later setter calls do not write into the
		// caller's map; the values themselves, such as lists, are shared.
		this.settings = new HashMap<String, Object>(persistentMap);
	}

	public Map toPersistent() {
		return CollectionUtil.unmodifiableMap(settings);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		TranslationViewConfig that = (TranslationViewConfig) o;

		if (settings != null ? !settings.equals(that.settings) : that.settings != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return settings != null ? settings.hashCode() : 0;
	}

	public boolean isCharacterStringFilterEnabled() {
		// Unboxes without a null check, so a map lacking this key throws NullPointerException
		// here; normalize does not add this key.
		return (Boolean) settings.get(FILTER_CHARACTER_STRING_ENABLED_KEY);
	}

	public void setCharaterStringFilterEnabled(boolean characterStringFilterEnabled) {
		settings.put(FILTER_CHARACTER_STRING_ENABLED_KEY, characterStringFilterEnabled);
	}

	public String getFilterCharacterString() {
		return (String) settings.get(FILTER_CHARACTER_STRING_KEY);
	}

	public void setFilterCharacterString(String filterCharacterString) {
		settings.put(FILTER_CHARACTER_STRING_KEY, filterCharacterString);
	}

	public Collection<String> getFilterReleaseKeys() {
		// Reads the entry under FILTER_BRANCH_KEYS_KEY, which normalize turns from a String[] into
		// a list.
		return (Collection<String>) settings.get(FILTER_BRANCH_KEYS_KEY);
	}

	public Collection<String> getFilterModules() {
		return (Collection<String>) settings.get(FILTER_MODULES_KEY);
	}

	public void setFilterReleaseKeys(Collection<String> releaseKeys) {
		settings.put(FILTER_BRANCH_KEYS_KEY, releaseKeys);
	}

	public void setFilterModules(Collection<String> modules) {
		settings.put(FILTER_MODULES_KEY, modules);
	}

    /**
     * @return the keys of the HelpTopicRoots
     */
    public Collection<Long> getFilterHelpTopicRoots() {
        // Returns the stored collection itself, so changes made through it change this config.
        return (Collection<Long>) settings.get(FILTER_HELP_TOPIC_ROOTS_KEY);
    }


	public TranslationFilterType getFilterType() {
		// valueOf throws IllegalArgumentException if the stored name matches no constant. It
		// throws NullPointerException if the entry is absent, which normalize prevents by
		// supplying ALL.
		return TranslationFilterType.valueOf((String) settings.get(FILTER_TYPE_KEY));
	}

    /**
     * @param helpTopicRootKeys the keys of the HelpTopicRoots
     */
	public void setFilterHelpTopicRoots(Collection<Long> helpTopicRootKeys) {
        settings.put(FILTER_HELP_TOPIC_ROOTS_KEY, helpTopicRootKeys);
	}


	public void setFilterType(TranslationFilterType filterType) {
		// filterType must not be null, because name() is called on it.
		settings.put(FILTER_TYPE_KEY, filterType.name());
	}

	public List<String> getVisibleLanguageKeys() {
		return (List<String>) settings.get(VISIBLE_LANGUAGE_KEYS_KEY);
	}

	public void setVisibleLanguageKeys(List<String> languageKeys) {
		settings.put(VISIBLE_LANGUAGE_KEYS_KEY, languageKeys);
	}

	public List<Integer> getVisibleLanguageSpecificColumns() {
		return (List<Integer>) settings.get(VISIBLE_LANGUAGE_SPECIFIC_COLUMNS_KEY);
	}

	public void setVisibleLanguageSpecificColumns(List<Integer> columns) {
		settings.put(VISIBLE_LANGUAGE_SPECIFIC_COLUMNS_KEY, columns);
	}

	public int getSortColumn() {
		// An index into the table's columns; normalize resets it to 0 when it lies beyond the
		// column count.
		return (Integer) settings.get(SORT_COLUMN_KEY);
	}

	public void setSortColumn(int sortColumn) {
		settings.put(SORT_COLUMN_KEY, sortColumn);
	}

	public boolean isSortRevertOrder() {
		return (Boolean) settings.get(SORT_REVERSE_ORDER_KEY);
	}

	public void setRevertOrder(boolean revertOrder) {
		settings.put(SORT_REVERSE_ORDER_KEY, revertOrder);
	}

	// Brings older persisted settings into the current form
	void normalize() {
		// Both lists are read before any migration, so a persisted map lacking either key throws
		// NullPointerException here.
		List<Integer> visibleLanguageSpecificColumns = getVisibleLanguageSpecificColumns();
		List<String> visibleLanguageKeys = getVisibleLanguageKeys();
		final int sortColumn = getSortColumn();
		// The bound is columns times languages plus 2. With 3 columns and 2 languages the bound is
		// 8, so a sort column of 8 or higher becomes 0 while 7 is kept.
		if (visibleLanguageSpecificColumns.size() * visibleLanguageKeys.size() + 2 <= sortColumn) {
			setSortColumn(0);
		}

        // Migrate the filter help topic roots
        if (settings.get(FILTER_HELP_TOPIC_ROOTS_KEY) == null) {
            settings.put(FILTER_HELP_TOPIC_ROOTS_KEY, new ArrayList<String>());
        }

        // Migrate the filter branch keys to list
		if (settings.get(FILTER_BRANCH_KEYS_KEY) instanceof String[]) {
			// Wraps the array in a new ArrayList, so the entry becomes a growable list of the same
			// keys that the collection getter can cast.
			settings.put(FILTER_BRANCH_KEYS_KEY, new ArrayList<String>(Arrays.asList((String[]) settings.get(FILTER_BRANCH_KEYS_KEY))));
		}

		// Ensure a filter modules list exists
		settings.computeIfAbsent(FILTER_MODULES_KEY, k -> new ArrayList<String>());

		// Supplies ALL when no filter type is stored, so getFilterType has a name to convert.
		settings.computeIfAbsent(FILTER_TYPE_KEY, k -> TranslationFilterType.ALL.name());

		// Migrate from the boolean branch filter flag
		Object branchEnabled = settings.get("SourceCodeFilterBranchEnabled");
		if (branchEnabled instanceof Boolean) {
			if (!((Boolean) branchEnabled)) {
				settings.put(FILTER_BRANCH_KEYS_KEY, new ArrayList<String>());
			}
			settings.remove("SourceCodeFilterBranchEnabled");
		}

        // Migrate from the boolean help topic roots filter flag
        Object helpTopicRootsEnabled = settings.get("FilterHelpTopicRootsEnabled");
        if (helpTopicRootsEnabled instanceof Boolean) {
            if (!((Boolean) helpTopicRootsEnabled)) {
                settings.put(FILTER_HELP_TOPIC_ROOTS_KEY, new ArrayList<String>());
            }
            settings.remove("FilterHelpTopicRootsEnabled");
        }
	}

	/**
	 * @return all locale keys that should be visible in a new view config
	 */
	private List<String> getAllTranslatableLocaleKeys() {
		// Collects the key of each translatable UI locale, in the order TranslationUtil returns
		// them.
		List<String> languages = new ArrayList<String>();
		for (UILocale locale : TranslationUtil.getAllTranslatableUILocales()) {
			languages.add(locale.getKey());
		}
		return languages;
	}


}
