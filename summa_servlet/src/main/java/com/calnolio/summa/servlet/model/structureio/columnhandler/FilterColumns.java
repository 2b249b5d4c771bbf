package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class used to parse filter parameters in the URL.
 *
 */
final class FilterColumns {

    /**
     * Shown to the user when an option lacks the ':' separator.
     */
    private static final String FILTER_FORMAT_HINT = "Spaltenname:Wert1[,Wert2,...]";
    /**
     * A value that literally contains one of these placeholder texts is unescaped as if it had
     * been escaped.
     */
    private static final String ESCAPE_PLACEHOLDER = "_LN_ESCAPE_PLACEHOLDER_";
    private static final String COMMA_PLACEHOLDER = "_LN_COMMA_PLACEHOLDER_";
    private static final String ESCAPE_CHAR = "\\";

    private FilterColumns() {
        throw new AssertionError();
    }

    /**
     * Parses the URL filter parameters against the given list and adds the result to the given map.
     *
     * @param validColumns the columns allowed as filter columns.
     * @param options the filter value URL parameters.
     * @param category the category for which the parse is called, used for error messages.
     * @param resultFilters map to put the parsed filters to.
     * @throws LNActionException if the parameters are invalid.
     */
    static void parseFilters(Set<String> validColumns, List<String> options, String category,
            Map<String, List<String>> resultFilters) throws LNActionException {
        final String splitRegex = ",";
        final Pattern splitPattern = Pattern.compile(splitRegex);
        // The Java literal is two backslash characters, i.e. an escaped backslash in the URL
        // value.
        final String escaped = "\\\\";

        for (final String option : options) {
            // Only the first colon separates the column, so "name:a:b" filters column "name" by
            // the value "a:b".
            final int colonIndex = option.indexOf(':');
            if (colonIndex == -1) {
                throw LNActionException.createInternalError(UIText.textDE(
                        "Das verwendete Format '%1' für das URL-Property 'filter' ist ungültig! "
                        + "Bitte verwenden Sie das gültige Format '%2'.").param("%1",
                                Text.safeValueOf(option)).param("%2", Text.valueOf(FILTER_FORMAT_HINT)).build());
            }
            final String filterColumn = option.substring(0, colonIndex);
            if (!validColumns.contains(filterColumn)) {
                throw LNActionException.createInternalError(UIText.textDE(
                        "Die verwendete Spalte '%1' ist für die Kategorie '%2' nicht zulässig! Bitte "
                                + "verwenden Sie eine der folgenden Spalten: %3.").param("%1",
                                        Text.safeValueOf(filterColumn)).param("%2", Text.safeValueOf(category))
                        .param("%3", Text.safeValueOf(CollectionUtil.buildListString(validColumns))).build());
            }
            // Double backslashes are replaced before "\," so that "a\\,b" splits into "a\" and
            // "b", while "a\,b,c" gives "a,b" and "c". Pattern.split drops trailing empty strings,
            // so "a,," yields only "a", but "col:" yields one empty value.
            final List<String> values = Arrays.asList(
                    splitPattern.split(option.substring(colonIndex + 1).replace(escaped, ESCAPE_PLACEHOLDER)
                            .replace("\\" + splitRegex, COMMA_PLACEHOLDER)));
            // A column may appear again only if every new value was already given.
            if (resultFilters.containsKey(filterColumn)) {
                /* a filter column given again may only repeat values already given */
                for (final String value : values) {
                    if (!resultFilters.get(filterColumn).contains(
                            value.replace(ESCAPE_PLACEHOLDER, ESCAPE_CHAR).replace(COMMA_PLACEHOLDER, ","))) {
                        throw LNActionException.createInternalError(UITextBlock.textDE(
                                "Die Filterspalte '%1' wurde mehrfach angegeben! "
                                + "Bitte verwenden Sie jede Filterspalte nur einmal.").param("%1",
                                        TextBlock.safeValueOf(filterColumn)).build());
                    }
                }
            }
            // A repeated column replaces the earlier list with the latest one.
            resultFilters.put(filterColumn, unescapeValues(values));
        }
    }

