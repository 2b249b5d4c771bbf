package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.adam.shared.TranslationFilterType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.locale.UILocale;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_util.StringUtil;

/**
 * Maintains statistics about translatable strings in {@link TranslationSection}.<br>
 * For each release, module, feature and help topic root the strings that still need translation are counted per language.
 */
final class TranslationStatistics {

    /**
     * Creates the statistics based on available data.
     *
     * @param allStrings
     *        a collection of all the strings that are currently maintained in the section
     *
     * @param stringsToReleaseKeys
     *        map from original text to the set of release keys associated with the string
     *
     * @param stringsToModules
     *        map from original text to the set of modules associated with the string
     *
     * @param featureStrings
     *        original texts of all strings that belong to a feature
     *
     * @param stringsToHelpTopicRoots
     *        map from original text to the set of help topic roots associated with the string
     */
    TranslationStatistics(
            Collection<SourceCodeStringContainer> allStrings,
            Map<String, Set<String>> stringsToReleaseKeys,
            Map<String, Set<String>> stringsToModules,
            Set<String> featureStrings,
                Map<String, Set<IdentifiableView>> stringsToHelpTopicRoots) {

        // Release and module keys both come from the manager. Both counter maps are seeded with
        // the union of these keys, so every key gets per-locale counters in releaseCounters and in
        // moduleCounters. A counter only grows when a string lists the key in the matching
        // per-string map.
        List<String> releaseKeys = TranslationManager.getInstance().readReleaseKeys();
        List<String> moduleKeys = TranslationManager.getInstance().readModules();
        List<String> languageKeys = localeKeys();
        // unknownKeys starts as every seeded key. It loses each key that a string refers to,
        // whether as a release or as a module, so what is left afterwards has no strings at all.
        Set<String> unknownKeys = new HashSet<>(releaseKeys);
        unknownKeys.addAll(moduleKeys);

        // build data structure for uncounted statistics
        for(String key : unknownKeys) {
            Map<String, Counter> byReleaseCounters = new HashMap<>();
            Map<String, Counter> byModuleCounters = new HashMap<>();
            for(String localeKey : languageKeys) {
                byReleaseCounters.put(localeKey, new Counter());
                byModuleCounters.put(localeKey, new Counter());
            }
            releaseCounters.put(key, byReleaseCounters);
            moduleCounters.put(key, byModuleCounters);
        }
        // Feature strings are counted per locale only, not per key.
        for(String localeKey : languageKeys) {
            featureCounters.put(localeKey, new Counter());
        }

            // Help topic roots keep sets of original texts instead of counters. This lets
            // countUntranslated union the sets of several roots without counting a shared string
            // twice.
            List<? extends IdentifiableView> helpTopicRoots = TranslationManager.getInstance().getAvailableHelpTopicRoots();
            Set<IdentifiableView> unknownHelpTopicRoots = new HashSet<>(helpTopicRoots);
            for (IdentifiableView root : helpTopicRoots) {
                Map<String, Set<String>> byLocaleStrings = new HashMap<>();
                for(String localeKey : languageKeys) {
                    byLocaleStrings.put(localeKey, new HashSet<>());
                }
                helpTopicRootStrings.put(root, byLocaleStrings);
            }

        // calculate data on string resources
        for(SourceCodeStringContainer stringContainer : allStrings) {
            // Every original text in allStrings must be a key in stringsToReleaseKeys,
            // stringsToModules and stringsToHelpTopicRoots. The loops iterate the looked-up sets
            // directly, so a missing entry throws NullPointerException.
            Set<String> containerReleaseKeys = stringsToReleaseKeys.get(stringContainer.getOriginalText());
            Set<String> containerModuleKeys = stringsToModules.get(stringContainer.getOriginalText());

            // process releases for which this string is relevant
            for(String releaseKey : containerReleaseKeys) {
                unknownKeys.remove(releaseKey);
                // A string may list keys the manager did not return; those have no counters and
                // are skipped.
                if (releaseCounters.containsKey(releaseKey)) {
                    for (String localeKey : languageKeys) {
                        Map<String, Counter> counters = releaseCounters.get(releaseKey);
                        // A string adds one per locale it lacks a translation in. For example, a
                        // string translated into only one of three locales adds 1 to two locale
                        // counters.
                        if (needsTranslation(stringContainer, localeKey)) {
                            counters.get(localeKey).increment();
                        }
                    }
                }
            }

            // process modules for which this string is relevant
            for(String moduleKey : containerModuleKeys) {
                unknownKeys.remove(moduleKey);
                if (moduleCounters.containsKey(moduleKey)) {
                    for (String localeKey : languageKeys) {
                        if (needsTranslation(stringContainer, localeKey)) {
                            moduleCounters.get(moduleKey).get(localeKey).increment();
                        }
                    }
                }
            }

            // process feature strings
            if (featureStrings.contains(stringContainer.getOriginalText())) {
                for (String localeKey : languageKeys) {
                    if (needsTranslation(stringContainer, localeKey)) {
                        featureCounters.get(localeKey).increment();
                    }
                }
            }
                // process help topic root strings
                for (IdentifiableView helpTopicRoot : stringsToHelpTopicRoots.get(stringContainer.getOriginalText())) {
                    unknownHelpTopicRoots.remove(helpTopicRoot);
                    if (helpTopicRootStrings.containsKey(helpTopicRoot)) {
                        for (String localeKey : languageKeys) {
                            if (needsTranslation(stringContainer, localeKey)) {
                                // Because this is a set, a string reached twice for the same root
                                // and locale is stored once.
                                helpTopicRootStrings.get(helpTopicRoot).get(localeKey)
                                        .add(stringContainer.getOriginalText());
                            }
                        }
                    }
                }
        }

        // drop release statistics for keys that no string refers to
        for(String key : unknownKeys) {
            // Only releaseCounters is pruned. moduleCounters keeps every seeded key, so
            // isUnknownKey returns false for any key the manager returned.
            releaseCounters.remove(key);
        }

            // drop statistics for help topic roots that no string refers to
            for (IdentifiableView helpTopicRoot : unknownHelpTopicRoots) {
                helpTopicRootStrings.remove(helpTopicRoot);
            }
    }

