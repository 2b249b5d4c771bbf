package com.calnolio.summa.servlet.model.structureio.read;

import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.util.csv.CSVWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Buffers the values of a row and writes them as tab separated CSV, skipping rows that do not match the filters.
 */
public class RowOutputHandler {

    /**
     * The used column separator, tab instead of comma.
     */
    public static final char COLUMN_SEPARATOR = '\t';

    /**
     * Map of column names and their respective types.
     */
    private final Map<String, DataType> columnTypes = new LinkedHashMap<>();

    /**
     * Map of values currently written in the row.
     */
    private final Map<String, String> values = new HashMap<>();

    /**
     * The list of columns, that are allowed to be null even though we are filtering by value.
     */
    private final Set<String> temporaryFilterExceptionColumns = new HashSet<>();

    /**
     * Map of columns and their allowed values. No row will be written if the read value does not match one of these values.
     */
    private Map<String, List<String>> filterMap = Collections.emptyMap();

    /**
     * Instance of the csv writer.
     */
    private final CSVWriter.RFC4180CSVWriter.CSVStreamWriter csvWriter;

    /**
     * Exception thrown when a row is filtered. Intended for handling flow.
     */
    public static class OutputRowFilteredException extends Exception {}

    /**
     * Creates a new RowOutputHandler.
     *
     * @param outputStream output stream to write to
     */
    public RowOutputHandler(OutputStream outputStream) {
        // Output is UTF-8 whatever the platform default charset is. Fields are separated by tab
        // instead of comma.
        this.csvWriter = CSVWriter.RFC4180CSVWriter
                .create(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), COLUMN_SEPARATOR)
                .createCSVStreamWriter();
    }

    /**
     * Adds columns to be excluded from the filter check.
     *
     * @param columns columns to be excluded from filter
     */
    public void addTemporaryFilterExceptionColumns(String... columns) {
        // This adds to the existing exceptions, and duplicates collapse. The exceptions stay in
        // place across rows until clearTemporaryFilterExceptionColumns is called.
        Collections.addAll(temporaryFilterExceptionColumns, columns);
    }

    /**
     * Clears the temporary filter exception columns.
     */
    public void clearTemporaryFilterExceptionColumns() {
        this.temporaryFilterExceptionColumns.clear();
    }

    /**
     * Sets the map of columns and their allowed values. Only one mapped filter map at a time, not additive.
     *
     * @param filterMap map of columns and their allowed values
     */
    public void setFilterMap(Map<String, List<String>> filterMap) {
        // This replaces any earlier map. The map itself is copied, but the value lists are still
        // shared with the caller. A null argument throws NullPointerException.
        this.filterMap = new HashMap<>(filterMap);
    }

    /**
     * Add columns and their respective types.
     *
     * @param columns columns as map of column names and types
     */
    public void addColumns(Map<String, DataType> columns) {
        // Insertion order sets the column order of the header, the type row and every data row.
        // Re-adding a column updates its type but keeps its first position.
        this.columnTypes.putAll(columns);
    }

    /**
     * Sets the value in the row buffer. A value can only be set for a known column. No-op if column was not set.
     *
     * @param column column header
     * @param value value of the column
     * @throws OutputRowFilteredException thrown when a row is filtered
     */
    public void setValue(String column, @NotNull Supplier<String> value) throws OutputRowFilteredException {
        //we're using a supplier to avoid calculating a value that will not be stored
        if (columnTypes.containsKey(column)) {
            // The supplier runs only for known columns. A filter rejection can still throw after
            // it has run.
            storeValue(column, value.get());
        }
    }

    /**
     * Sets the value in the row buffer. A value can only be set for a known column. No-op if column was not set.
     *
     * @param column column header
     * @param value value of the column
     * @throws OutputRowFilteredException thrown when a row is filtered
     */
    public void setValue(String column, @Nullable String value) throws OutputRowFilteredException {
        if (columnTypes.containsKey(column)) {
            storeValue(column, value);
        }
    }

    /**
     * Writes column header names and the respective types. To be called after adding columns.
     *
     * @throws IOException thrown when writing fails
     */
    public void writeColumnHeader() throws IOException {
        // Names come first, then types, so every stream starts with two non-data lines. Columns
        // added after this call never appear in the header.
        writeHeaderRow();
        writeTypeRow();
        csvWriter.flush();
    }

    /**
     * Writes the buffered values into the csv stream. To be called after setting values for a row.
     *
     * @throws IOException thrown when writing fails
     * @throws OutputRowFilteredException when the row should be skipped according to the filters
     */
    public void writeRow() throws IOException, OutputRowFilteredException {
        // This behaves like writeOrSkipRow but reports a skipped row as
        // OutputRowFilteredException.
        if (!writeOrSkipRow()) {
            throw new OutputRowFilteredException();
        }
    }

    /**
     * Writes the buffered values into the csv stream. To be called after setting values for a row.
     *
     * @return false if the row was skipped according to the filters
     */
    public boolean writeOrSkipRow() throws IOException {
        // All filters are checked before any entry is written, so a skipped row leaves no partial
        // output. Values are not cleared here, and without clearValues between rows the previous
        // row's values carry over.
        for (String key : columnTypes.keySet()) {
            // A column that was never set counts as null. A filter key with an empty list imposes
            // no value check in storeValue, yet it still skips rows where that column is null.
            if (values.get(key) == null && filterMap.containsKey(key)) {
                // skip the row if a filtered column is empty, unless it is a temporary exception column
                if (!temporaryFilterExceptionColumns.contains(key)) {
                    return false;
                }
            }
        }
        for (String key : columnTypes.keySet()) {
            csvWriter.entry(values.get(key));
        }
        csvWriter.next();
        // Flushing after each row makes each written row reach the stream at once.
        csvWriter.flush();
        return true;
    }

    /**
     * Clears all stored values.
     */
    public void clearValues() {
        this.values.clear();
    }

    /**
     * Clears a single value.
     *
     * @param column column to clear
     */
    public void clearValue(String column) {
        this.values.remove(column);
    }

    /**
     * Returns the allowed filter values of a column.
     *
     * @param column column to check
     * @return the allowed values for the given column, empty if it is not filtered
     */
    public List<String> getFilteredValues(String column) {
        List<String> list = this.filterMap.get(column);
        return  list == null ? Collections.emptyList() : list;
    }

    /**
     * Check if a column is being filtered.
     *
     * @param column column to check
     * @return whether the given column is being filtered by value
     */
    public boolean columnDependsOnFilter(String column) {
        // This is true even when the column's allowed list is empty, which storeValue treats as
        // unfiltered.
        return this.filterMap.keySet().contains(column);
    }

    /**
     * Stores a value for the given column. Checks for filtered values, throws a filtered exception if a filter is set
     * for the column and the value is not one of the allowed values.
     *
     * @param column column header
     * @param value value of the column
     * @throws OutputRowFilteredException thrown when a row is filtered
     */
    private void storeValue(String column, @Nullable String value) throws OutputRowFilteredException {
        List<String> allowedValues = getAllowedValues(column);
        // An empty or absent list means the column is unfiltered, so any value is stored,
        // including null.
        if (!allowedValues.isEmpty()) {
            for (String check : allowedValues) {
                // Matching is exact and case-sensitive. A null value never matches, so it is
                // rejected for a filtered column.
                if (check.equals(value)) {
                    values.put(column, value);
                    return;
                }
            }
            // The rejected value is not stored, so the column keeps whatever it held before.
            throw new OutputRowFilteredException();
        }
        else {
            values.put(column, value);
        }
    }

    /**
     * Writes the column types to the csv stream.
     *
     * @throws IOException thrown when writing fails
     */
    private void writeTypeRow() throws IOException {
        for (DataType value : columnTypes.values()) {
            // The type row uses each DataType's toString form.
            csvWriter.entry(value.toString());
        }
        csvWriter.next();
    }

    /**
     * Writes the header row from the columns set into the csv stream.
     *
     * @throws IOException thrown when writing fails
     */
    private void writeHeaderRow() throws IOException {
        for (String key : columnTypes.keySet()) {
            csvWriter.entry(key);
        }
        csvWriter.next();
    }

    private List<String> getAllowedValues(String column) {
        List<String> list = filterMap.get(column);
        return list != null ? list : Collections.emptyList();
    }
}
