/*
 * Holds one set of translation filter criteria: release ids, text filters, class filters, a search
 * string and a filter type. The fields are final and keep the references as passed, with no
 * copying and no null checks.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.TranslationFilterType;

import java.util.List;

final class TranslationFilter2 {

    private final List<String> textFilters;
    private final List<String> classFilters;
    private final List<Long> releaseIds;
    private final String search;
    private final TranslationFilterType filterType;

    /**
     * The argument order (release ids first) differs from the order of the fields.
     */
    public TranslationFilter2(List<Long> releaseIds, List<String> textFilters, List<String> classFilters, String search, TranslationFilterType filterType) {
        this.textFilters = textFilters;
        this.classFilters = classFilters;
        this.releaseIds = releaseIds;
        this.search = search;
        this.filterType = filterType;
    }

    List<String> getTextFilters() {
        return textFilters;
    }

    List<String> getClassFilters() {
        return classFilters;
    }

    List<Long> getReleaseIds() {
        return releaseIds;
    }

    String getSearch() {
        return search;
    }

    public TranslationFilterType getTranslationFilterType() {
        return filterType;
    }
    
    
}
