/*
 * Describes a translation filter as four sets of criteria: release keys, modules, help topic roots
 * and languages. The nested default implementation copies the given collections into its own when
 * it is built. Its getters then return read-only views of those copies.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.locale.UILocale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface TranslationFilter {

    Set<String> getReleaseKeys();

    Set<String> getModules();

    Set<IdentifiableView> getHelpTopicRoots();

    List<UILocale> getLanguages();

    class DefaultTranslationFilter implements TranslationFilter {

        private final Set<String> releaseKeys = new HashSet<>();
        private final Set<String> modules = new HashSet<>();
        private final Set<IdentifiableView> helpTopicRoots = new HashSet<>();
        private final List<UILocale> languages = new ArrayList<>();


        /**
         * Copies the caller's collections, so later changes to them do not reach the filter.
         * Duplicate set entries collapse, while the languages keep their order and their repeats.
         * A null set argument makes addAll throw a NullPointerException.
         */
        DefaultTranslationFilter(
                final Set<String> releaseKeys,
                final Set<String> modules,
                final Set<IdentifiableView> helpTopicRoots,
                final UILocale... languages) {
            this.releaseKeys.addAll(releaseKeys);
            this.modules.addAll(modules);
            this.helpTopicRoots.addAll(helpTopicRoots);
            Collections.addAll(this.languages, languages);
        }

        @Override
        public Set<String> getReleaseKeys() {
            // The view is read-only but live, so it reflects the internal set; callers cannot add
            // or remove entries through it.
            return Collections.unmodifiableSet(releaseKeys);
        }

        @Override
        public Set<String> getModules() {
            return Collections.unmodifiableSet(modules);
        }

        @Override
        public Set<IdentifiableView> getHelpTopicRoots() {
            return Collections.unmodifiableSet(helpTopicRoots);
        }

        @Override
        public List<UILocale> getLanguages() {
            return Collections.unmodifiableList(languages);
        }
    }
}