    /**
     * Copies specific names columns from one map into another map.
     *
     * @param fromColumns map to copy from. This is the set of columns to select from.
     * @param toColumns map to copy to. This is the set of columns to select into.
     * @param selectedColumns array of column names to select.
     * @throws LNActionException if there is no column with the given name in source.
     */
    static void copyColumns(@NotNull Map<String, DataType> fromColumns, @Nullable String[] selectedColumns,
            @NotNull Map<String, DataType> toColumns) throws LNActionException {

        // A null selection copies every column.
        if (selectedColumns != null) {
            for (final String columnName : selectedColumns) {
                if (fromColumns.containsKey(columnName)) {
                    toColumns.put(columnName, fromColumns.get(columnName));
                } else {
                    throw LNActionException.createInternalError(UITextBlock.textDE(
                            "Es gibt keine Spalte mit dem Namen '%1'!").param("%1",
                                    Text.safeValueOf(columnName)).build());
                }
            }
        } else {
            toColumns.putAll(fromColumns);
        }
    }

    /**
     * Executes the read and handles the according exceptions.
     *
     * @param read the read object to execute.
     * @param modelKey the key of the iMDB to execute the read on.
     * @param categoryName the name of the category being currently queried, used in possible error message.
     * @return the result of the read.
     * @throws LNActionException if an exception occurs during the execution of the read.
     */
    static <E> E executeRead(SarahReadAccess read, ModelKey modelKey, String categoryName) throws LNActionException {
        try {
            // The cast is unchecked. A mismatch between E and the read's result only shows up as a
            // ClassCastException at the caller.
            return (E) IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor().execute(read);
        } catch (TimeoutException | DatabaseException ex) {
            reportCategoryError(categoryName, ex);
        } catch (DatabaseAccessException ex) {
            // An LNActionException raised inside the read is rethrown as an action error instead
            // of being reported as a category error.
            if (ex.getTargetException() instanceof LNActionException) {
                throw LNActionException.createInternalError(ex);
            }
            reportCategoryError(categoryName, ex);
        }
        // Cannot happen since the above always either returns or throws an exception.
        throw new UnsupportedOperationException("snh");
    }

    // if the value for filtering contains placeholders for either escape char or comma
    // with the placeholder in the result string, then the placeholder need to be replaced
    // back with the originals
    private static List<String> unescapeValues(List<String> values) throws LNActionException {
        final List<String> result = new ArrayList<String>(values.size());
        for (String value : values) {
            // A lone escape char is not allowed except escaped by another escape char.
            int position = -1;
            // After the placeholder substitution, any remaining backslash is unpaired, e.g. "a\b".
            if ((position = value.indexOf(ESCAPE_CHAR)) != -1) {
                throw LNActionException.createInternalError(UIText.textDE(
                        "Das Escape-Zeichen '%1' muss entweder vor sich selbst stehen oder vor einem Komma!")
                        .param("%1", Text.valueOf(ESCAPE_CHAR)).build());
            }
            // The placeholders are restored to the literal backslash and comma only after the
            // check above.
            result.add(value.replace(ESCAPE_PLACEHOLDER, ESCAPE_CHAR).replace(COMMA_PLACEHOLDER, ","));
        }
        return result;
    }

    /**
     * This always throws, but it is declared void, so executeRead needs its trailing throw to
     * compile.
     */
    private static void reportCategoryError(String categoryName, Exception ex) throws LNActionException {
        throw LNActionException.createInternalError(UIText.textDE(
                "Beim Überprüfen der Kategorie: %1 ist der folgende Fehler aufgetreten: %2").param(
                        "%1", Text.safeValueOf(categoryName)).param("%2",
                                LNException.getMessageDataFrom(ex)).build(), ex);
    }
}
