/*
 * Unchecked exception that gathers missing-translation messages by UI locale, both in its message
 * and as flat lines.
 */
package com.calnolio.adam.database.model.translation;

import com.calnolio.lisa.locale.UILocale;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class TranslationNotFoundException extends IllegalArgumentException {
    private final Map<UILocale, List<String>> errorsByLocale;

    public TranslationNotFoundException(@NotNull final Map<UILocale, List<String>> errorsByLocale) {
        // Each locale is followed by its errors joined with newline and tab, so only errors after
        // the first are indented: errors "a" and "b" under locale X print "X:", then "a", then a
        // tabbed "b".
        super("No translation found: \n" +
                errorsByLocale.entrySet().stream()
                        .map(entry -> entry.getKey() + ":" + "\n" + String.join("\n\t", entry.getValue()))
                        .collect(Collectors.joining("\n"))
        );

        this.errorsByLocale = errorsByLocale;
    }


    public List<String> getFormattedErrors() {
        final List<String> formattedErrors = new ArrayList<>();
        // Produces one "locale: error" line per error, following the map's iteration order.
        errorsByLocale.forEach((locale, errors) -> errors.stream().map(error -> locale + ": " + error).forEach(formattedErrors::add));
        return formattedErrors;
    }
}