    /**
     * Checks if the given key is neither a known release key nor a known module key.
     *
     * @param key
     *        assumed to be a release key or a module key.
     *
     * @return <code>true</code> if no statistics are kept for the given key.
     */
    boolean isUnknownKey(String key) {
        return releaseCounters.get(key) == null && moduleCounters.get(key) == null;
    }

    /**
     * Checks if a help topic root is unknown.
     *
     * @param helpTopicRoot
     *        assumed to be a help topic root.
     *
     * @return <code>true</code> if the help topic root is not associated with any strings.
     */
    boolean isUnknownHelpTopicRoot(IdentifiableView helpTopicRoot) {
        return helpTopicRootStrings.get(helpTopicRoot) == null;
    }

    /**
     * Counts strings which need translation in the languages of the given filter.
     *
     * @param filter
     *        defining the states of the helpTopicRoots, release and module filter panels
     * 
     * @param filterType
     *        filter type to apply when counting
     * @return
     *        number of untranslated strings summed over the filter's languages
     */
    long countUntranslated(TranslationFilter filter, TranslationFilterType filterType) {
        // Every language in the filter must be one of the translatable UI locales, because the
        // counter lookups below expect a counter for it. Counts are summed per selected key
        // without de-duplication, so a string in two selected releases adds 2 per language.
        long ret = 0;

        // count strings belonging to the selected releases and modules
        Set<String> keys = new HashSet<>(filter.getReleaseKeys());
        keys.addAll(filter.getModules());
        for(String key : keys) {
            if((filterType == TranslationFilterType.RELEASES) || (filterType == TranslationFilterType.ALL)) {
                Map<String, Counter> byReleaseCounters = releaseCounters.get(key);

                // ignore selected releases/modules that are currently not known
                if(byReleaseCounters != null) {
                    for(UILocale locale : filter.getLanguages()) {
                        ret += byReleaseCounters.get(locale.getKey()).getCount();
                    }
                }
            }
            if(filterType == TranslationFilterType.ALL) {
                Map<String, Counter> byModuleCounters = moduleCounters.get(key);
                if(byModuleCounters != null) {
                    for(UILocale locale : filter.getLanguages()) {
                        ret += byModuleCounters.get(locale.getKey()).getCount();
                    }
                }
            }
        }

        // The module counts added here span every module, not just the modules selected in the
        // filter.
        if(filterType == TranslationFilterType.FEATURES) {
            for(UILocale locale : filter.getLanguages()) {
                ret += featureCounters.get(locale.getKey()).getCount();
            }

            // also count the strings connected to any module
            for(Map<String, Counter> byLocaleCount : moduleCounters.values()) {
                for(UILocale locale : filter.getLanguages()) {
                    ret += byLocaleCount.get(locale.getKey()).getCount();
                }
            }
        }

        // count strings belonging to the selected help topic roots
        // (collected in a set because some strings are relevant for multiple help topic roots)
        for(UILocale locale : filter.getLanguages()) {
            // Per language, the union across the selected roots is counted. For example, a string
            // untranslated in two selected roots adds 1, not 2.
            Set<String> strings = new HashSet<>();
                for (IdentifiableView helpTopicRoot : filter.getHelpTopicRoots()) {
                    // ignore selected help topic roots that are currently not known
                    if (helpTopicRootStrings.get(helpTopicRoot) != null) {
                        // Languages outside the translatable locales have no set and are skipped
                        // here, unlike in the counter lookups above.
                        if (helpTopicRootStrings.get(helpTopicRoot).containsKey(locale.getKey())) {
                            strings.addAll(helpTopicRootStrings.get(helpTopicRoot).get(locale.getKey()));
                        }
                    }
                }
            ret += strings.size();
        }

        return ret;
    }


    private List<String> localeKeys() {
        // Read once per construction. Every per-locale map built from it holds exactly these keys.
        return Arrays.stream(TranslationUtil.getAllTranslatableUILocales()).map(UILocale::getKey).collect(Collectors.toList());
    }

    /**
     * Strings marked as not needing translation never count. Otherwise, a missing translation
     * container and an empty translated text both count as untranslated.
     */
    private boolean needsTranslation(SourceCodeStringContainer stringContainer, String localeKey) {
        return stringContainer.isTranslationNecessary() &&
                (stringContainer.getTranslationContainer(localeKey) == null ||
                        StringUtil.isEmpty(stringContainer.getTranslationContainer(localeKey).getTranslatedText()));
    }

    
    /**
     * Mutable, so a count grows in place without putting a new value back into its map.
     */
    private static class Counter {
        
        void increment() {
            count++;
        }
        
        long getCount() {
            return count;
            
        }
        
        private long count = 0;
    }


    private final Map<String, Map<String, Counter>> releaseCounters = new HashMap<>();

    private final Map<String, Map<String, Counter>> moduleCounters = new HashMap<>();

    private final Map<String, Counter> featureCounters = new HashMap<>();

    private final Map<IdentifiableView, Map<String, Set<String>>> helpTopicRootStrings = new HashMap<>();
}
